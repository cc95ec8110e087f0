/*
 * A text view whose text is always the fixed string 0.87.
 */
package com.drariren.iranhdm.CustomView;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class VersionTextView extends android.support.v7.widget.AppCompatTextView {

    /**
     * Each constructor calls this after super, so the fixed text replaces any text set from XML
     * attributes.
     */
    private void initVersion() {
       setText("0.87");
    }

    public VersionTextView(Context context) {
        super(context);
        initVersion();
    }

    public VersionTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initVersion();
    }

    public VersionTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initVersion();
    }

}
