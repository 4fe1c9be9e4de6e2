/*
 * Routes WebView navigation and load events to a PageListener and applies the navigation rules.
 * Each URL is classified by UrlUtils.classifyScheme: main-frame loads that stay in the WebView may
 * be taken over by the listener, and links for other apps are launched through openExternalUrl.
 * Main-frame load failures reach the listener as a message, HTTP auth challenges are cancelled,
 * and TLS errors go ahead only for URLs that SiteUrls treats as local.
 */
package app.webview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.text.TextUtils;
import android.webkit.HttpAuthHandler;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.settings.SiteUrls;

import java.util.Locale;

public class WebViewHandler extends WebViewClient {
    /**
     * Page lifecycle hooks; shouldOverrideMainFrame returns true to stop a main-frame navigation
     * that the WebView would otherwise load.
     */
    public interface PageListener {
        void onHistoryUpdated(WebView view, String urlString);

        void onPageCommitVisible(WebView view, String urlString);

        void onPageLoaded(WebView view, String currentUrl);

        void onPageStarted(WebView view, String urlString);

        void resetPage(WebView view);

        void onRenderGone(WebView view);

        boolean shouldOverrideMainFrame(WebView view, WebResourceRequest request);

        void onLoadError(WebView view, String message);
    }

    private final Activity activity;
    private final PageListener listener;

    public WebViewHandler(Activity activity, PageListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // A request without a URL is blocked by returning true.
        if (request == null || request.getUrl() == null) {
            return true;
        }

        String urlString = request.getUrl().toString();

        // 1 may load in the WebView, 2 is handed to another app, anything else is blocked
        switch (UrlUtils.classifyScheme(urlString)) {
            case 1:
                // Subframe navigations of this class always load; main-frame ones load unless the
                // listener claims them.
                return request.isForMainFrame() && listener.shouldOverrideMainFrame(view, request);
            case 2:
                openExternalUrl(urlString);
                return true;
            default:
                return true;
        }
    }

    @Override
    public void onPageStarted(WebView view, String urlString, Bitmap icon) {
        // resetPage runs first so the listener's per-page state is cleared before onPageStarted.
        listener.resetPage(view);
        listener.onPageStarted(view, urlString);
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String urlString, boolean isReload) {
        listener.onHistoryUpdated(view, urlString);
    }

    @Override
    public void onPageCommitVisible(WebView view, String urlString) {
        listener.onPageCommitVisible(view, urlString);
    }

    @Override
    public void onPageFinished(WebView webView, String urlString) {
        listener.onPageLoaded(webView, urlString);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Only main-frame failures with an http or https scheme are reported, since
        // startsWith("http") matches both; subresource errors are ignored.
        if (request != null && request.isForMainFrame()) {
            Uri url = request.getUrl();
            String scheme = url != null ? url.getScheme() : null;

            if (scheme != null && scheme.startsWith("http")) {
                CharSequence description = error.getDescription();
                String message = description != null ? description.toString() : "";
                listener.onLoadError(view, message);
            }
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        if (request != null
                && request.isForMainFrame()
                && errorResponse != null
                && errorResponse.getStatusCode() >= 400) {
            // Any status of 400 or above on the main frame is reported, for example as "HTTP 404".
            listener.onLoadError(view, "HTTP " + errorResponse.getStatusCode());
        }
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        listener.onRenderGone(view);
        // Returning true keeps the app process alive after the renderer is lost, and the listener
        // must stop using this WebView.
        return true;
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        // Auth challenges are refused without a prompt, so such pages fail to load.
        handler.cancel();
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        String errorUrl = error.getUrl();
        // An empty error URL falls back to whether the base URL is local.
        if (SiteUrls.isLocalUrl(errorUrl) || (TextUtils.isEmpty(errorUrl) && SiteUrls.isBaseUrlLocal())) {
            handler.proceed();
        } else {
            handler.cancel();
        }
    }

    private void openExternalUrl(String urlString) {
        try {
            Intent intent;
            if (urlString.toLowerCase(Locale.ROOT).startsWith("intent:")) {
                // intent: URLs are limited to BROWSABLE targets with no explicit component or
                // selector and no URI grant flags, so only activities that accept browsable links
                // can receive them.
                intent = Intent.parseUri(urlString, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
            }

            // A malformed intent URI or no matching app throws, and the link is then dropped
            // without notice.
            activity.startActivity(intent);
        } catch (Exception ignored) {
        }
    }
}
