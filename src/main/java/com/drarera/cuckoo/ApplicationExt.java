/*
 * Sets up the app-wide Picasso image loader and, when external storage is mounted, moves the app's
 * cache directory into an external folder. onCreate prepares that folder before it builds the
 * shared Picasso instance, and getCacheDir serves the folder to later callers.
 */
package com.drarera.cuckoo;

import android.app.Application;
import android.os.Environment;

import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

import java.io.File;

public class ApplicationExt extends Application {
    protected File appDataDir;
    protected File cacheDir;

    @Override
    public void onCreate() {
        super.onCreate();
        // Before the downloader below, which puts its disk cache in getCacheDir().
        prepareCacheFolder();
        Picasso.Builder builder = new Picasso.Builder(this);
        // Integer.MAX_VALUE as the size cap leaves the downloader's disk cache effectively
        // unbounded.
        builder.downloader(new OkHttpDownloader(this, Integer.MAX_VALUE));
        Picasso built = builder.build();
        built.setIndicatorsEnabled(true);
        built.setLoggingEnabled(true);
        Picasso.setSingletonInstance(built);
    }

    private void prepareCacheFolder() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File extDir = Environment.getExternalStorageDirectory();
            if (extDir != null) {
                appDataDir = new File(extDir.getAbsolutePath() + File.separator + "Android" + File.separator + "data" + File.separator + getPackageName());
            }
            if(appDataDir != null) {
                cacheDir = new File(appDataDir.getAbsolutePath() + File.separator + "cache");
                // A failed mkdirs resets cacheDir to null, so getCacheDir falls back to internal
                // storage.
                if(!cacheDir.exists() && !cacheDir.mkdirs()) {
                    cacheDir = null;
                }
            }
        }

    }

    @Override
    public File getCacheDir() {
        return (cacheDir != null ? cacheDir : super.getCacheDir());
    }
}
