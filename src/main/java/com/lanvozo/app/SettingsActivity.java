/*
 * The settings screen wires six rows to handlers in onCreate, shows the current cache size, and
 * runs an update check through the UpdateChecker singleton. Async update callbacks are checked
 * against isFinishing before they touch the UI. Logout clears every WebView cookie and hands a
 * login URL back to the caller through setResult before finishing. While UpdateDialogs reports a
 * dialog on screen, both the toolbar back row and the system back key do nothing. onResume and
 * onActivityResult are forwarded to UpdateDialogs.
 */
package com.lanvozo.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.biteshequ.app.R;

import app.settings.SiteUrls;
import app.settings.AppConfigResult;
import app.settings.UpdateChecker;

import app.update.UpdateDialogs;

import app.ui.CacheUtils;
import app.ui.UiUtils;

/**
 * 设置页面：清除缓存、检查更新、关于、悬浮球设置与退出登录。
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * This is assigned once in onCreate. refreshCacheSize dereferences it, so it must not run
     * before that findViewById.
     */
    private TextView cacheSizeText;

    /**
     * The toast appears at once, before the async result. The callback can arrive after the screen
     * has started closing, so each branch checks isFinishing first.
     */
    private void checkForUpdate() {
        UiUtils.showToast(this, getString(R.string.checking_update));
        UpdateChecker.getInstance().requestConfig(this, new UpdateChecker.UpdateCallback() {
            @Override
            public void onResult(AppConfigResult result) {
                if (isFinishing()) {
                    return;
                }
                // There are three outcomes: a failed flag gives the load_failed toast, a newer
                // latestVersion opens the update dialog, and anything else says the app is already
                // current.
                if (result.failed) {
                    UiUtils.showToast(
                            SettingsActivity.this, getString(R.string.load_failed));
                } else if (UpdateDialogs.hasNewerVersion(SettingsActivity.this, result.latestVersion)) {
                    // Unlike SplashActivity, nothing is passed as the third argument, because
                    // there is no follow-up screen to open from here.
                    UpdateDialogs.showUpdateDialog(
                            SettingsActivity.this,
                            result,
                            null
                    );
                } else {
                    UiUtils.showToast(
                            SettingsActivity.this, getString(R.string.already_latest));
                }
            }

            // A transport-level failure gets the same toast as a result with failed set, so the
            // user cannot tell the two apart.
            @Override
            public void onFailure(String message) {
                if (!isFinishing()) {
                    UiUtils.showToast(SettingsActivity.this, getString(R.string.load_failed));
                }
            }
        });
    }

    /**
     * The size is read again right after the clear call, so the label shows whatever
     * CacheUtils.getCacheSize reports at that moment.
     */
    private void clearCache() {
        CacheUtils.clearCache(this, null);
        refreshCacheSize();
        UiUtils.showToast(this, getString(R.string.cache_cleared));
    }

    /**
     * Only the confirm button has a listener, routed to onLogoutConfirmed. Cancel just dismisses
     * the dialog.
     */
    private void showLogoutDialog() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.confirm_logout)
                .setPositiveButton(R.string.confirm, this::onLogoutConfirmed)
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * This adapts the DialogInterface.OnClickListener signature to logout. Both dialog and which
     * are ignored.
     */
    private void onLogoutConfirmed(DialogInterface dialog, int which) {
        logout();
    }

    /**
     * This uses the same guard as onBackPressed, so the on-screen back row and the hardware back
     * key behave alike while an update dialog is open.
     */
    private void onBackClicked(View view) {
        if (UpdateDialogs.isShowing()) {
            return;
        }
        finish();
    }

    private void onClearCacheClicked(View view) {
        clearCache();
    }

    private void onCheckUpdateClicked(View view) {
        checkForUpdate();
    }

    private void onAboutClicked(View view) {
        showAbout();
    }

    private void onFloatButtonClicked(View view) {
        startActivity(new Intent(this, FloatButtonActivity.class));
    }

    private void onLogoutClicked(View view) {
        showLogoutDialog();
    }

    /**
     * 退出登录：清除全部 WebView Cookie，并通过 RESULT_OK + Intent extra 把登录页地址交给上一页加载。
     */
    private void logout() {
        // removeAllCookies gets no completion callback. flush then asks the cookie store to
        // persist its current state before the screen closes.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookies(null);
        cookieManager.flush();
        Intent data = new Intent();
        // The caller receives this URL under extra_load_url only if it launched this activity for
        // a result. Otherwise the result is dropped.
        data.putExtra("extra_load_url", SiteUrls.buildUrl("plugin.php?id=dzim_login"));
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * The size from CacheUtils.getCacheSize is formatted by UiUtils.formatSize and placed into the
     * cache_size_format string.
     */
    private void refreshCacheSize() {
        cacheSizeText.setText(getString(
                R.string.cache_size_format,
                UiUtils.formatSize(CacheUtils.getCacheSize(this))));
    }

    /**
     * Three format arguments fill about_message in order: the app name, the version literal
     * written in this call, and the current base URL.
     */
    private void showAbout() {
        String msg = getString(R.string.about_message,
                getString(R.string.app_name),
                "1.0.4",
                SiteUrls.getBaseUrl());
        new AlertDialog.Builder(this)
                .setTitle(R.string.about)
                .setMessage(msg)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    /**
     * Only requestCode is forwarded, so UpdateDialogs can react to activities it launched.
     * resultCode and data are not passed on.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UpdateDialogs.handleActivityResult(requestCode);
    }

    @Override
    public void onBackPressed() {
        if (UpdateDialogs.isShowing()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConfigResult cfg = UpdateChecker.getInstance().getCachedConfig(this);
        // The cached config can be null, for example before any fetch has finished, and then null
        // is passed as the theme colour. The theme is applied before the layout is inflated.
        UiUtils.applyThemeColor(this, cfg != null ? cfg.themeColor : null);
        setContentView(R.layout.activity_settings);

        cacheSizeText = findViewById(R.id.cache_size_text);
        // This runs after cacheSizeText is assigned, so the label is filled on the first frame.
        refreshCacheSize();

        findViewById(R.id.settings_back).setOnClickListener(this::onBackClicked);
        findViewById(R.id.row_clear_cache).setOnClickListener(this::onClearCacheClicked);
        findViewById(R.id.row_check_update).setOnClickListener(this::onCheckUpdateClicked);
        findViewById(R.id.row_about).setOnClickListener(this::onAboutClicked);
        findViewById(R.id.row_float_button).setOnClickListener(this::onFloatButtonClicked);
        findViewById(R.id.row_logout).setOnClickListener(this::onLogoutClicked);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, including a return from FloatButtonActivity or from an
        // activity that UpdateDialogs started.
        UpdateDialogs.onActivityResumed(this);
    }

}
