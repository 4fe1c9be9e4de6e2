/*
 * Exercises MainActivity's stack of WebViews in web_container by calling the clients the activity
 * registers on the top WebView directly, as the WebView would. These cover link overrides,
 * certificate and HTTP errors, page start and finish, the file chooser, downloads and full-screen
 * video. follow and request fake a user tap on a main-frame GET link, and top reads the last
 * child, so each assertion sees whichever page the previous step left showing. Results from other
 * screens are fed back through the shadow activity's receiveResult.
 */
package com.lanvozo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.biteshequ.app.R;
import com.lanvozo.app.widget.ActionButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.Map;

import app.ui.UiUtils;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The first page loads here when no site.url property is set.
     */
    private static final String BASE = "http://localhost:8080/";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ViewGroup container;

    @Before
    public void setUp() {
        // System properties outlive each test and SiteStub's constructor sets site.url, so it is
        // cleared before the activity is built to keep BASE as the site.
        System.clearProperty("site.url");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Each stacked page is a WebView child of this container, the newest one last.
        container = activity.findViewById(R.id.web_container);
    }

    private WebView top() {
        return (WebView) container.getChildAt(container.getChildCount() - 1);
    }

    /** A tap on a link in the page shown, as the WebView reports it. */
    private boolean follow(String url) {
        WebView view = top();
        // True means the app dealt with the URL itself; false leaves the top WebView to load it in
        // place.
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request(url));
    }

    /**
     * A main-frame GET with a user gesture, no redirect and no headers.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * A link adds a second WebView and sets the first to GONE; back removes it and shows the first
     * again, and back on the last page finishes the activity.
     */
    @Test
    public void linkStacksPageAndBackPopsIt() {
        WebView first = top();
        assertEquals(BASE, shadowOf(first).getLastLoadedUrl());

        assertTrue(follow(BASE + "forum.php"));
        assertEquals(2, container.getChildCount());
        assertEquals(BASE + "forum.php", shadowOf(top()).getLastLoadedUrl());
        assertEquals(View.GONE, first.getVisibility());

        activity.onBackPressed();
        assertEquals(1, container.getChildCount());
        assertEquals(View.VISIBLE, first.getVisibility());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void navigationRules() {
        // A link back to the page below pops instead of stacking.
        follow(BASE + "a");
        // BASE, a and b make three pages.
        follow(BASE + "b");
        assertEquals(3, container.getChildCount());
        // a sits right below b, so the stack drops to two instead of growing to four.
        assertTrue(follow(BASE + "a"));
        assertEquals(2, container.getChildCount());

        // The stack stops at 8 pages; later links load in the top page.
        for (int i = 0; i < 6; i++) {
            // Two pages plus six more reach eight.
            assertTrue(follow(BASE + "p" + i));
        }
        assertEquals(8, container.getChildCount());
        // At eight pages the override returns false and the count stays put.
        assertFalse(follow(BASE + "more"));
        assertEquals(8, container.getChildCount());

        // Other apps' schemes leave the app; blocked schemes go nowhere.
        assertTrue(follow("tel:10086"));
        // tel: leaves as a view intent carrying the same URI.
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());
        // javascript: is still reported as handled, yet starts nothing and adds no page.
        assertTrue(follow("javascript:alert(1)"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(8, container.getChildCount());
    }

    /**
     * Reports whether the client called proceed for a certificate error on the URL; cancel is not
     * recorded, so false means proceed never came.
     */
    private boolean certificateErrorProceeds(String url) {
        WebView web = top();
        boolean[] proceeded = {false};
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void proceed() { proceeded[0] = true; }
            @Override public void cancel() { }
        };
        shadowOf(web).getWebViewClient().onReceivedSslError(web, handler,
                new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, url));
        return proceeded[0];
    }

    @Test
    public void certificateErrorsPassOnlyForLocalSites() {
        // Loopback names and addresses, the 10.x, 172.16 to 172.31 and 192.168 ranges, IPv6 ::1
        // and an empty URL all proceed.
        for (String local : new String[]{"https://localhost:8443/", "https://127.0.0.1/a",
                "https://10.1.2.3/", "https://172.16.0.9/", "https://192.168.1.20/", "https://[::1]/", ""}) {
            assertTrue(local, certificateErrorProceeds(local));
        }
        for (String remote : new String[]{"https://172.32.0.1/", "https://203.0.113.7/",
                "https://example.com/", "https://localhost.example.com/"}) {
            assertFalse(remote, certificateErrorProceeds(remote));
        }
    }

    /**
     * An HTTP 404 on the main page shows the panel with its status; the retry click is followed by
     * onPageStarted, which hides the panel.
     */
    @Test
    public void loadErrorShowsPanelUntilNextPageStarts() {
        WebView web = top();
        shadowOf(web).getWebViewClient().onReceivedHttpError(web, request(BASE),
                new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
        View panel = activity.findViewById(R.id.error_panel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("HTTP 404", ((TextView) activity.findViewById(R.id.error_text)).getText().toString());

        activity.findViewById(R.id.error_retry).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(web).getWebViewClient().onPageStarted(web, BASE, null);
        assertEquals(View.GONE, panel.getVisibility());
    }

    /**
     * onPageFinished on a blog page runs a script whose callback is answered "true" by hand; the
     * status bar then turns transparent over a black root, and starting a non-blog page restores
     * primary_dark.
     */
    @Test
    public void blogPageWithFixedBarDrawsUnderTransparentStatusBar() {
        follow(BASE + "home/u_blog_42");
        WebView blog = top();
        shadowOf(blog).getWebViewClient().onPageFinished(blog, BASE + "home/u_blog_42");
        // The page's probe finds a fixed top bar.
        shadowOf(blog).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(Color.TRANSPARENT, activity.getWindow().getStatusBarColor());
        assertEquals(Color.BLACK, ((ColorDrawable) activity.findViewById(R.id.main_root).getBackground()).getColor());

        shadowOf(blog).getWebViewClient().onPageStarted(blog, BASE + "forum.php", null);
        assertEquals(activity.getColor(R.color.primary_dark), activity.getWindow().getStatusBarColor());
    }

    @Test
    public void fileChooserResultReachesPage() {
        WebView web = top();
        // A one-slot holder, because the lambda cannot assign a local variable.
        Uri[][] received = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> received[0] = value;
        // Returning true tells the WebView the app will answer the callback, which it does after
        // starting a chooser for a result.
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        }));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());

        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The picked URI comes back in the result's data and reaches the page as a one-element
        // array.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, received[0]);
    }

    @Test
    public void dataImageDownloadIsSavedToPictures() throws Exception {
        ContentResolver resolver = activity.getContentResolver();
        // The shadow resolver gives the next insert the id after zero, so the saved image lands on
        // the .../1 URI whose output stream is captured.
        shadowOf(resolver).setNextDatabaseIdForInserts(0);
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(resolver).registerOutputStream(
                Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), saved);
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2};

        WebView web = top();
        // The image comes as a base64 data: URL; await runs the main looper until the saved toast
        // appears, and the captured stream must then hold the same ten bytes.
        shadowOf(web).getDownloadListener().onDownloadStart(
                "data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP),
                "UA", null, "image/png", png.length);
        SiteStub.await(() -> "图片已保存".equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(png, saved.toByteArray());
    }

    /**
     * onShowCustomView moves the video into the full-screen container; the first back press calls
     * the hide callback and hides the container instead of closing the activity.
     */
    @Test
    public void backClosesFullScreenVideoFirst() {
        WebView web = top();
        boolean[] hidden = {false};
        View video = new View(activity);
        shadowOf(web).getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
        ViewGroup fullscreen = activity.findViewById(R.id.fullscreen_container);
        assertEquals(View.VISIBLE, fullscreen.getVisibility());
        assertEquals(video, fullscreen.getChildAt(0));

        activity.onBackPressed();
        assertTrue(hidden[0]);
        assertEquals(View.GONE, fullscreen.getVisibility());
        assertFalse(activity.isFinishing());
    }

    /**
     * From a later page the button starts SettingsActivity for a result; confirming logout
     * finishes it, and its result, passed back by hand, collapses the stack to one page loading
     * the login URL under BASE.
     */
    @Test
    public void floatingButtonOpensSettingsAndLogoutLoadsLoginPage() {
        follow(BASE + "home.php");
        ActionButton button = activity.findViewById(R.id.action_button);
        button.performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), started.intent.getComponent().getClassName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started.intent).setup().get();
        settings.findViewById(R.id.row_logout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(settings.isFinishing());

        shadowOf(activity).receiveResult(started.intent, shadowOf(settings).getResultCode(),
                shadowOf(settings).getResultIntent());
        assertEquals(1, container.getChildCount());
        assertEquals(BASE + "plugin.php?id=dzim_login", shadowOf(top()).getLastLoadedUrl());
    }

    @Test
    public void floatingButtonShowsSavedSizeOnReturn() {
        ActionButton.setSizePercent(activity, 50);
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        ActionButton button = activity.findViewById(R.id.action_button);
        assertEquals(UiUtils.dp(activity, 26), button.getLayoutParams().width);
    }
}
