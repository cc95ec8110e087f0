/*
 * Writes the message to the Android log at info level under the tag.
 */
package com.drariren.iranhdm.Tools;

import android.util.Log;

public class ShowLog {
    public static void show(String tag, String message) {
        Log.i(tag, message);
    }
}
