package com.drariren.iranhdm.Tools;

import android.content.Context;

public class ScreenManager {
    /** The screen width in pixels. */
    public static int getScreenWith(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
