/*
 * Drives the update dialog from UpdateDialogs inside a SettingsActivity built by Robolectric,
 * against a stub site process that serves a seeded 200 KB apk file. Each test resets the
 * process-wide update statics with SiteStub.newProcess and writes the apk before the activity
 * exists. It then calls show, which keeps the dialog in a field, so every helper that reads or
 * clicks a view needs show to have run first. Downloads finish on other threads, so assertions
 * poll with SiteStub.await or run the main looper by hand before reading labels.
 */
package app.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.biteshequ.app.R;
import com.lanvozo.app.SettingsActivity;
import com.lanvozo.app.SiteStub;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import app.settings.AppConfigResult;

@RunWith(RobolectricTestRunner.class)
public class UpdateDialogTest {
    /**
     * Started once before all tests and stopped after them, so files in its folder stay between
     * tests unless rewritten or deleted.
     */
    private static SiteStub site;
    /**
     * 200 * 1024 = 204800 bytes, which the progress label must render as "200.0 KB".
     */
    private final byte[] apk = new byte[200 * 1024];
    private ActivityController<SettingsActivity> controller;
    private Activity activity;
    private Dialog dialog;

    @BeforeClass
    public static void startSite() throws Exception {
        site = new SiteStub().start();
    }

    @AfterClass
    public static void stopSite() throws Exception {
        site.stop();
    }

    @Before
    public void setUp() throws Exception {
        // Runs before the activity is built, so no dialog session, downloader or FileProvider path
        // cache carries over from an earlier test.
        SiteStub.newProcess();
        // Seed 1 refills the same bytes each time, and assertInstallerStarted compares the
        // downloaded file against this array byte for byte.
        new Random(1).nextBytes(apk);
        site.write("app.apk", apk);
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Offers version 1.1.0 with a download URL at the stub's app.apk; getLatestDialog finds it
     * because it is the last dialog shown.
     */
    private void show() {
        AppConfigResult result = new AppConfigResult();
        result.latestVersion = "1.1.0";
        result.changelog = "修复若干问题";
        result.downloadUrl = site.url("app.apk");
        UpdateDialogs.showUpdateDialog(activity, result, null);
        dialog = ShadowDialog.getLatestDialog();
    }

    private String text(int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        dialog.findViewById(id).performClick();
    }

    /**
     * Sets what the shadow package manager answers for canRequestPackageInstalls, which decides
     * whether a finished download goes to the installer or to the unknown-sources settings screen
     * first.
     */
    private void allowInstalls(boolean allowed) {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(allowed);
    }

    /**
     * Waits until an activity start is queued, then requires a view intent of the package-archive
     * type through the app's file provider with read permission, and a cached apk/update.apk
     * holding exactly the served bytes.
     */
    private void assertInstallerStarted() throws Exception {
        SiteStub.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.biteshequ.app.fileprovider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(apk, Files.readAllBytes(
                new File(activity.getCacheDir(), "apk/update.apk").toPath()));
    }

    @Test
    public void updateNowDownloadsWithProgressAndStartsInstaller() throws Exception {
        allowInstalls(true);
        show();
        assertTrue(text(R.id.update_versions).contains("1.1.0"));
        assertEquals("修复若干问题", text(R.id.update_changelog));

        click(R.id.update_btn_primary);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.update_progress_block).getVisibility());
        assertEquals("取消下载", text(R.id.update_btn_secondary));
        File done = new File(activity.getCacheDir(), "apk/update.apk");
        // Polls up to 500 times at 20 ms, about ten seconds, for the downloaded file to appear.
        for (int i = 0; i < 500 && !done.exists(); i++) Thread.sleep(20);
        // The download is done, its progress still queued: the first one shows sizes.
        while (text(R.id.update_progress_text).isEmpty() && !shadowOf(Looper.getMainLooper()).isIdle()) {
            // Stepping one task at a time rather than idling stops at the first progress update
            // that fills the text; the loop also ends once the queue is empty.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // 204800 / 1024 gives the 200.0 KB total; the part before the slash is whatever had
        // arrived at that update.
        assertTrue(text(R.id.update_progress_text).endsWith(" / 200.0 KB"));
        assertTrue(text(R.id.update_progress_percent).endsWith("%"));

        assertInstallerStarted();
        assertEquals("下载完成", text(R.id.update_status));
        assertEquals("立即安装", text(R.id.update_btn_primary));
    }

    /**
     * A missing file ends in the failure status and a retry label with no installer start; writing
     * it back and pressing the same button downloads again and reaches the installer.
     */
    @Test
    public void missingFileFailsAndRetryDownloads() throws Exception {
        allowInstalls(true);
        site.delete("app.apk");
        show();
        click(R.id.update_btn_primary);
        SiteStub.await(() -> text(R.id.update_status).equals("下载失败"));
        assertEquals("重新下载", text(R.id.update_btn_primary));
        assertNull(shadowOf(activity).peekNextStartedActivity());

        site.write("app.apk", apk);
        click(R.id.update_btn_primary);
        assertInstallerStarted();
    }

    @Test
    public void cancelDuringDownloadGoesBackToIdle() throws Exception {
        show();
        click(R.id.update_btn_primary);
        click(R.id.update_btn_secondary);
        assertEquals("立即更新", text(R.id.update_btn_primary));
        // The pause gives the cancelled download time to post what it still posts, and idle runs
        // it, so the asserts below show late callbacks neither reopen the progress block nor close
        // the dialog.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, dialog.findViewById(R.id.update_progress_block).getVisibility());
        assertEquals("立即更新", text(R.id.update_btn_primary));
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }

    @Test
    public void withoutInstallPermissionSettingsComeFirstThenInstall() throws Exception {
        allowInstalls(false);
        show();
        click(R.id.update_btn_primary);
        SiteStub.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        // The request code sent with the settings intent is pinned exactly.
        assertEquals(2101, settings.requestCode);
        assertEquals("去设置", text(R.id.update_btn_primary));

        // As a device does: the settings screen covers the activity, which then comes back,
        // first still without the permission, then with it.
        returnFrom(settings);
        // Still the newest start: nothing came after the settings screen.
        assertEquals(settings.intent, shadowOf(activity).getNextStartedActivity());
        assertEquals("去设置", text(R.id.update_btn_primary));
        click(R.id.update_btn_primary);
        settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        // Granting before the second return lets the return itself go on to the installer.
        allowInstalls(true);
        returnFrom(settings);
        assertInstallerStarted();
        assertEquals("下载完成", text(R.id.update_status));
        assertEquals("立即安装", text(R.id.update_btn_primary));
    }

    /**
     * Replays coming back from another screen: pause, stop and restart, the result delivered
     * before resume, then an idle so work posted on resume runs.
     */
    private void returnFrom(ShadowActivity.IntentForResult settings) {
        controller.pause().stop().restart();
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newerVersionRule() {
        assertTrue(UpdateDialogs.hasNewerVersion(activity, "1.0.2"));
        assertTrue(UpdateDialogs.hasNewerVersion(activity, "1.0.10"));
        assertTrue(UpdateDialogs.hasNewerVersion(activity, "1.1"));
        assertTrue(UpdateDialogs.hasNewerVersion(activity, "2"));
        assertFalse(UpdateDialogs.hasNewerVersion(activity, "1.0.1"));
        assertFalse(UpdateDialogs.hasNewerVersion(activity, "1.0.1.0"));
        assertFalse(UpdateDialogs.hasNewerVersion(activity, "1.0.0"));
        assertFalse(UpdateDialogs.hasNewerVersion(activity, "0.9.9"));
        assertFalse(UpdateDialogs.hasNewerVersion(activity, null));
        assertFalse(UpdateDialogs.hasNewerVersion(activity, "v-next"));
    }

    /**
     * A versionName of 1.0.5 on the shadow package info changes both the rule, so 1.0.3 is no
     * longer newer, and the current version shown in the dialog heading.
     */
    @Test
    public void dialogAndRuleTakeTheInstalledVersion() {
        shadowOf(activity.getPackageManager())
                .getInternalMutablePackageInfo(activity.getPackageName()).versionName = "1.0.5";
        assertFalse(UpdateDialogs.hasNewerVersion(activity, "1.0.3"));
        show();
        assertEquals("发现新版本 1.1.0（当前版本 1.0.5）", text(R.id.update_versions));
    }
}
