package com.drariren.iranhdm.Tools;

import android.app.Application;
import android.content.Context;

import java.io.File;

/**
 * The application. It keeps the application context for the static helpers and sets up the image
 * cache folder.
 */
public class G extends Application {
    public static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        File cache = new File(getCacheDir(), "images");
        cache.mkdirs();
        ImageCaching.cacheDirectory = cache.getAbsolutePath();
    }
}
