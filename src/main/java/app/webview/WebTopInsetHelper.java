/*
 * Lays the WebView out under a transparent status bar on blog pages that have a wide fixed bar
 * near the top, and pushes that bar down by the status bar height through injected script. Page
 * callbacks feed handleUrl, which starts probeFixedBar. Probes and offset attempts retry every 80
 * ms, up to eight attempts, and a generation counter bumped on navigation makes queued or
 * in-flight results from an older page no-ops. Once a bar is found, the dark layout and an insets
 * listener take over; giveUp or restoreLayout return to the themed layout. Fields are
 * unsynchronized; the handler and WebView script callbacks both run on the main looper.
 */
package app.webview;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.settings.AppConfigResult;
import app.settings.UpdateChecker;

import app.ui.UiUtils;

import java.util.Locale;

/**
 * Measures WebView system bar insets and raises fixed site bars to start
 * below the status bar - switching to the theme dark bar only when one is
 * actually detected.
 */
public final class WebTopInsetHelper {

    private final Activity activity;
    private final WebView webView;
    private final View rootView;
    private final View contentView;
    /**
     * Delayed probes must run on the main thread, where the WebView is touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * At most one queued probe exists; cancelPending removes it.
     */
    private Runnable pendingProbe;
    /**
     * Held in physical pixels; the injected script divides by devicePixelRatio. For example, 96 px
     * at ratio 3 becomes top: 32px.
     */
    private int topInset;
    /**
     * Bumped by onNavigate, reset and resetState. Each probe and script callback carries the value
     * it started with and stops once it differs.
     */
    private int generation;
    /**
     * False between pause and onResume; while false, layout changes and probing stop.
     */
    private boolean enabled = true;
    private boolean urlAllowed;
    /**
     * True once a fixed bar has been detected and the dark layout applied for the current page.
     */
    private boolean injected;
    private boolean insetsApplied;
    /**
     * Set by giveUp and cleared only by onNavigate, so a page that fails stays in the normal
     * layout.
     */
    private boolean failed;
    private boolean fullscreen;
    /**
     * Set once an offset script reports success; later failed offset results for the page then
     * stop retrying.
     */
    private boolean jsDetected;
    /**
     * Set when a new page starts, so probe chains end in giveUp if no bar is ever found.
     */
    private boolean forceRetry;

    public WebTopInsetHelper(Activity activity, WebView webView, View rootView, View contentView) {
        this.activity = activity;
        this.webView = webView;
        this.rootView = rootView;
        this.contentView = contentView;
    }

    public void onResume() {
        enabled = true;
        resume();
    }

    /**
     * Reacts only when the page's allowed status flips, treating that as a fresh navigation. An
     * empty url falls back to the WebView's current URL.
     */
    public void onPageStarted(String url) {
        if (!enabled) return;
        boolean allowedNow = UrlUtils.isBlogUrl(firstNonEmpty(url, webView.getUrl()));
        if (allowedNow != urlAllowed) {
            onNavigate(url);
            handleUrl(url, true);
        }
    }

    /**
     * Not a new page, so an unfound bar gives up only if forceRetry was already set by an earlier
     * page start.
     */
    public void onPageFinished(String url) {
        handleUrl(url, false);
    }

    public void onPageCommitted(String url) {
        handleUrl(url, true);
    }

    /**
     * The only place failed is cleared, so every new navigation gets a fresh detection attempt.
     */
    public void onNavigate(String url) {
        cancelPending();
        generation++;
        injected = false;
        failed = false;
        jsDetected = false;
        forceRetry = false;
        topInset = 0;
        urlAllowed = UrlUtils.isBlogUrl(url);
        if (enabled) {
            restoreLayout();
        }
    }

    /**
     * Marking the page disallowed before giveUp keeps later callbacks from probing again.
     */
    public void onPageError() {
        urlAllowed = false;
        giveUp();
    }

    /**
     * Removing the listener and clearing insetsApplied means resume must apply the dark layout
     * again before insets are handled.
     */
    public void pause() {
        enabled = false;
        cancelPending();
        insetsApplied = false;
        if (!isAlive()) {
            return;
        }
        ViewCompat.setOnApplyWindowInsetsListener(rootView, null);
    }

    /**
     * The dark layout and offset come back only if a bar was already found on a URL that is still
     * allowed and not failed; any other state gets the normal layout.
     */
    public void resume() {
        if (!enabled || activity.isFinishing() || activity.isDestroyed()) return;
        String currentUrl = webView.getUrl();
        if (urlAllowed && injected && !failed && UrlUtils.isBlogUrl(currentUrl)) {
            applyDarkLayout();
            applyTopOffset(generation);
        } else {
            restoreLayout();
        }
    }

    /**
     * Invalidates pending work and drops the insets listener. It does not restore the layout,
     * clear offsets already applied in the page, or touch failed.
     */
    public void reset() {
        cancelPending();
        generation++;
        urlAllowed = false;
        injected = false;
        insetsApplied = false;
        ViewCompat.setOnApplyWindowInsetsListener(rootView, null);
    }

    /**
     * Fullscreen zeroes the padding and translation. Leaving fullscreen re-dispatches insets only
     * when the dark layout is active, so onApplyInsets can restore them.
     */
    public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
        if (!enabled || !isAlive()) return;
        if (fullscreen) {
            rootView.setPadding(0, 0, 0, 0);
            contentView.setTranslationY(0f);
        } else if (insetsApplied) {
            ViewCompat.requestApplyInsets(rootView);
        }
    }

    // Re-checks the current page for a fixed top bar after a navigation event.
    private void handleUrl(String url, boolean startNewPage) {
        // Callbacks naming a URL other than the WebView's current one, ignoring any fragment, are
        // ignored.
        if (!enabled || hasUrlChanged(url)) return;
        String currentUrl = firstNonEmpty(webView.getUrl(), url);
        // The assignment also records whether the current page is allowed.
        if (!(urlAllowed = UrlUtils.isBlogUrl(currentUrl))) {
            if (startNewPage) {
                resetState();
            } else {
                restoreLayout();
            }
            return;
        }
        if (failed || injected) return;
        // New page starts make every later probe in this chain give up on a missing bar.
        if (startNewPage) forceRetry = true;
        probeFixedBar(generation, 0, startNewPage);
    }

    private void probeFixedBar(int gen, int attempt, boolean retryIfMissing) {
        // A stale generation, a disabled or failed state, or a dead activity ends the chain
        // silently.
        if (isStaleGeneration(gen) || !enabled || !urlAllowed || failed || !isAlive()) return;

        String currentUrl = webView.getUrl();
        if (!UrlUtils.isBlogUrl(currentUrl)) return;

        // Only this attempt may run; a queued probe is dropped.
        cancelPending();

        // Once a bar is known, probing turns into applying the offset.
        if (injected) {
            applyMeasuredOffset(gen, attempt);
            return;
        }

        // Returns true if an element is already marked. Otherwise it looks for a visible fixed
        // element at least 72% of the viewport wide, 18 to 120 CSS px tall, with its top between
        // -8 and 96. For example, a 400 px wide viewport needs a bar of at least 288 px.
        String js = "(function(){try{"
                + "if(document.querySelector('[data-dzim-sat]'))return true;"
                + "if(!document.body)return false;"
                + "var nodes=document.body.getElementsByTagName('*');"
                + "var vw=window.innerWidth||document.documentElement.clientWidth||0;"
                + "var i,el,st,r;"
                + "for(i=0;i<nodes.length;i++){"
                + "el=nodes[i];st=window.getComputedStyle(el);"
                + "if(st.position!=='fixed')continue;"
                + "if(st.display==='none'||st.visibility==='hidden'||st.opacity==='0')continue;"
                + "r=el.getBoundingClientRect();"
                + "if(r.width<vw*0.72)continue;"
                + "if(r.height<18||r.height>120)continue;"
                + "if(r.top<-8||r.top>96)continue;"
                + "return true;"
                + "}"
                + "return false;"
                + "}catch(e){return false;}})()";
        try {
            webView.evaluateJavascript(js, result ->
                    onProbeResult(gen, attempt, retryIfMissing, result));
        } catch (Exception ignored) {
            giveUp();
        }
    }

    /**
     * A found bar applies the dark layout once and starts offset attempts at 0. Otherwise attempts
     * 0 to 7 are retried 80 ms apart, about 560 ms in all, and after the eighth miss giveUp runs
     * only if retryIfMissing is set. Without it, the page just keeps the normal layout.
     */
    private void onProbeResult(int gen, int attempt, boolean retryIfMissing, String result) {
        if (isStaleGeneration(gen) || failed || !enabled) return;
        String currentUrl = webView.getUrl();
        if (!UrlUtils.isBlogUrl(currentUrl)) return;
        if (isTrue(result)) {
            if (!injected) {
                injected = true;
                applyDarkLayout();
            }
            applyMeasuredOffset(gen, 0);
            return;
        }
        if (injected) return;
        int next = attempt + 1;
        if (next < 8) {
            postProbe(gen, next, retryIfMissing);
        } else if (retryIfMissing) {
            giveUp();
        }
    }

    private void applyMeasuredOffset(int gen, int attempt) {
        if (isStaleGeneration(gen) || !injected || failed || !isAlive() || !enabled) return;

        String currentUrl = webView.getUrl();
        if (!UrlUtils.isBlogUrl(currentUrl)) return;

        // UiUtils' height is a floor until the insets listener reports the real bar.
        int h = Math.max(topInset, UiUtils.getStatusBarHeight(activity));
        // Keep the largest known status bar height.
        topInset = h;
        // With no known height, this retries through postProbe, which comes back here because
        // injected is set, and gives up after eight tries.
        if (h < 1) {
            int next = attempt + 1;
            if (next < 8) {
                postProbe(gen, next, false);
            } else {
                giveUp();
            }
            return;
        }

        // The script converts the physical pixels to CSS pixels. It saves each element's original
        // inline margin-top once, marks the element, and forces top to the height. Already marked
        // elements are reused; otherwise the qualifying element with the highest z-index is
        // picked. Ties go to the later element because of >=, and a non-numeric z-index counts as
        // 0.
        String js = String.format(Locale.US,
                "(function(h){try{"
                        + "h=Math.round((Number(h)||0)/(window.devicePixelRatio||1));"
                        + "if(h<1)return false;"
                        + "function apply(el){"
                        + "if(!el.getAttribute('data-dzim-sat-mt')){"
                        + "el.setAttribute('data-dzim-sat-mt',el.style.marginTop||'');"
                        + "}"
                        + "el.setAttribute('data-dzim-sat','1');"
                        + "el.style.setProperty('margin-top','0','important');"
                        + "el.style.setProperty('top',h+'px','important');"
                        + "}"
                        + "var prev=document.querySelectorAll('[data-dzim-sat]');"
                        + "var i,el,st,r,z,pick=null,pickZ=-99999;"
                        + "if(prev.length){"
                        + "for(i=0;i<prev.length;i++){apply(prev[i]);}"
                        + "return true;}"
                        + "if(!document.body)return false;"
                        + "var nodes=document.body.getElementsByTagName('*');"
                        + "var vw=window.innerWidth||document.documentElement.clientWidth||0;"
                        + "for(i=0;i<nodes.length;i++){"
                        + "el=nodes[i];st=window.getComputedStyle(el);"
                        + "if(st.position!=='fixed')continue;"
                        + "if(st.display==='none'||st.visibility==='hidden'||st.opacity==='0')continue;"
                        + "r=el.getBoundingClientRect();"
                        + "if(r.width<vw*0.72)continue;"
                        + "if(r.height<18||r.height>120)continue;"
                        + "if(r.top<-8||r.top>96)continue;"
                        + "z=parseInt(st.zIndex,10);"
                        + "if(isNaN(z))z=0;"
                        + "if(z>=pickZ){pick=el;pickZ=z;}"
                        + "}"
                        + "if(!pick)return false;"
                        + "apply(pick);"
                        + "return true;"
                        + "}catch(e){return false;}})(%d)",
                h);
        try {
            webView.evaluateJavascript(js,
                    result -> onOffsetResult(gen, attempt, result));
        } catch (Exception ignored) {
            giveUp();
        }
    }

    /**
     * Same script run with the stored topInset and no result handling. It re-applies the offset
     * after resume or an inset change without starting retries.
     */
    private void applyTopOffset(int gen) {
        if (isStaleGeneration(gen) || !enabled || !urlAllowed || !injected || failed
                || !isAlive() || topInset < 1) return;
        String currentUrl = webView.getUrl();
        if (!UrlUtils.isBlogUrl(currentUrl)) return;

        String js = String.format(Locale.US,
                "(function(h){try{"
                        + "h=Math.round((Number(h)||0)/(window.devicePixelRatio||1));"
                        + "if(h<1)return false;"
                        + "function apply(el){"
                        + "if(!el.getAttribute('data-dzim-sat-mt')){"
                        + "el.setAttribute('data-dzim-sat-mt',el.style.marginTop||'');"
                        + "}"
                        + "el.setAttribute('data-dzim-sat','1');"
                        + "el.style.setProperty('margin-top','0','important');"
                        + "el.style.setProperty('top',h+'px','important');"
                        + "}"
                        + "var prev=document.querySelectorAll('[data-dzim-sat]');"
                        + "var i,el,st,r,z,pick=null,pickZ=-99999;"
                        + "if(prev.length){"
                        + "for(i=0;i<prev.length;i++){apply(prev[i]);}"
                        + "return true;}"
                        + "if(!document.body)return false;"
                        + "var nodes=document.body.getElementsByTagName('*');"
                        + "var vw=window.innerWidth||document.documentElement.clientWidth||0;"
                        + "for(i=0;i<nodes.length;i++){"
                        + "el=nodes[i];st=window.getComputedStyle(el);"
                        + "if(st.position!=='fixed')continue;"
                        + "if(st.display==='none'||st.visibility==='hidden'||st.opacity==='0')continue;"
                        + "r=el.getBoundingClientRect();"
                        + "if(r.width<vw*0.72)continue;"
                        + "if(r.height<18||r.height>120)continue;"
                        + "if(r.top<-8||r.top>96)continue;"
                        + "z=parseInt(st.zIndex,10);"
                        + "if(isNaN(z))z=0;"
                        + "if(z>=pickZ){pick=el;pickZ=z;}"
                        + "}"
                        + "if(!pick)return false;"
                        + "apply(pick);"
                        + "return true;"
                        + "}catch(e){return false;}})(%d)",
                topInset);
        try {
            webView.evaluateJavascript(js, null);
        } catch (Exception ignored) {
        }
    }

    /**
     * Success sets jsDetected, and after that, failures on this page are not retried. Failures
     * before any success retry through postProbe and give up after eight attempts.
     */
    private void onOffsetResult(int gen, int attempt, String result) {
        if (isStaleGeneration(gen) || failed || !enabled) return;
        String currentUrl = webView.getUrl();
        if (!UrlUtils.isBlogUrl(currentUrl)) return;
        if (isTrue(result)) {
            jsDetected = true;
            return;
        }
        if (jsDetected) return;
        int next = attempt + 1;
        if (next < 8) {
            postProbe(gen, next, false);
        } else {
            giveUp();
        }
    }

    private void postProbe(int gen, int attempt, boolean retryIfMissing) {
        // When a probe is already queued and new pages force retries, a non-retrying request does
        // not replace it, so the stricter chain survives.
        if (pendingProbe != null && forceRetry && !retryIfMissing) return;
        cancelPending();
        pendingProbe = () -> {
            pendingProbe = null;
            if (!isStaleGeneration(gen) && enabled) {
                // forceRetry is read when the probe runs, so a page start after queuing still
                // makes the chain give up on a miss.
                probeFixedBar(gen, attempt, retryIfMissing || forceRetry);
            }
        };
        handler.postDelayed(pendingProbe, 80);
    }

    /**
     * insetsApplied is set before the listener is registered, so the first inset dispatch is
     * handled. Any exception falls back through giveUp.
     */
    private void applyDarkLayout() {
        if (!enabled || !isAlive()) {
            insetsApplied = false;
            return;
        }
        try {
            insetsApplied = true;
            UiUtils.makeStatusBarTransparent(activity);
            rootView.setBackgroundColor(Color.BLACK);
            webView.setBackgroundColor(Color.BLACK);
            ViewCompat.setOnApplyWindowInsetsListener(rootView, this::onApplyInsets);
            ViewCompat.requestApplyInsets(rootView);
        } catch (Exception ignored) {
            giveUp();
        }
    }

    private void restoreLayout() {
        // Cleared even when disabled, so a still-registered listener passes insets through
        // untouched.
        insetsApplied = false;
        if (!enabled || !isAlive()) return;
        try {
            ViewCompat.setOnApplyWindowInsetsListener(rootView, null);
            rootView.setPadding(0, 0, 0, 0);
            contentView.setTranslationY(0f);
            rootView.setBackgroundColor(Color.TRANSPARENT);
            webView.setBackgroundColor(Color.WHITE);
            // The cached config may be null, and then the theme color is passed as null.
            AppConfigResult settings = UpdateChecker.getInstance()
                    .getCachedConfig(activity);
            UiUtils.applyThemeColor(activity,
                    settings != null ? settings.themeColor : null);
            ViewCompat.requestApplyInsets(rootView);
        } catch (Exception ignored) {
        }
    }

    /**
     * The status bar height comes from statusBars(). A reported 0 keeps the previous topInset.
     * Side and bottom bars become padding, while the top is handled by translating the content
     * down by topInset. The offset script re-runs only when the height changes on an injected
     * page.
     */
    private WindowInsetsCompat onApplyInsets(View v, WindowInsetsCompat insets) {
        if (!insetsApplied) return insets;
        Insets systemBars =
                insets.getInsets(WindowInsetsCompat.Type.systemBars());
        int barHeight = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
        int oldTop = topInset;
        if (barHeight > 0) {
            topInset = barHeight;
        }

        if (fullscreen) {
            v.setPadding(0, 0, 0, 0);
            contentView.setTranslationY(0f);
        } else {
            v.setPadding(systemBars.left, 0, systemBars.right, systemBars.bottom);
            contentView.setTranslationY(topInset);
            if (injected && topInset > 0 && topInset != oldTop) {
                applyTopOffset(generation);
            }
        }

        // Status, navigation and cutout insets are zeroed in what is passed on, because this
        // listener has already accounted for them.
        return new WindowInsetsCompat.Builder(insets)
                .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.NONE)
                .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.NONE)
                .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.NONE)
                .build();
    }

    /**
     * The generation bump invalidates in-flight results. Page offsets are removed before the
     * layout is restored. failed is left unchanged.
     */
    private void resetState() {
        cancelPending();
        generation++;
        injected = false;
        jsDetected = false;
        clearTopOffset();
        restoreLayout();
    }

    private void clearTopOffset() {
        if (!isAlive()) return;
        // The saved inline margin-top is restored only when non-empty; otherwise the property is
        // just removed.
        String js = "(function(){try{"
                + "var nodes=document.querySelectorAll('[data-dzim-sat]');"
                + "for(var i=0;i<nodes.length;i++){"
                + "var el=nodes[i];"
                + "var mt=el.getAttribute('data-dzim-sat-mt');"
                + "el.style.removeProperty('top');"
                + "el.style.removeProperty('margin-top');"
                + "if(mt){el.style.marginTop=mt;}"
                + "el.removeAttribute('data-dzim-sat');"
                + "el.removeAttribute('data-dzim-sat-mt');"
                + "}"
                + "}catch(e){}})()";
        try {
            webView.evaluateJavascript(js, null);
        } catch (Exception ignored) {
        }
    }

    /**
     * failed stays set until the next onNavigate, so probes stop for the rest of this page.
     */
    private void giveUp() {
        failed = true;
        resetState();
    }

    private void cancelPending() {
        if (pendingProbe != null) {
            handler.removeCallbacks(pendingProbe);
            pendingProbe = null;
        }
    }

    private boolean isAlive() {
        return webView != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    private boolean isStaleGeneration(int gen) {
        return gen != generation;
    }

    /**
     * An empty URL on either side counts as unchanged. For example, page#top and page are the same
     * page.
     */
    private boolean hasUrlChanged(String navigatingUrl) {
        String current = webView.getUrl();
        if (TextUtils.isEmpty(navigatingUrl) || TextUtils.isEmpty(current)) return false;
        return !stripFragment(navigatingUrl).equals(stripFragment(current));
    }

    private static String firstNonEmpty(String a, String b) {
        return TextUtils.isEmpty(a) ? b : a;
    }

    /**
     * evaluateJavascript returns the result as JSON, so a boolean arrives as true; a quoted "true"
     * is accepted as well.
     */
    private static boolean isTrue(String jsResult) {
        if (jsResult == null) return false;
        String t = jsResult.trim();
        return "true".equals(t) || "\"true\"".equals(t);
    }

    private static String stripFragment(String url) {
        int i = url.indexOf('#');
        return i >= 0 ? url.substring(0, i) : url;
    }
}
