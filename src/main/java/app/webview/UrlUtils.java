/*
 * Classifies URLs for the web view: whether a URL is on the site's host or one of its subdomains,
 * whether it points at a blog post, and which of three scheme classes it falls into. The site host
 * is read again from SiteUrls.getBaseUrl on each host check and lower-cased, so host checks ignore
 * case. isBlogUrl first requires isAppUrl, then inspects query parameters and the path. Empty
 * input and parse failures give false, or class 3 from classifyScheme.
 */
package app.webview;

import android.net.Uri;
import android.text.TextUtils;

import app.settings.SiteUrls;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

public final class UrlUtils {
    /**
     * find() matches a segment ending in _blog_ plus digits anywhere in the path, e.g.
     * /space/abc_blog_123/x; abc_blog_ with no digits does not match.
     */
    private static final Pattern blogPathPattern = Pattern.compile("(^|/)[^/]*_blog_[0-9]+");
    /**
     * Schemes classifyScheme maps to 3, the same class as empty or scheme-less input.
     */
    private static final Set<String> blockedSchemes = new HashSet<>(Arrays.asList(
            "javascript",
            "data",
            "file",
            "blob",
            "content"
    ));

    /**
     * Schemes classifyScheme maps to 2; any other scheme that is not http(s) and not blocked also
     * gets 2.
     */
    private static final Set<String> appSchemes = new HashSet<>(Arrays.asList(
        "tel",
        "sms",
        "smsto",
        "mailto",
        "geo",
        "market",
        "alipay",
        "alipays",
        "weixin",
        "wechat",
        "intent"
    ));

    /**
     * Checked in order: the URL must be on the app host, view=note rules it out, fmod blog:detail
     * with the literal id (bare or with a colon suffix) rules it in, and otherwise the path
     * pattern decides.
     */
    public static boolean isBlogUrl(String url) {
        if (!isAppUrl(url)) {
            return false;
        }
        try {
            Uri uri = Uri.parse(url);
            String view = uri.getQueryParameter("view");
            // view=note 的页面不属于博文
            if ("note".equalsIgnoreCase(view)) {
                return false;
            }
            String tid = uri.getQueryParameter("id");
            String fmod = uri.getQueryParameter("fmod");
            // id 为 dzim_soc 的博文详情页
            if (tid != null && "blog:detail".equals(fmod) && (tid.equals("dzim_soc") || tid.startsWith("dzim_soc:"))) {
                return true;
            }
            String path = uri.getPath();
            return path != null && blogPathPattern.matcher(path).find();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * For app host a.b, both a.b and m.a.b match but xa.b does not, because of the leading dot; an
     * empty app host rejects every URL.
     */
    public static boolean isAppHost(Uri uri) {
        if (uri == null) {
            return false;
        }
        String appHost = getAppHost();
        String host = uri.getHost();
        if (TextUtils.isEmpty(appHost) || TextUtils.isEmpty(host)) {
            return false;
        }
        String lower = host.toLowerCase(Locale.ROOT);
        return lower.equals(appHost) || lower.endsWith("." + appHost);
    }

    public static boolean isAppUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        try {
            return isAppHost(Uri.parse(url));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Comparison is case-insensitive, so a scheme written in upper case gets the same class as in
     * lower case.
     */
    public static int classifyScheme(String url) {
        if (TextUtils.isEmpty(url)) {
            return 3;
        }
        String scheme = Uri.parse(url).getScheme();
        if (scheme == null) {
            return 3;
        }
        String normalizedScheme = scheme.toLowerCase(Locale.ROOT);
        if ("http".equals(normalizedScheme) || "https".equals(normalizedScheme)) {
            return 1;
        }
        if (blockedSchemes.contains(normalizedScheme)) {
            return 3;
        }
        if (appSchemes.contains(normalizedScheme)) {
            return 2;
        }
        return 2;
    }

    /**
     * Returns an empty string rather than null when the base URL has no host or parsing throws;
     * isAppHost treats that as no match.
     */
    public static String getAppHost() {
        try {
            String host = Uri.parse(SiteUrls.getBaseUrl()).getHost();
            return host == null ? "" : host.toLowerCase(Locale.ROOT);
        } catch (Exception ignored) {
            return "";
        }
    }
}
