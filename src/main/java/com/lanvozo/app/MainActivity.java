/*
 * The main screen: the site in WebViewNavigator's stack of WebViews, a page-progress bar, a
 * load-error panel and the floating ActionButton that opens the settings. It creates the
 * app.webview classes and joins them: each new WebView gets a WebViewHandler reporting here, the
 * shared WebChromeHandler, BlobImageSaver and a DownloadListener. Page events go to the navigator
 * and to the WebTopInsetHelper of the page shown.
 */
package com.lanvozo.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.biteshequ.app.R;
import com.lanvozo.app.widget.ActionButton;

import app.settings.AppConfigResult;
import app.settings.SiteUrls;
import app.settings.UpdateChecker;
import app.ui.UiUtils;
import app.webview.BlobImageSaver;
import app.webview.WebChromeHandler;
import app.webview.WebTopInsetHelper;
import app.webview.WebViewHandler;
import app.webview.WebViewNavigator;

/** 主页：以 WebView 栈展示站点，悬浮球打开设置。 */
public class MainActivity extends AppCompatActivity
        implements WebViewHandler.PageListener, WebChromeHandler.ChromeListener {
    private static final int REQUEST_SETTINGS = 3001;

    private WebViewNavigator navigator;
    private WebChromeHandler chromeHandler;
    private BlobImageSaver blobImageSaver;
    private ProgressBar progressBar;
    private View errorPanel;
    private TextView errorText;
    private FrameLayout fullscreenContainer;
    private ActionButton actionButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConfigResult cfg = UpdateChecker.getInstance().getCachedConfig(this);
        UiUtils.applyThemeColor(this, cfg != null ? cfg.themeColor : null);
        setContentView(R.layout.activity_main);
        progressBar = findViewById(R.id.page_progress);
        errorPanel = findViewById(R.id.error_panel);
        errorText = findViewById(R.id.error_text);
        fullscreenContainer = findViewById(R.id.fullscreen_container);
        actionButton = findViewById(R.id.action_button);

        chromeHandler = new WebChromeHandler(this, this);
        blobImageSaver = new BlobImageSaver(this);
        navigator = new WebViewNavigator(this, findViewById(R.id.web_container),
                findViewById(R.id.main_root), progressBar, errorPanel, this::configureWebView);
        // The page's history.back closes a full-screen video first, as the back key does.
        navigator.setBackInterceptor(this::closeFullscreen);

        findViewById(R.id.error_retry).setOnClickListener(this::onRetryClicked);
        actionButton.setOnActionClickListener(this::onActionButtonClicked);
        navigator.loadUrl(SiteUrls.getBaseUrl());
    }

    private void configureWebView(WebView webView) {
        webView.setWebViewClient(new WebViewHandler(this, this));
        webView.setWebChromeClient(chromeHandler);
        blobImageSaver.attach(webView);
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, length) ->
                onDownload(webView, url, contentDisposition, mimeType));
    }

    /** blob: and data: pictures are saved here; any other download goes to another app. */
    private void onDownload(WebView webView, String url, String contentDisposition, String mimeType) {
        if (blobImageSaver.interceptBlobUrl(webView, url, contentDisposition, mimeType)) {
            return;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException ignored) {
        }
    }

    private void onRetryClicked(View view) {
        navigator.scheduleReload();
    }

    private void onActionButtonClicked(ActionButton button) {
        startActivityForResult(new Intent(this, SettingsActivity.class), REQUEST_SETTINGS);
    }

    /** The helper of the page shown, or null for events of a hidden page. */
    private WebTopInsetHelper controllerFor(WebView view) {
        return navigator.isCurrentView(view) ? navigator.getCurrentController() : null;
    }

    private boolean closeFullscreen() {
        if (!chromeHandler.isCustomViewShowing()) {
            return false;
        }
        chromeHandler.onHideCustomView();
        return true;
    }

    @Override
    public boolean shouldOverrideMainFrame(WebView view, WebResourceRequest request) {
        return navigator.shouldOverrideRequest(view, request);
    }

    @Override
    public void resetPage(WebView view) {
        if (navigator.isCurrentView(view)) {
            errorPanel.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPageStarted(WebView view, String urlString) {
        WebTopInsetHelper controller = controllerFor(view);
        if (controller != null) {
            controller.onPageStarted(urlString);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onHistoryUpdated(WebView view, String urlString) {
        WebTopInsetHelper controller = controllerFor(view);
        if (controller != null) {
            controller.onNavigate(urlString);
        }
    }

    @Override
    public void onPageCommitVisible(WebView view, String urlString) {
        navigator.onPageCommitVisible(view);
        WebTopInsetHelper controller = controllerFor(view);
        if (controller != null) {
            controller.onPageCommitted(urlString);
        }
    }

    @Override
    public void onPageLoaded(WebView view, String currentUrl) {
        navigator.onPageFinished(view);
        WebTopInsetHelper controller = controllerFor(view);
        if (controller != null) {
            controller.onPageFinished(currentUrl);
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoadError(WebView view, String message) {
        WebTopInsetHelper controller = controllerFor(view);
        if (controller != null) {
            errorText.setText(message);
            errorPanel.setVisibility(View.VISIBLE);
            controller.onPageError();
        }
    }

    /** The lost WebView cannot be used again; recreating the screen replaces every WebView. */
    @Override
    public void onRenderGone(WebView view) {
        recreate();
    }

    @Override
    public void onProgressUpdate(WebView view, int newProgress) {
        if (navigator.isCurrentView(view)) {
            progressBar.setProgress(newProgress);
            progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void showCustomView(View view) {
        fullscreenContainer.addView(view);
        fullscreenContainer.setVisibility(View.VISIBLE);
        WebTopInsetHelper controller = navigator.getCurrentController();
        if (controller != null) {
            controller.setFullscreen(true);
        }
    }

    @Override
    public void hideCustomView() {
        fullscreenContainer.removeAllViews();
        fullscreenContainer.setVisibility(View.GONE);
        WebTopInsetHelper controller = navigator.getCurrentController();
        if (controller != null) {
            controller.setFullscreen(false);
        }
    }

    @Override
    public void onBackPressed() {
        if (closeFullscreen() || navigator.goBack()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (chromeHandler.handleFileChooserResult(requestCode, resultCode, data)) {
            return;
        }
        // Logging out in the settings hands back the login page's address.
        if (requestCode == REQUEST_SETTINGS && resultCode == RESULT_OK && data != null
                && data.getStringExtra("extra_load_url") != null) {
            navigator.resetAndLoad(data.getStringExtra("extra_load_url"));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        chromeHandler.onRequestPermissionsResult(requestCode, grantResults);
        blobImageSaver.onPermissionResult(requestCode, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        navigator.resumeCurrent();
        WebTopInsetHelper controller = navigator.getCurrentController();
        if (controller != null) {
            controller.onResume();
        }
        // The floating-button settings may have changed while this screen was covered.
        actionButton.updateAppearance();
    }

    @Override
    protected void onPause() {
        navigator.pauseCurrent();
        WebTopInsetHelper controller = navigator.getCurrentController();
        if (controller != null) {
            controller.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        chromeHandler.clearPendingPermissions();
        navigator.destroy();
        super.onDestroy();
    }
}
