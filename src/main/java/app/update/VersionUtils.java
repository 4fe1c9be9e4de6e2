package app.update;

import android.content.Context;
import android.content.pm.PackageManager;

import app.settings.AppConfigResult;

final class VersionUtils {
    /** The config's download address, or null without a config. */
    static String getDownloadUrl(AppConfigResult result) {
        return result != null ? result.downloadUrl : null;
    }

    /** The installed build's versionName, from its manifest. */
    static String getInstalledVersion(Context context) {
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
