package com.drariren.iranhdm.Tools;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Keeps server pictures on the device under cacheDirectory, one file per feId, and saves a picture
 * to the device's pictures folder on request.
 */
public class ImageCaching {
    /** Set by G when the app starts. */
    public static String cacheDirectory;
    private Activity activity;

    public ImageCaching() {
    }

    public ImageCaching(Activity activity) {
        this.activity = activity;
    }

    public static File getImageFile(String feId) {
        return new File(cacheDirectory, feId + ".jpg");
    }

    public static boolean isCached(String feId) {
        return getImageFile(feId).length() > 0;
    }

    /** The address of the picture at url in the given size; 0 is the picture as uploaded. */
    public static String getThumb(String url, int size) {
        return size == 0 ? url : url + (url.contains("?") ? "&" : "?") + "size=" + size;
    }

    /** For example 70000000 bytes give "70.0 MB" with si, "66.8 MiB" without. */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), prefix);
    }

    /** Downloads the picture in the background and keeps it under feId. */
    public void cacheImage(final String url, final String feId) {
        download(url, getImageFile(feId));
    }

    /** Downloads the picture in the background into the pictures folder. */
    public void saveImage(final String url, final String feId) {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "iranhdm");
        folder.mkdirs();
        download(url, new File(folder, feId + ".jpg"));
    }

    public boolean hasPermission() {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermission(int requestCode) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
    }

    private static void download(final String url, final File target) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File part = new File(target.getPath() + ".part");
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
                    } finally {
                        connection.disconnect();
                    }
                    part.renameTo(target);
                } catch (Exception e) {
                    part.delete();
                    ShowLog.show("ImageCaching", url + ": " + e);
                }
            }
        }).start();
    }
}
