package com.drariren.iranhdm.Tools;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.Locale;

public class MetadataManager {
    /** Formats a duration in milliseconds; "mm" takes the minutes and "ss" the seconds. */
    public static String getDurationFormated(long millis, String format) {
        long seconds = millis / 1000;
        return format.replace("mm", String.format(Locale.US, "%02d", seconds / 60))
                .replace("ss", String.format(Locale.US, "%02d", seconds % 60));
    }

    /** The duration of the video at uri, formatted as above. */
    public static String getDurationFormated(Context context, Uri uri, String format) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return getDurationFormated(duration == null ? 0 : Long.parseLong(duration), format);
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
