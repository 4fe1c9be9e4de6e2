/*
 * Shows an in-app update prompt that can download an APK in the background and hand it to the
 * system installer, and it keeps working across activity recreation. Session state lives in static
 * fields, so each dialog instance is only a view onto that state. show starts a session or
 * re-shows the live one, and onActivityResumed and onActivityResult re-attach the dialog and
 * recheck the install permission. Downloads run on one background thread and report back through
 * the main-thread handler. Each download carries its own AtomicBoolean token, and callbacks whose
 * token is set are dropped, so a stopped download cannot change the UI.
 */
package app.update;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.biteshequ.app.R;

import app.settings.AppConfigResult;
import app.ui.UiUtils;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

final class UpdateDialog {

    /**
     * A single thread means a download queued behind a stopped one starts only after the earlier
     * task returns.
     */
    private static final ExecutorService downloadExecutor = Executors.newSingleThreadExecutor();

    /**
     * Progress and completion are posted here so that static state and views are only touched on
     * the main thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Shared across dialog instances so a recreated dialog resumes the same flow
    private enum DownloadState {
        IDLE, DOWNLOADING, FAILED, READY, AWAITING_PERMISSION
    }

    /**
     * A session is live while active is true and finished is false, and several entry points check
     * this pair.
     */
    private static boolean active;
    private static boolean finished;
    /**
     * Guards cancel so the skip action runs at most once per session; beginSession clears it.
     */
    private static boolean dismissedOnce;
    private static boolean mandatory;
    @Nullable private static AppConfigResult info;
    @Nullable private static Runnable onSkipAction;
    @Nullable private static String url;

    private static DownloadState status = DownloadState.IDLE;
    /**
     * Holds the token of the latest download. startDownload replaces the field rather than
     * resetting it, so an older task keeps its own token and stays stopped.
     */
    private static AtomicBoolean cancelFlag = new AtomicBoolean(false);
    private static long downloaded;
    /**
     * A value of -1 means the total size is unknown; publishProgress overwrites it with whatever
     * size the downloader reports.
     */
    private static long total = -1;

    /**
     * The instance whose dialog was last shown successfully; onDialogDismissed clears it when that
     * instance goes away.
     */
    @Nullable private static UpdateDialog current;

    private final WeakReference<Activity> activityRef;
    private final Dialog dialog;
    /**
     * Set when showDialog swaps this dialog for one in another activity, so its dismissal neither
     * ends nor re-shows the session.
     */
    private boolean replaced;

    private TextView versionsText;
    private TextView changelogLabel;
    private TextView changelogText;
    private ProgressBar progressBar;
    private TextView progressText;
    private TextView progressPercent;
    private View progressBlock;
    private TextView statusText;
    private Button secondaryButton;
    private Button primaryButton;

    /**
     * Cancelability is read from the static mandatory flag, so beginSession must set that flag
     * before calling showDialog. The width is 86% of the screen; for example, 1080 px gives
     * Math.round(928.8) = 929 px.
     */
    private UpdateDialog(Activity activity) {
        activityRef = new WeakReference<>(activity);
        dialog = new AppCompatDialog(activity, R.style.UpdateDialogTheme);
        dialog.setContentView(R.layout.dialog_update);
        dialog.setCancelable(!mandatory);
        dialog.setCanceledOnTouchOutside(!mandatory);
        dialog.setOnCancelListener(this::onCancel);
        dialog.setOnDismissListener(this::onDismiss);

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            int width = Math.round(activity.getResources().getDisplayMetrics().widthPixels * 0.86f);
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        bindViews();
        versionsText.setText(activity.getString(R.string.update_message,
                info != null ? info.latestVersion : "", VersionUtils.getInstalledVersion(activity)));
        bindChangelog(activity);
    }

    /**
     * When the activity is alive but not resumed, a new session starts only if none is live. Its
     * showDialog call then returns without showing anything, and the session waits for
     * onActivityResumed.
     */
    static void show(@Nullable Activity activity, @Nullable AppConfigResult appSettings,
                     @Nullable Runnable skipAction) {
        if (canShow(activity)) {
            if (active && !finished) {
                showDialog(activity);
                return;
            }
            beginSession(activity, appSettings, skipAction);
            return;
        }
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;

        if (!active || finished) {
            beginSession(activity, appSettings, skipAction);
        }
    }

    /**
     * If the session is live but nothing is on screen, the dialog is re-shown. The refresh then
     * lets a return from the install-permission screen continue the install.
     */
    static void onActivityResumed(@Nullable Activity activity) {
        if (!canShow(activity)) return;

        if (active && !finished && (current == null || !current.dialog.isShowing())) {
            showDialog(activity);
        }

        if (current != null) {
            current.refreshState(activity);
        }
    }

    /**
     * Any result carrying the install-permission request code is reported as handled. This holds
     * even when there is no current dialog whose activity could be refreshed.
     */
    static boolean onActivityResult(int requestCode) {
        if (requestCode != ApkDownloader.REQUEST_INSTALL_PERMISSION) return false;

        Activity activity = current != null ? current.activityRef.get() : null;
        if (activity != null) {
            onActivityResumed(activity);
        }
        return true;
    }

    /**
     * Returning true means the back press was consumed. A live mandatory session swallows it;
     * otherwise a showing dialog is cancelled.
     */
    static boolean onBackPressed() {
        if (mandatory && active && !finished) return true;
        if (current != null && current.dialog.isShowing()) {
            current.cancel();
            return true;
        }
        return false;
    }

    private void onCancel(DialogInterface dialogInterface) {
        cancel();
    }

    private void onDismiss(DialogInterface dialogInterface) {
        onDialogDismissed();
    }

    /**
     * The update is mandatory only when forceUpdate equals 1. Null settings or any other value
     * make it optional.
     */
    private static void beginSession(Activity activity, AppConfigResult appSettings, Runnable skipAction) {
        active = true;
        finished = false;
        dismissedOnce = false;
        info = appSettings;
        onSkipAction = skipAction;
        mandatory = appSettings != null && appSettings.forceUpdate == 1;
        url = VersionUtils.getDownloadUrl(appSettings);
        status = DownloadState.IDLE;
        cancelFlag = new AtomicBoolean(false);
        downloaded = 0;
        total = -1;
        showDialog(activity);
    }

    /**
     * If the dialog is already showing in the same activity, nothing happens. If it is showing in
     * a different activity, the old one is marked replaced and closed. When show throws, current
     * is not pointed at the new instance.
     */
    private static void showDialog(Activity activity) {
        if (!canShow(activity)) return;

        if (current != null && current.dialog.isShowing()) {
            if (current.activityRef.get() == activity) return;
            current.replaced = true;
            current.dismissDialog();
        }

        UpdateDialog ui = new UpdateDialog(activity);
        try {
            ui.dialog.show();
        } catch (Exception e) {
            return;
        }
        current = ui;
        // A fresh instance starts with empty views, so the shared status and progress are
        // re-rendered onto it.
        ui.applyState(status);
        if (status == DownloadState.DOWNLOADING) {
            ui.updateProgressText(downloaded, total);
        }
    }

    /**
     * onSkipAction is copied before resetState clears it. The action runs only after the dialog is
     * dismissed and any download has been flagged to stop.
     */
    private void cancel() {
        if (mandatory || dismissedOnce) return;
        dismissedOnce = true;
        finished = true;
        cancelFlag.set(true);
        Runnable action = onSkipAction;
        resetState();
        dismissDialog();
        if (action != null) {
            action.run();
        }
    }

    /**
     * A dismissal without a cancel posts a re-show while the activity still has focus. Posting
     * defers the re-show until the dismissal completes, and showIfPending rechecks the state. A
     * finished session instead stops the download and clears the downloader's permission flag.
     */
    private void onDialogDismissed() {
        if (current == this) {
            current = null;
        }
        if (replaced) return;

        if (!finished) {
            Activity activity = activityRef.get();
            if (active && activity != null && !activity.isFinishing() && activity.hasWindowFocus()) {
                mainHandler.post(() -> showIfPending(activity));
            }
            return;
        }

        cancelFlag.set(true);
        resetState();
        Activity activity = activityRef.get();
        if (activity != null) {
            ApkDownloader.getInstance(activity).resetPermissionFlag();
        }
    }

    /**
     * Returns early if a session ended or another dialog was shown before the posted task ran.
     */
    private static void showIfPending(Activity activity) {
        if (!active || finished || current != null) return;
        showDialog(activity);
    }

    private Activity getActivity() {
        Activity activity = activityRef.get();
        return activity != null && !activity.isFinishing() && !activity.isDestroyed() ? activity : null;
    }

    private boolean isDialogShowing() {
        return dialog.isShowing() && getActivity() != null;
    }

    /**
     * An empty URL shows a toast. A mandatory dialog stays open so the user is not released from
     * it.
     */
    private void startDownload(Activity activity) {
        if (TextUtils.isEmpty(url)) {
            UiUtils.showToast(activity, activity.getString(R.string.update_url_missing));
            if (!mandatory) cancel();
            return;
        }

        // The previous token is set before a new one is created, so callbacks still queued from an
        // earlier task are ignored.
        cancelFlag.set(true);
        AtomicBoolean token = cancelFlag = new AtomicBoolean(false);
        downloaded = 0;
        total = -1;
        applyState(DownloadState.DOWNLOADING);
        progressBar.setIndeterminate(true);
        progressText.setText("");
        progressPercent.setText("");

        ApkDownloader downloader = ApkDownloader.getInstance(activity);
        downloadExecutor.execute(() -> downloadInBackground(downloader, token));
    }

    /**
     * Runs on the executor thread and reads the static url when the task starts. Both outcomes are
     * posted, and the token is checked on the main thread.
     */
    private static void downloadInBackground(ApkDownloader downloader, AtomicBoolean token) {
        try {
            downloader.downloadApk(url, (downloadedBytes, totalBytes) ->
                    postProgress(token, downloadedBytes, totalBytes), token);
            mainHandler.post(() -> onDownloadSuccess(token));
        } catch (Exception e) {
            mainHandler.post(() -> onDownloadFailure(token));
        }
    }

    private static void postProgress(AtomicBoolean token, long downloadedBytes, long totalBytes) {
        mainHandler.post(() -> publishProgress(token, downloadedBytes, totalBytes));
    }

    /**
     * Progress is stored statically so a recreated dialog can restore it in showDialog.
     */
    private static void publishProgress(AtomicBoolean token, long downloadedBytes, long totalBytes) {
        if (token.get()) return;

        downloaded = downloadedBytes;
        total = totalBytes;
        if (current != null) {
            current.updateProgressText(downloadedBytes, totalBytes);
        }
    }

    /**
     * If no dialog is showing, only the status becomes READY. The next showDialog then offers the
     * install button.
     */
    private static void onDownloadSuccess(AtomicBoolean token) {
        if (token.get()) return;

        status = DownloadState.READY;
        if (current != null && current.isDialogShowing()) {
            current.applyState(DownloadState.READY);
            current.installUpdate(current.getActivity());
        }
    }

    /**
     * A failure from a stopped download returns the dialog to IDLE only if its token is still the
     * current one and the status still shows downloading. A newer download is left alone.
     */
    private static void onDownloadFailure(AtomicBoolean token) {
        if (token.get()) {
            if (cancelFlag == token && status == DownloadState.DOWNLOADING &&
                    current != null && current.isDialogShowing()) {
                current.applyState(DownloadState.IDLE);
            }
            return;
        }

        status = DownloadState.FAILED;
        if (current != null && current.isDialogShowing()) {
            current.applyState(DownloadState.FAILED);
        }
    }

    /**
     * There are three outcomes. A missing file shows the failure state; missing permission shows
     * the settings prompt and still tries to install; otherwise the install starts at once.
     */
    private void installUpdate(@Nullable Activity activity) {
        if (activity == null) return;

        ApkDownloader downloader = ApkDownloader.getInstance(activity);
        if (!downloader.isApkReady()) {
            applyState(DownloadState.FAILED);
            return;
        }

        if (!downloader.canInstallPackages()) {
            applyState(DownloadState.AWAITING_PERMISSION);
            downloader.tryInstall(activity);
            return;
        }

        applyState(DownloadState.READY);
        downloader.tryInstall(activity);
    }

    /**
     * Acts only while waiting for permission. If the APK is not ready, the state is left
     * unchanged.
     */
    private void refreshState(@Nullable Activity activity) {
        if (activity == null) return;

        ApkDownloader downloader = ApkDownloader.getInstance(activity);
        if (status != DownloadState.AWAITING_PERMISSION && !downloader.isAwaitingInstallPermission()) {
            return;
        }

        if (downloader.canInstallPackages() && downloader.isApkReady()) {
            applyState(DownloadState.READY);
            downloader.tryInstall(activity);
        } else if (!downloader.canInstallPackages() && downloader.isApkReady()) {
            applyState(DownloadState.AWAITING_PERMISSION);
        }
    }

    /**
     * While downloading, this button stops the download but keeps the session open. In any other
     * state it skips the update.
     */
    private void onSecondaryAction() {
        if (status == DownloadState.DOWNLOADING) {
            cancelFlag.set(true);
            applyState(DownloadState.IDLE);
            return;
        }
        cancel();
    }

    private void onPrimaryAction() {
        Activity activity = getActivity();
        if (activity == null) return;

        // DOWNLOADING has no action here; applyState hides the primary button in that state
        // anyway.
        switch (status) {
            case IDLE:
            case FAILED:
                startDownload(activity);
                break;
            case READY:
                installUpdate(activity);
                break;
            case AWAITING_PERMISSION:
                openInstallSettings(activity);
                break;
            default:
                break;
        }
    }

    /**
     * A toast appears only when the downloader reports that it could not open the settings screen.
     */
    private void openInstallSettings(Activity activity) {
        if (!ApkDownloader.getInstance(activity).requestInstallPermission(activity)) {
            UiUtils.showToast(activity, activity.getString(R.string.update_open_settings_failed));
        }
    }

    /**
     * Every visual change also writes the shared status, so the screen and the state machine never
     * drift apart.
     */
    private void applyState(DownloadState state) {
        status = state;
        boolean downloading = state == DownloadState.DOWNLOADING;

        progressBlock.setVisibility(downloading ? View.VISIBLE : View.GONE);

        if (state == DownloadState.FAILED) {
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(R.string.download_failed);
            statusText.setTextColor(ContextCompat.getColor(dialog.getContext(), R.color.danger));
        } else if (state == DownloadState.AWAITING_PERMISSION) {
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(R.string.update_install_permission_message);
            statusText.setTextColor(ContextCompat.getColor(dialog.getContext(), R.color.text_secondary));
        } else if (state == DownloadState.READY) {
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(R.string.update_ready);
            statusText.setTextColor(ContextCompat.getColor(dialog.getContext(), R.color.text_secondary));
        } else if (downloading) {
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(R.string.update_downloading);
            statusText.setTextColor(ContextCompat.getColor(dialog.getContext(), R.color.text_secondary));
        } else {
            statusText.setVisibility(View.GONE);
        }

        primaryButton.setVisibility(downloading ? View.GONE : View.VISIBLE);
        if (state == DownloadState.IDLE) {
            primaryButton.setText(R.string.update_now);
        } else if (state == DownloadState.FAILED) {
            primaryButton.setText(R.string.update_retry);
        } else if (state == DownloadState.READY) {
            primaryButton.setText(R.string.update_install);
        } else if (state == DownloadState.AWAITING_PERMISSION) {
            primaryButton.setText(R.string.update_go_settings);
        }

        // A mandatory update never shows the secondary button, which matches the blocked cancel
        // and back paths.
        if (mandatory) {
            secondaryButton.setVisibility(View.GONE);
        } else if (downloading) {
            secondaryButton.setVisibility(View.VISIBLE);
            secondaryButton.setText(R.string.update_cancel);
        } else {
            secondaryButton.setVisibility(View.VISIBLE);
            secondaryButton.setText(R.string.update_later);
        }
    }

    /**
     * With a known total, the percent is capped at 100; for example, 3,000,000 of 12,000,000 bytes
     * gives 300,000,000 / 12,000,000 = 25. With a total of zero or less, the bar turns
     * indeterminate and only the downloaded size is shown.
     */
    private void updateProgressText(long downloadedBytes, long totalBytes) {
        if (!isDialogShowing() || status != DownloadState.DOWNLOADING) return;

        Context context = getActivity();
        if (context == null) return;

        if (totalBytes > 0) {
            progressBar.setIndeterminate(false);
            int percent = (int) Math.min(100, downloadedBytes * 100 / totalBytes);
            progressBar.setProgress(percent);
            progressPercent.setText(context.getString(R.string.update_progress_percent, percent));
            progressText.setText(context.getString(R.string.update_progress_size,
                    UiUtils.formatSize(downloadedBytes),
                    UiUtils.formatSize(totalBytes)));
        } else {
            progressBar.setIndeterminate(true);
            progressPercent.setText("");
            progressText.setText(UiUtils.formatSize(downloadedBytes));
        }
    }

    /**
     * The click listeners are bound to this instance, so each click acts on the dialog that
     * received it.
     */
    private void bindViews() {
        versionsText = dialog.findViewById(R.id.update_versions);
        changelogLabel = dialog.findViewById(R.id.update_changelog_label);
        changelogText = dialog.findViewById(R.id.update_changelog);
        progressBlock = dialog.findViewById(R.id.update_progress_block);
        progressBar = dialog.findViewById(R.id.update_progress);
        progressText = dialog.findViewById(R.id.update_progress_text);
        progressPercent = dialog.findViewById(R.id.update_progress_percent);
        statusText = dialog.findViewById(R.id.update_status);
        secondaryButton = dialog.findViewById(R.id.update_btn_secondary);
        primaryButton = dialog.findViewById(R.id.update_btn_primary);

        changelogText.setMovementMethod(ScrollingMovementMethod.getInstance());
        secondaryButton.setOnClickListener(this::onSecondaryClicked);
        primaryButton.setOnClickListener(this::onPrimaryClicked);
    }

    private void onSecondaryClicked(View view) {
        onSecondaryAction();
    }

    private void onPrimaryClicked(View view) {
        onPrimaryAction();
    }

    /**
     * A missing or empty changelog hides both the label and the text. Otherwise the text is capped
     * at 160dp tall and scrolls inside that height.
     */
    private void bindChangelog(Activity activity) {
        String changelog = info != null ? info.changelog : "";
        if (TextUtils.isEmpty(changelog)) {
            changelogLabel.setVisibility(View.GONE);
            changelogText.setVisibility(View.GONE);
            return;
        }

        changelogLabel.setVisibility(View.VISIBLE);
        changelogText.setVisibility(View.VISIBLE);
        changelogText.setText(changelog);
        changelogText.setMaxHeight(UiUtils.dp(activity, 160f));
    }

    /**
     * An activity that is not a LifecycleOwner counts as showable as long as it is neither
     * finishing nor destroyed.
     */
    private static boolean canShow(@Nullable Activity activity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return false;

        if (activity instanceof LifecycleOwner) {
            return ((LifecycleOwner) activity).getLifecycle()
                    .getCurrentState()
                    .isAtLeast(Lifecycle.State.RESUMED);
        }
        return true;
    }

    /**
     * The download status and progress are left in place here; beginSession resets them when the
     * next session starts.
     */
    private static void resetState() {
        active = false;
        finished = true;
        onSkipAction = null;
        info = null;
        url = null;
    }

    /**
     * Exceptions from dismiss are ignored so that cancel and showDialog continue past this call.
     */
    private void dismissDialog() {
        try {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception ignored) {
        }
    }
}
