package app.ui;

import android.content.Context;

import java.io.File;

/**
 * The app's caches: its cache folders, where the WebView keeps its HTTP and code caches too.
 */
public final class CacheUtils {
    public static long getCacheSize(Context context) {
        return sizeOf(context.getCacheDir()) + sizeOf(context.getExternalCacheDir());
    }

    /** Empties the caches, then runs onCleared when it is not null. */
    public static void clearCache(Context context, Runnable onCleared) {
        deleteContents(context.getCacheDir());
        deleteContents(context.getExternalCacheDir());
        if (onCleared != null) {
            onCleared.run();
        }
    }

    private static long sizeOf(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += sizeOf(child);
            }
        }
        return size;
    }

    private static void deleteContents(File dir) {
        File[] children = dir != null ? dir.listFiles() : null;
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                deleteContents(child);
            }
            child.delete();
        }
    }
}
