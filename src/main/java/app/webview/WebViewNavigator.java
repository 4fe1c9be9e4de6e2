/*
 * Keeps a stack of WebViews in one container: a page-initiated navigation to a new URL opens a
 * fresh WebView on top, and going back pops it. Only the top entry is visible and resumed; lower
 * entries are paused and GONE. This interception and a JavaScript bridge are active only when the
 * back/forward cache is unsupported; then a script sends history.back and negative history.go to
 * the bridge, which runs goBack on the main thread unless the BackInterceptor consumes it. The
 * owner must forward shouldOverrideRequest, onPageFinished and onPageCommitVisible and call
 * destroy; the constructor creates the bottom entry.
 */
package app.webview;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class WebViewNavigator {
    public interface WebViewConfigurer {
        void configure(WebView webView);
    }

    public interface BackInterceptor {
        boolean interceptBack();
    }

    /**
     * Exposed to page script as AppWebViewNav; JavascriptInterface methods are not called on the
     * main thread, so the work is posted to mainHandler before it touches views or the entry list.
     */
    private final class NavHookBridge {
        @JavascriptInterface
        public void back() {
            mainHandler.post(() -> {
                if (backInterceptor != null && backInterceptor.interceptBack()) {
                    return;
                }
                goBack();
            });
        }
    }

    /**
     * Both variants are built once; pushed entries get the fixed-length one, so page code reading
     * history.length sees 2 whatever the new WebView's own history holds.
     */
    private static final String hookScript = buildHookScript(false);
    private static final String hookScriptFixedLength = buildHookScript(true);

    /**
     * One stacked page: its WebView, the inset helper bound to that view, and whether
     * shouldOverrideRequest pushed it.
     */
    private static final class PageEntry {
        final WebView webView;
        final WebTopInsetHelper controller;
        // true: 由网页内部跳转创建的页面
        final boolean fromNavigation;
        // 首屏加载完成后置为 true
        boolean loaded;

        PageEntry(WebView webView, WebTopInsetHelper controller, boolean fromNavigation) {
            this.webView = webView;
            this.controller = controller;
            this.fromNavigation = fromNavigation;
        }
    }

    private final Activity activity;
    private final FrameLayout container;
    private final View headerView;
    private final View footerView;
    private final View overlayView;
    private final WebViewConfigurer viewInitializer;
    private final NavHookBridge jsBridge = new NavHookBridge();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final boolean hookEnabled;
    private final List<PageEntry> entries = new ArrayList<>();
    private BackInterceptor backInterceptor;
    /**
     * True only while loadUrlGuarded runs; shouldOverrideRequest returns false while it is set.
     */
    private boolean ignoreNavigation;
    /**
     * Lets scheduleReload queue at most one reloadAll; reloadAll clears it, and destroy sets it so
     * that no reload is queued afterwards.
     */
    private boolean reloadPending;

    /**
     * The script exits in child frames and when its marker is already set, so repeated injection
     * installs the overrides once per document. history.go passes non-negative or non-numeric
     * arguments to the original go.
     */
    private static String buildHookScript(boolean fixedLength) {
        return "(function(){if(window!==window.top||window.AppWebViewNavHook)return;"
                + "window.AppWebViewNavHook=1;"
                // 让 history.length 恒为 2
                + (fixedLength
                ? "try{Object.defineProperty(history,'length',{get:function(){return 2;},configurable:true});}catch(e){}"
                : "")
                + "function n(){try{"
                + "AppWebViewNav.back();}catch(e){}}"
                + "history.back=n;"
                + "var g=history.go.bind(history);history.go=function(d){if(typeof d==='number'&&d<0)n();else g(d);};"
                + "})()";
    }

    public WebViewNavigator(
            Activity activity,
            FrameLayout container,
            View headerView,
            View footerView,
            View overlayView,
            WebViewConfigurer viewInitializer) {
        this.activity = activity;
        this.container = container;
        this.headerView = headerView;
        this.footerView = footerView;
        this.overlayView = overlayView;
        this.viewInitializer = viewInitializer;
        // The hook, the bridge and request interception depend on this single flag.
        this.hookEnabled = !WebViewSettings.isBackForwardCacheEnabled();
        // 首个页面作为栈底，fromNavigation = false
        createEntry(false);
    }

    private static boolean sameUrlIgnoringFragment(String a, String b) {
        return stripFragment(a).equals(stripFragment(b));
    }

    /**
     * For a#b returns a; null becomes an empty string, so two null URLs compare equal.
     */
    private static String stripFragment(String url) {
        if (url == null) {
            return "";
        }
        int i = url.indexOf('#');
        return i >= 0 ? url.substring(0, i) : url;
    }

    private PageEntry currentEntry() {
        return entries.isEmpty() ? null : entries.get(entries.size() - 1);
    }

    /**
     * Clients and listeners are detached before destroy; the caller must also take the entry out
     * of the list, as popEntry and destroy do.
     */
    private void destroyEntry(PageEntry entry) {
        entry.controller.reset();
        WebView w = entry.webView;
        w.stopLoading();
        w.onPause();
        w.setDownloadListener(null);
        w.setWebChromeClient(null);
        w.setWebViewClient(null);
        container.removeView(w);
        w.destroy();
    }

    private void injectHookScript(PageEntry entry) {
        try {
            entry.webView.evaluateJavascript(entry.fromNavigation ? hookScriptFixedLength : hookScript, null);
        } catch (Exception ignored) {
        }
    }

    /**
     * Registered for every origin so the hook runs before page script in each new document;
     * without DOCUMENT_START_SCRIPT only the injections from onPageCommitVisible and
     * onPageFinished apply.
     */
    private void addDocumentStartScript(WebView webView, boolean fixedLength) {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            return;
        }
        try {
            WebViewCompat.addDocumentStartJavaScript(webView, fixedLength ? hookScriptFixedLength : hookScript, Collections.singleton("*"));
        } catch (Exception ignored) {
        }
    }

    /**
     * Hidden entries are made visible and resumed for their reload, then paused and hidden again,
     * so only the top stays shown. Nothing reloads once the activity is finishing or destroyed,
     * and finally clears reloadPending even after an exception.
     */
    private void reloadAll() {
        try {
            if (entries.isEmpty() || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            PageEntry active = currentEntry();
            for (int i = 0; i < entries.size(); i++) {
                PageEntry entry = entries.get(i);
                boolean inactive = entry != active;
                if (inactive) {
                    entry.webView.setVisibility(View.VISIBLE);
                    entry.webView.onResume();
                }
                entry.webView.reload();
                if (inactive) {
                    entry.webView.onPause();
                    entry.webView.setVisibility(View.GONE);
                }
            }
        } catch (Exception ignored) {
        } finally {
            reloadPending = false;
        }
    }

    /**
     * The flag is reset in finally, so a throwing loadUrl cannot leave interception switched off.
     */
    private void loadUrlGuarded(WebView webView, String url) {
        if (webView == null || TextUtils.isEmpty(url)) {
            return;
        }
        ignoreNavigation = true;
        try {
            webView.loadUrl(url);
        } finally {
            ignoreNavigation = false;
        }
    }

    /**
     * Never removes the bottom entry. After destroying the top it restores the new top, then hides
     * the overlay and footer, cancelling any running footer animation first.
     */
    private boolean popEntry() {
        if (entries.size() <= 1) {
            return false;
        }
        destroyEntry(entries.remove(entries.size() - 1));
        PageEntry entry = currentEntry();
        if (entry != null) {
            entry.webView.setVisibility(View.VISIBLE);
            entry.webView.onResume();
            entry.webView.requestFocus();
            entry.controller.onResume();
        }
        if (overlayView != null) {
            overlayView.setVisibility(View.GONE);
        }
        if (footerView != null) {
            footerView.animate().cancel();
            footerView.setVisibility(View.GONE);
        }
        return true;
    }

    /**
     * Bridge and document-start script are attached before viewInitializer runs and before any
     * load; addView appends, so the new view draws above earlier ones.
     */
    private PageEntry createEntry(boolean fromNavigation) {
        WebView webView = new WebView(activity);
        webView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        WebViewSettings.configure(webView);
        if (hookEnabled) {
            webView.addJavascriptInterface(jsBridge, "AppWebViewNav");
            addDocumentStartScript(webView, fromNavigation);
        }
        viewInitializer.configure(webView);
        WebTopInsetHelper controller = new WebTopInsetHelper(activity, webView, headerView, footerView);
        PageEntry entry = new PageEntry(webView, controller, fromNavigation);
        entries.add(entry);
        container.addView(webView);
        return entry;
    }

    public void setBackInterceptor(BackInterceptor backInterceptor) {
        this.backInterceptor = backInterceptor;
    }

    public WebView getCurrentWebView() {
        PageEntry entry = currentEntry();
        return entry != null ? entry.webView : null;
    }

    public WebTopInsetHelper getCurrentController() {
        PageEntry entry = currentEntry();
        return entry != null ? entry.controller : null;
    }

    /**
     * Queued callbacks (a pending reloadAll or bridge back) are dropped first; entries are then
     * destroyed top first, after which the getters return null.
     */
    public void destroy() {
        reloadPending = true;
        mainHandler.removeCallbacksAndMessages(null);
        for (int i = entries.size() - 1; i >= 0; i--) {
            destroyEntry(entries.get(i));
        }
        entries.clear();
    }

    /**
     * An unfinished pushed page is popped outright; otherwise the WebView's own history is used,
     * and only when it is exhausted is the entry popped. Returns false only for the bottom entry
     * with no history, leaving the back press to the caller.
     */
    public boolean goBack() {
        PageEntry top = currentEntry();
        if (top == null) {
            return false;
        }
        // 内部跳转创建的页面首屏未加载完成时直接弹出
        if (top.fromNavigation && !top.loaded) {
            return popEntry();
        }
        if (top.webView.canGoBack()) {
            top.webView.goBack();
            return true;
        }
        return popEntry();
    }

    /**
     * Pops down to the bottom entry and loads the URL there.
     */
    public void resetAndLoad(String url) {
        while (entries.size() > 1) {
            popEntry();
        }
        loadUrlGuarded(getCurrentWebView(), url);
    }

    /**
     * Returns true when it handled the request by pushing or popping an entry. Only GET,
     * main-frame, non-redirect requests from the visible WebView count, and a change of fragment
     * alone stays in the same WebView. Example: stack [A, B] with B on top; a request for A pops B
     * and returns true instead of pushing another copy of A.
     */
    public boolean shouldOverrideRequest(WebView view, WebResourceRequest request) {
        if (!hookEnabled || ignoreNavigation || view == null || request == null) {
            return false;
        }
        if (view != getCurrentWebView() || !request.isForMainFrame() || request.isRedirect()) {
            return false;
        }
        if (!"GET".equalsIgnoreCase(request.getMethod())) {
            return false;
        }
        String url = request.getUrl() != null ? request.getUrl().toString() : null;
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        if (sameUrlIgnoringFragment(view.getUrl(), url)) {
            return false;
        }
        // 目标与上一页相同时视为后退，弹出当前页
        if (entries.size() >= 2
                && sameUrlIgnoringFragment(entries.get(entries.size() - 2).webView.getUrl(), url)) {
            return popEntry();
        }
        // Caps the stack at 8 entries; past that, navigation stays in the current WebView.
        if (entries.size() >= 8) {
            return false;
        }
        // The current page and its inset helper are paused and the view hidden before the new
        // entry is created on top.
        PageEntry current = currentEntry();
        if (current != null) {
            current.webView.onPause();
            current.webView.setVisibility(View.GONE);
            current.controller.pause();
        }
        PageEntry target = createEntry(true);
        target.webView.requestFocus();
        loadUrlGuarded(target.webView, url);
        return true;
    }

    public boolean isCurrentView(WebView webView) {
        return webView != null && webView == getCurrentWebView();
    }

    public void loadUrl(String url) {
        loadUrlGuarded(getCurrentWebView(), url);
    }

    public void pauseCurrent() {
        WebView w = getCurrentWebView();
        if (w != null) {
            w.onPause();
        }
    }

    public void resumeCurrent() {
        WebView w = getCurrentWebView();
        if (w != null) {
            w.onResume();
        }
    }

    /**
     * A pushed entry counts as loaded only when an http(s) URL finishes; its history is cleared
     * then, so going back from it pops the entry instead of revisiting earlier entries. The hook
     * is re-injected on every finish.
     */
    public void onPageFinished(WebView view) {
        PageEntry entry = findEntry(view);
        if (entry == null) {
            return;
        }
        if (!entry.loaded) {
            // 内部跳转创建的页面只在加载到 http(s) 内容时才置 loaded
            String url = view.getUrl();
            boolean httpContent = url != null && (url.startsWith("http://") || url.startsWith("https://"));
            if (entry.fromNavigation) {
                if (httpContent) {
                    // 首屏加载完成，清空此前的历史
                    view.clearHistory();
                    entry.loaded = true;
                }
            } else {
                // 栈底页面直接置 loaded
                entry.loaded = true;
            }
        }
        if (hookEnabled) {
            injectHookScript(entry);
        }
    }

    /**
     * Injects once the new page is about to be drawn, before onPageFinished, for WebViews that
     * lack document-start scripts.
     */
    public void onPageCommitVisible(WebView view) {
        if (!hookEnabled) {
            return;
        }
        PageEntry entry = findEntry(view);
        if (entry == null) {
            return;
        }
        injectHookScript(entry);
    }

    /**
     * Coalesces calls: until the posted reloadAll runs, further calls do nothing.
     */
    public void scheduleReload() {
        if (reloadPending) {
            return;
        }
        reloadPending = true;
        mainHandler.post(this::reloadAll);
    }

    /**
     * Returns null for views no longer in the stack, so callbacks from destroyed pages are
     * ignored.
     */
    private PageEntry findEntry(WebView view) {
        if (view == null) {
            return null;
        }
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).webView == view) {
                return entries.get(i);
            }
        }
        return null;
    }
}
