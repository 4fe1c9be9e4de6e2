/*
 * Covers SettingsActivity's rows against the stub site: cache size and clearing, update checks,
 * the about dialog, logout, and the floating-button screen with its size and opacity limits. One
 * stub process serves the whole class. Each test resets process-wide statics and points site.url
 * back at the stub before building a fresh activity. Helpers read the cache label, press the
 * update row while expecting the checking toast, and match the latest toast.
 */
package com.lanvozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.webkit.CookieManager;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.biteshequ.app.R;
import com.lanvozo.app.widget.ActionButton;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import app.ui.UiUtils;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * Shared across the class; checkUpdateOutcomes stops it to test a failed connection and
     * restarts it.
     */
    private static SiteStub site;
    private SettingsActivity activity;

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
        SiteStub.newProcess();
        // Set again for each test because other test classes clear or change this JVM-wide
        // property.
        System.setProperty("site.url", site.url(""));
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private String cacheLabel() {
        return ((TextView) activity.findViewById(R.id.cache_size_text)).getText().toString();
    }

    private void checkUpdate() {
        // Resetting first makes the toast read next come from this click.
        ShadowToast.reset();
        activity.findViewById(R.id.row_check_update).performClick();
        assertEquals("正在检查更新…", ShadowToast.getTextOfLatestToast());
    }

    private static boolean toastIs(String text) {
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    /**
     * The label is computed at setup, so the activity is rebuilt after writing a 3 * 1024 byte
     * file into the WebView cache: 3072 / 1024 shows as 3.0 KB, and clearing brings it to 0 B and
     * removes the file.
     */
    @Test
    public void clearCacheEmptiesCachesAndShowsNewSize() throws Exception {
        File page = new File(activity.getCacheDir(), "WebView/Default/HTTP Cache/page");
        page.getParentFile().mkdirs();
        Files.write(page.toPath(), new byte[3 * 1024]);
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("清除缓存（3.0 KB）", cacheLabel());

        activity.findViewById(R.id.row_clear_cache).performClick();
        assertEquals("清除缓存（0 B）", cacheLabel());
        assertEquals("缓存已清除", ShadowToast.getTextOfLatestToast());
        assertFalse(page.exists());
    }

    /**
     * A latest version of 1.0.1 gives the up-to-date toast, an empty config file and an
     * unreachable site both give the load failure toast, and 1.0.10 opens the update dialog.
     */
    @Test
    public void checkUpdateOutcomes() throws Exception {
        site.config(0, "", "1.0.1", 0);
        checkUpdate();
        SiteStub.await(() -> toastIs("已是最新版本"));

        site.write("app_config.json", "");
        checkUpdate();
        SiteStub.await(() -> toastIs("加载失败"));

        site.config(0, "", "1.0.10", 0);
        checkUpdate();
        // Waits for a dialog holding update_versions, not just any dialog.
        SiteStub.await(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.update_versions) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // While the dialog is open, back closes the dialog, not the screen.
        activity.findViewById(R.id.settings_back).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        site.stop();
        // The finally block restarts the stub so later tests still reach it.
        try {
            checkUpdate();
            SiteStub.await(() -> toastIs("加载失败"));
        } finally {
            site.start();
        }
    }

    /**
     * The message joins app name, version and the site URL from site.url, one per line.
     */
    @Test
    public void aboutShowsNameVersionAndSite() {
        activity.findViewById(R.id.row_about).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals("社区\n版本：1.0.4\n站点：" + site.url(""), message.getText().toString());
    }

    /**
     * Confirming logout clears the site's cookie and finishes with RESULT_OK and an extra_load_url
     * naming the login page.
     */
    @Test
    public void logoutClearsCookiesAndReturnsLoginPage() {
        CookieManager cookies = CookieManager.getInstance();
        cookies.setCookie(site.url(""), "auth=1");
        activity.findViewById(R.id.row_logout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(cookies.getCookie(site.url("")));
        assertEquals(SettingsActivity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(site.url("plugin.php?id=dzim_login"),
                shadowOf(activity).getResultIntent().getStringExtra("extra_load_url"));
        assertTrue(activity.isFinishing());
    }

    /**
     * The row only starts FloatButtonActivity, so the screen is built here; listeners are called
     * by hand with fromUser true, as a drag would.
     */
    @Test
    public void floatButtonBarsSaveSizeAndOpacity() {
        activity.findViewById(R.id.row_float_button).performClick();
        assertEquals(FloatButtonActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        FloatButtonActivity screen = Robolectric.buildActivity(FloatButtonActivity.class).setup().get();
        TextView sizeValue = screen.findViewById(R.id.float_size_value);
        assertEquals("100%", sizeValue.getText().toString());
        SeekBar size = screen.findViewById(R.id.seek_float_size);
        SeekBar alpha = screen.findViewById(R.id.seek_float_alpha);
        size.setProgress(0);
        shadowOf(size).getOnSeekBarChangeListener().onProgressChanged(size, 0, true);
        alpha.setProgress(40);
        shadowOf(alpha).getOnSeekBarChangeListener().onProgressChanged(alpha, 40, true);

        // Size progress 0 shows 50% and a 26 dp preview; opacity progress 40 gives 60%, so the
        // preview alpha is 0.6.
        assertEquals("50%", sizeValue.getText().toString());
        assertEquals(UiUtils.dp(screen, 26), screen.findViewById(R.id.float_button_preview).getLayoutParams().width);
        assertEquals(0.6f, screen.findViewById(R.id.float_button_preview).getAlpha(), 0.001f);
        assertEquals(50, ActionButton.getSizePercent(screen));
        assertEquals(60, ActionButton.getAlphaPercent(screen));

        // The saved values come back as the bars' positions.
        screen = Robolectric.buildActivity(FloatButtonActivity.class).setup().get();
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.seek_float_size)).getProgress());
        assertEquals(40, ((SeekBar) screen.findViewById(R.id.seek_float_alpha)).getProgress());
    }

    /**
     * Setters clamp: size below 50 is stored as 50, opacity above 100 as 100 and below 20 as 20.
     */
    @Test
    public void percentClampsAndSizeUnits() {
        ActionButton.setSizePercent(activity, 10);
        ActionButton.setAlphaPercent(activity, 150);
        assertEquals(50, ActionButton.getSizePercent(activity));
        assertEquals(100, ActionButton.getAlphaPercent(activity));
        ActionButton.setAlphaPercent(activity, 5);
        assertEquals(20, ActionButton.getAlphaPercent(activity));

        // Values under 1024 stay in bytes; larger ones step by 1024 per unit with one decimal, as
        // in 1536 / 1024 = 1.5 KB.
        assertEquals("1023 B", UiUtils.formatSize(1023));
        assertEquals("1.5 KB", UiUtils.formatSize(1536));
        assertEquals("2.0 MB", UiUtils.formatSize(2L * 1024 * 1024));
        assertEquals("3.0 GB", UiUtils.formatSize(3L * 1024 * 1024 * 1024));
    }
}
