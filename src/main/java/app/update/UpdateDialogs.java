package app.update;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.settings.AppConfigResult;

/**
 * The public face of the package-private UpdateDialog, for the activities.
 */
public final class UpdateDialogs {
    /**
     * Compares dotted numbers with the installed version part by part, a missing part counting as
     * 0: "1.0.2" and "1.1" are newer than "1.0.1", "1.0.1.0" is not. Null, empty or unreadable
     * versions are never newer.
     */
    public static boolean hasNewerVersion(Context context, String latest) {
        if (latest == null || !latest.trim().matches("\\d+(\\.\\d+)*")) {
            return false;
        }
        String[] a = latest.trim().split("\\.");
        String[] b = VersionUtils.getInstalledVersion(context).split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length ? Long.parseLong(a[i]) : 0;
            long y = i < b.length ? Long.parseLong(b[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }

    /** skip runs when the user chooses "later"; null leaves no way past the dialog. */
    public static void showUpdateDialog(Activity activity, AppConfigResult result, Runnable skip) {
        UpdateDialog.show(activity, result, skip);
    }

    /** True while an update dialog takes the back key (it then handles it). */
    public static boolean isShowing() {
        return UpdateDialog.onBackPressed();
    }

    public static void handleActivityResult(int requestCode) {
        UpdateDialog.onActivityResult(requestCode);
    }

    /** Posted: androidx's lifecycle reaches RESUMED only after onResume has returned. */
    public static void onActivityResumed(Activity activity) {
        new Handler(Looper.getMainLooper()).post(() -> UpdateDialog.onActivityResumed(activity));
    }
}
