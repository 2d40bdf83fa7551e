/*
 * Checks SplashActivity2's startup flows on a Robolectric device with no ad server. The tests
 * cover the privacy dialog's agree and disagree paths and a denied permission. They also cover the
 * app's own five-second countdown, the one-time shortcut request, the update service start and the
 * two tap targets. setUp points BannerAd at a port that was bound and then closed, so every ad
 * request fails with a connection error (status 0) and the splash falls back to its own screen.
 */
package com.tallarex.ssknife;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutManager;
import android.content.pm.Signature;
import android.view.View;
import android.widget.TextView;

import com.tallarex.ssknife.ad.loader.BannerAd;
import com.tallarex.ssknife.torch.MyApplicatioin;
import com.tallarex.ssknife.torch.R;
import com.tallarex.ssknife.torch.TorchActivity;
import com.tallarex.ssknife.torch.UpdateDownloadService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowShortcutManager;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivity2Test {
    /**
     * The order matters: the agree test compares this array against the permission request, and
     * Host grants the same list.
     */
    static final String[] PERMISSIONS = {"android.permission.READ_PHONE_STATE",
            "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.CAMERA"};
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.device();
        // Binding port 0 takes a free port, and closing it leaves nothing listening there, so ad
        // loads fail quickly.
        try (ServerSocket closed = new ServerSocket(0)) {
            BannerAd.server = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        }
    }

    @Test
    public void agreeAsksForPermissionsOnceAndIsRemembered() {
        SplashActivity2 activity = Robolectric.buildActivity(SplashActivity2.class).setup().get();
        // Tapping agree must close the dialog and request the permissions with request code 1001.
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1001, request.requestCode);
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // A second launch must not show the dialog again, so the count of shown dialogs stays at
        // one.
        Robolectric.buildActivity(SplashActivity2.class).setup();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void disagreeCloses() {
        SplashActivity2 activity = Robolectric.buildActivity(SplashActivity2.class).setup().get();
        // Disagreeing finishes the splash and leaves consent false.
        ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton).performClick();
        assertTrue(activity.isFinishing());
        assertFalse(MyApplicatioin.getAppState().isPrivacyAccepted());
    }

    @Test
    public void deniedPermissionToastsAndClosesASecondLater() throws Exception {
        MyApplicatioin.getAppState().setPrivacyAccepted(true);
        SplashActivity2 activity = Robolectric.buildActivity(SplashActivity2.class).setup().get();
        // Only the third result is denied; a single denial is enough for the toast.
        activity.onRequestPermissionsResult(1001, PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});

        assertEquals(app.getString(R.string.no_permission_info), ShadowToast.getTextOfLatestToast());
        // The splash is not finished at once; waitFor runs the main looper until the delayed
        // finish happens.
        assertFalse(activity.isFinishing());
        Host.waitFor(activity::isFinishing);
    }

    /** Permissions held, no ad server: the own splash, the shortcut once, the update service. */
    private SplashActivity2 ownSplash() throws Exception {
        SplashActivity2 activity = Host.splashAgreed();
        TextView countdown = activity.findViewById(R.id.tv_countdown);
        // Waited for rather than asserted straight away; the countdown must then start at 5, shown
        // as 跳过(5).
        Host.waitFor(() -> countdown.getVisibility() == View.VISIBLE);
        assertEquals("跳过(5)", countdown.getText().toString());
        // The first started service must be the update service.
        assertEquals(UpdateDownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        return activity;
    }

    @Test
    public void countdownEndsOnTheTorchScreenAndTheShortcutIsAskedOnce() throws Exception {
        SplashActivity2 activity = ownSplash();
        // One pinned shortcut after the first launch, and no activity started yet while the
        // countdown runs.
        assertEquals(1, app.getSystemService(ShortcutManager.class).getPinnedShortcuts().size());
        assertNull(shadowOf(app).getNextStartedActivity());

        // Six seconds of main-looper time covers the whole five-second countdown.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTorchScreen(activity);

        // Clears the pinned shortcuts but not the "shortcut" preferences file, so the second
        // splash must not ask again.
        ShadowShortcutManager.reset();
        ownSplash();
        assertTrue(app.getSystemService(ShortcutManager.class).getPinnedShortcuts().isEmpty());
    }

    @Test
    public void tapOnCountdownSkips() throws Exception {
        SplashActivity2 activity = ownSplash();
        activity.findViewById(R.id.tv_countdown).performClick();
        assertTorchScreen(activity);
        // The skip must also be logged under the StatsAgent tag, with a message ending in " skip".
        assertTrue(ShadowLog.getLogsForTag("StatsAgent").stream().anyMatch(log -> log.msg.endsWith(" skip")));
    }

    @Test
    public void tapOnSplashOpensWechatOrAsksToInstallIt() throws Exception {
        SplashActivity2 activity = ownSplash();
        // While the WeChat package is not installed, the tap only shows a toast and the splash
        // stays open.
        activity.findViewById(R.id.cl_splash).performClick();
        assertEquals("请安装微信", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.signatures = new Signature[]{new Signature("00")};
        // Once the package is installed, the same tap leads to the torch screen.
        shadowOf(app.getPackageManager()).installPackage(wechat);
        activity.findViewById(R.id.cl_splash).performClick();
        assertTorchScreen(activity);
    }

    private void assertTorchScreen(SplashActivity2 activity) {
        // Takes the next started activity off the queue, so each call checks a new start.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(TorchActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
