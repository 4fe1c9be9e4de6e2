/*
 * Applies one shared WebView setup: JavaScript and DOM storage on, file and content access off,
 * mixed content in compatibility mode, zoom by gesture without on-screen controls, cookies
 * including third-party accepted, and a suffix on the user agent. It also decides from WebView
 * feature support whether the back/forward cache is used; WebViewNavigator uses the same check to
 * decide whether to install its history hook.
 */
package app.webview;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

public final class WebViewSettings {
    public static void configure(WebView webView) {
        Context context = webView.getContext();
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setGeolocationEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setLoadsImagesAutomatically(true);
        enableBackForwardCache(settings);

        String ua = settings.getUserAgentString();
        if (ua == null || ua.isEmpty()) {
            ua = "Mozilla/5.0";
        }
        // Keeps the default user agent and appends the app token, falling back to a minimal base
        // when the default is empty.
        settings.setUserAgentString(ua + " DzimApp/1.0.1");

        // CookieManager is a process-wide singleton, so accepting cookies applies to all WebViews;
        // the third-party setting is per view.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        webView.setBackgroundColor(ContextCompat.getColor(context, android.R.color.white));
        webView.setFitsSystemWindows(false);
        // Without the cache, the renderer keeps important priority even while the view is not
        // visible (second argument false), which matters for hidden entries in the navigator
        // stack.
        if (!isBackForwardCacheEnabled()) {
            webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
        }
    }

    private static void enableBackForwardCache(WebSettings settings) {
        if (isBackForwardCacheEnabled()) {
            WebSettingsCompat.setBackForwardCacheEnabled(settings, true);
        }
    }

    /**
     * Depends only on the installed WebView's feature support, so every call in a process gives
     * the same answer.
     */
    public static boolean isBackForwardCacheEnabled() {
        return WebViewFeature.isFeatureSupported(WebViewFeature.BACK_FORWARD_CACHE);
    }
}
