/*
 * The launch gate: once the consent check calls loadConfig, the app config is fetched and startup
 * is routed by it. A result with failed set goes straight to MainActivity. Status 1 shows a
 * disabled panel without retry, a newer version shows the update dialog, and anything else opens
 * MainActivity. Only a transport failure shows the error panel with a retry button. showLoading
 * and showError switch between the loading view and the error panel.
 */
package com.lanvozo.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.biteshequ.app.R;

import app.settings.AppConfigResult;
import app.settings.ConsentChecker;
import app.settings.UpdateChecker;

import app.update.UpdateDialogs;

import app.ui.UiUtils;

/** 启动页：拉取应用配置，按其状态停用应用、提示更新或进入主页。 */
public class SplashActivity extends AppCompatActivity {
    /**
     * check receives loadConfig as its continuation, so the config fetch waits until consent has
     * been handled.
     */
    private final ConsentChecker consentChecker = ConsentChecker.INSTANCE;
    private View loadingView;
    private View errorPanel;
    private TextView errorTitleText;
    private TextView errorText;
    private Button retryButton;
    private Button exitButton;

    /**
     * Retry repeats the whole fetch, and showLoading hides the error panel again.
     */
    private void onRetryClicked(View view) {
        loadConfig();
    }

    private void onExitClicked(View view) {
        // finishAffinity closes this activity and the ones below it in the task that share its
        // affinity.
        finishAffinity();
    }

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
        UiUtils.applyThemeColor(this, cfg != null ? cfg.themeColor : null);
        setContentView(R.layout.activity_splash);
        loadingView = findViewById(R.id.splash_loading);
        errorPanel = findViewById(R.id.splash_error);
        errorTitleText = findViewById(R.id.splash_error_title);
        errorText = findViewById(R.id.splash_error_text);
        retryButton = findViewById(R.id.splash_retry);
        exitButton = findViewById(R.id.splash_exit);

        retryButton.setOnClickListener(this::onRetryClicked);
        exitButton.setOnClickListener(this::onExitClicked);
        // The config request starts only when the consent checker calls back. Until then the
        // layout's initial visibility is what the user sees.
        consentChecker.check(this, this::loadConfig);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UpdateDialogs.onActivityResumed(this);
    }

    private void loadConfig() {
        showLoading();
        UpdateChecker.getInstance().requestConfig(this, new UpdateChecker.UpdateCallback() {
            @Override
            public void onResult(AppConfigResult result) {
                // A late callback after finish or exit is ignored, so a second MainActivity is
                // never started from a closing splash.
                if (isFinishing()) return;
                onConfigLoaded(result);
            }

            @Override
            public void onFailure(String message) {
                if (isFinishing()) return;
                showError(getString(R.string.load_failed), message, true);
            }
        });
    }

    /**
     * A result with failed set still opens MainActivity, so only onFailure blocks startup with an
     * error.
     */
    private void onConfigLoaded(AppConfigResult cfg) {
        if (cfg.failed) {
            startMainActivity();
            return;
        }
        // This applies the freshly fetched colour, replacing the cached one applied in onCreate.
        UiUtils.applyThemeColor(this, cfg.themeColor);
        if (cfg.status == 1) {
            // An empty or null statusMessage falls back to the title text. The panel then has no
            // retry button, only exit.
            String msg = TextUtils.isEmpty(cfg.statusMessage)
                    ? getString(R.string.app_disabled_title)
                    : cfg.statusMessage;
            showError(getString(R.string.app_disabled_title), msg, false);
            return;
        }
        if (UpdateDialogs.hasNewerVersion(this, cfg.latestVersion)) {
            // With forceUpdate 1, null is passed, so the dialog has no path into MainActivity.
            // With forceUpdate 0 or any other value, startMainActivity is passed as the
            // continuation.
            UpdateDialogs.showUpdateDialog(this, cfg, cfg.forceUpdate == 1 ? null : this::startMainActivity);
            return;
        }
        startMainActivity();
    }

    private void startMainActivity() {
        startActivity(new Intent(SplashActivity.this, MainActivity.class));
        // Finishing removes the splash from the back stack, so pressing back in MainActivity does
        // not return here.
        finish();
    }

    private void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
        errorPanel.setVisibility(View.GONE);
    }

    private void showError(String title, String message, boolean retry) {
        loadingView.setVisibility(View.GONE);
        errorPanel.setVisibility(View.VISIBLE);
        errorTitleText.setText(title);
        // A null message from onFailure is shown as blank text instead of the word "null".
        errorText.setText(message == null ? "" : message);
        retryButton.setVisibility(retry ? View.VISIBLE : View.GONE);
    }
}
