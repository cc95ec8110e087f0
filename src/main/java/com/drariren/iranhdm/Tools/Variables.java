package com.drariren.iranhdm.Tools;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class Variables {
    /**
     * The server's base address, ending in "/". The "iranhdm.server" setting points it at the
     * machine where the server runs.
     */
    public static String serverAddress = System.getProperty("iranhdm.server", "http://localhost:8765/");
    public static String defApi = serverAddress + "api";

    public static int getDpValue(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** The folder the app update is saved in, ending in a separator. */
    public static String getAppPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/iranhdm/";
    }

    public static void hideSoftInputFromWindow(Activity activity) {
        View view = activity.getCurrentFocus() != null ? activity.getCurrentFocus() : activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
