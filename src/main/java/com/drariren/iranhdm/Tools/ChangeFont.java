/*
 * Sets one font from assets/fonts on every TextView in a view tree, including its subclasses. Each
 * Typeface is kept in a static map under its file name, so each asset is read only on its first
 * request in the process. apply then walks the tree recursively, descending into every ViewGroup.
 */
package com.drariren.iranhdm.Tools;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;

/**
 * Applies a font from assets/fonts to every TextView in a view tree.
 */
public class ChangeFont {
    public static final String SANS = "sans.ttf";
    public static final String SANS_B = "sans_b.ttf";
    private static final HashMap<String, Typeface> fonts = new HashMap<>();

    public static void setFont(Context context, View view, String font) {
        Typeface typeface = fonts.get(font);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + font);
            fonts.put(font, typeface);
        }
        apply(view, typeface);
    }

    public static void setFont(Fragment fragment, View view, String font) {
        setFont(fragment.getActivity(), view, font);
    }

    private static void apply(View view, Typeface typeface) {
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeface);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) apply(group.getChildAt(i), typeface);
        }
    }
}
