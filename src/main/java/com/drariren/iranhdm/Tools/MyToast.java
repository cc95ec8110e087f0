package com.drariren.iranhdm.Tools;

import android.content.Context;
import android.widget.Toast;

/**
 * Builds and shows a toast at once, from a text or a string resource.
 */
public class MyToast {
    public static void createText(Context context, String text, int duration) {
        Toast.makeText(context, text, duration).show();
    }

    public static void createText(Context context, int textId, int duration) {
        createText(context, context.getString(textId), duration);
    }
}
