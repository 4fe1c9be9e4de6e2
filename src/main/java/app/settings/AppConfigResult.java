package app.settings;

/**
 * The app config that the site serves. failed is set when the site answered without a usable
 * config; the other fields are then left at their defaults.
 */
public class AppConfigResult {
    public boolean failed;
    /** 1 disables the app and shows statusMessage. */
    public int status;
    public String statusMessage;
    /** Status bar colour such as "#1E88E5"; null keeps the app default. */
    public String themeColor;
    public String latestVersion;
    /** 1 makes the update mandatory. */
    public int forceUpdate;
    public String changelog;
    public String downloadUrl;
}
