/*
 * Robolectric tests drive SplashActivity through its start-up path: the consent dialog, a config
 * fetch from a local site stub, and the branch the answer picks. The branches are the main screen,
 * a disabled panel, an update dialog, or an error panel with retry. One SiteStub is shared by the
 * whole class, while each test calls SiteStub.newProcess and sets site.url before launching. Each
 * test writes its config before launch, then waits with SiteStub.await, because the outcome shows
 * up only after the fetch answers.
 */
package com.lanvozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.biteshequ.app.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.settings.AppConfigResult;
import app.settings.UpdateChecker;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * Started once for the class; a test that stops it must start it again, or every later test
     * loses its server.
     */
    private static SiteStub site;
    private ActivityController<SplashActivity> controller;
    private SplashActivity activity;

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
        // Points site.url at the stub's base address before any activity of this test is built.
        System.setProperty("site.url", site.url(""));
    }

    @After
    public void tearDown() {
        // Finishes the lifecycle of the last launched activity only; tests that relaunch destroy
        // the earlier controller themselves first.
        if (controller != null) controller.pause().stop().destroy();
    }

    private void launch() {
        // setup() runs the activity through create, start and resume, so the consent dialog is
        // already showing when it returns.
        controller = Robolectric.buildActivity(SplashActivity.class).setup();
        activity = controller.get();
    }

    private void launchAndAgree() {
        launch();
        // The latest dialog after launch is the consent dialog, and its positive button means
        // agree.
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
    }

    private static void click(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        // Idling the main looper runs work the click posted, so assertions see its effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String startedActivity() {
        Intent next = shadowOf(activity).peekNextStartedActivity();
        // peek leaves the intent queued, so await and later assertions can check it again; null
        // means nothing was started.
        return next == null ? null : next.getComponent().getClassName();
    }

    private boolean errorShown() {
        return activity.findViewById(R.id.splash_error).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void agreeingToConsentLoadsConfigAndOpensMainScreen() throws Exception {
        site.config(0, "", "1.0.1", 0);
        launch();
        assertNull(startedActivity());
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // The config answer arrives later, so the test waits on the condition instead of asserting
        // at once.
        SiteStub.await(() -> startedActivity() != null);

        assertEquals(MainActivity.class.getName(), startedActivity());
        assertTrue(activity.isFinishing());
        AppConfigResult cached = UpdateChecker.getInstance().getCachedConfig(activity);
        assertEquals("#336699", cached.themeColor);
        // The cached "#336699" becomes an ARGB int with full alpha: 0xFF prefixed to 336699.
        assertEquals(0xFF336699, activity.getWindow().getStatusBarColor());

        // Consent is asked once: the next launch fetches at once.
        Dialog consent = ShadowDialog.getLatestDialog();
        controller.pause().stop().destroy();
        launch();
        // The same dialog object as before shows that no new consent dialog appeared on the second
        // launch.
        assertEquals(consent, ShadowDialog.getLatestDialog());
        SiteStub.await(() -> startedActivity() != null);
    }

    @Test
    public void refusingConsentClosesTheApp() {
        launch();
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertNull(startedActivity());
    }

    @Test
    public void statusOneShowsDisabledPanelWithoutRetry() throws Exception {
        site.config(1, "维护中", "1.0.1", 0);
        launchAndAgree();
        SiteStub.await(this::errorShown);
        assertEquals("应用已停用", text(R.id.splash_error_title));
        assertEquals("维护中", text(R.id.splash_error_text));
        // Status 1 is final here, so no retry button is offered.
        assertEquals(View.GONE, activity.findViewById(R.id.splash_retry).getVisibility());
        assertNull(startedActivity());

        // Without a message the title stands in for it.
        controller.pause().stop().destroy();
        site.config(1, "", "1.0.1", 0);
        launch();
        SiteStub.await(this::errorShown);
        // An empty message leaves the title text in the message view too.
        assertEquals("应用已停用", text(R.id.splash_error_text));
    }

    @Test
    public void configWithoutUsableAnswerStillOpensMainScreen() throws Exception {
        site.write("app_config.json", "<html>not json</html>");
        launchAndAgree();
        SiteStub.await(() -> startedActivity() != null);
        assertEquals(MainActivity.class.getName(), startedActivity());
        // A non-JSON answer leaves nothing cached, yet the app still moves on; the relaunch then
        // covers a missing file.
        assertNull(UpdateChecker.getInstance().getCachedConfig(activity));

        controller.pause().stop().destroy();
        site.delete("app_config.json");
        launch();
        SiteStub.await(() -> startedActivity() != null);
        assertEquals(MainActivity.class.getName(), startedActivity());
    }

    @Test
    public void newerVersionShowsUpdateDialogAndLaterOpensMainScreen() throws Exception {
        site.config(0, "", "1.2.0", 0);
        launchAndAgree();
        // The update dialog is recognised by its update_versions view, because the consent dialog
        // lacks one.
        SiteStub.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.update_versions) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.update_versions)).getText().toString().contains("1.2.0"));
        assertNull(startedActivity());

        TextView later = dialog.findViewById(R.id.update_btn_secondary);
        assertEquals("稍后再说", later.getText().toString());
        later.performClick();
        SiteStub.await(() -> startedActivity() != null);
        // Choosing later both closes the dialog and continues to the main screen.
        assertFalse(dialog.isShowing());
        assertEquals(MainActivity.class.getName(), startedActivity());
    }

    @Test
    public void mandatoryUpdateHasNoWayOn() throws Exception {
        site.config(0, "", "2.0", 1);
        launchAndAgree();
        SiteStub.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.update_versions) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.findViewById(R.id.update_btn_secondary).getVisibility());

        // With the fourth config value set to 1, back does not dismiss the dialog or finish the
        // activity.
        activity.onBackPressed();
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());
        assertNull(startedActivity());
    }

    @Test
    public void siteDownShowsErrorPanelAndRetryReachesMainScreen() throws Exception {
        site.config(0, "", "1.0.1", 0);
        // With the server down the fetch fails; the finally block restarts it even when an
        // assertion throws.
        site.stop();
        try {
            launchAndAgree();
            SiteStub.await(this::errorShown);
            assertEquals("加载失败", text(R.id.splash_error_title));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.splash_retry).getVisibility());
        } finally {
            site.start();
        }
        activity.findViewById(R.id.splash_retry).performClick();
        // Retry hides the panel at once, before the new fetch answers.
        assertFalse(errorShown());
        SiteStub.await(() -> startedActivity() != null);
        assertEquals(MainActivity.class.getName(), startedActivity());
    }
}
