package app.settings;

import java.net.InetAddress;
import java.net.URI;

/**
 * The site's addresses. The base URL is one setting: the system property "site.url", with
 * http://localhost:8080/ when it is not set.
 */
public final class SiteUrls {
    private static final String DEFAULT_BASE_URL = "http://localhost:8080/";

    /** Always ends with "/", so buildUrl can append a relative path. */
    public static String getBaseUrl() {
        String url = System.getProperty("site.url", DEFAULT_BASE_URL).trim();
        return url.endsWith("/") ? url : url + "/";
    }

    /** "plugin.php?id=x" becomes base + "plugin.php?id=x"; a leading "/" is dropped. */
    public static String buildUrl(String path) {
        String p = path == null ? "" : path;
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        return getBaseUrl() + p;
    }

    /**
     * True for loopback hosts (localhost, 127.0.0.0/8, ::1) and private-network addresses (10/8,
     * 172.16/12, 192.168/16). Host names other than localhost are never looked up.
     */
    public static boolean isLocalUrl(String url) {
        if (url == null || url.isEmpty()) {
            return false;
        }
        try {
            String host = new URI(url.trim()).getHost();
            if (host == null) {
                return false;
            }
            host = host.toLowerCase(java.util.Locale.ROOT);
            if (host.startsWith("[") && host.endsWith("]")) {
                host = host.substring(1, host.length() - 1);
            }
            if (host.equals("localhost") || host.endsWith(".localhost")) {
                return true;
            }
            // Only address literals are resolved, so no name lookup leaves the device.
            if (!host.matches("[0-9.]+") && !host.contains(":")) {
                return false;
            }
            InetAddress address = InetAddress.getByName(host);
            return address.isLoopbackAddress() || address.isSiteLocalAddress();
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isBaseUrlLocal() {
        return isLocalUrl(getBaseUrl());
    }
}
