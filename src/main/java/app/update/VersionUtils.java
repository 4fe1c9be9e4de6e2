package app.update;

import app.settings.AppConfigResult;

final class VersionUtils {
    /** The config's download address, or null without a config. */
    static String getDownloadUrl(AppConfigResult result) {
        return result != null ? result.downloadUrl : null;
    }
}
