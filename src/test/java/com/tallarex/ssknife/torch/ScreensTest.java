/*
 * Robolectric tests that drive the torch app's screens by clicking their views and checking what
 * the framework shadows record: torch state on the camera manager, started activities and
 * services, pinned shortcuts, background drawable resources, dialog listener calls and toasts.
 * Each test builds its own activity with Robolectric.buildActivity(...).setup(), which runs
 * create, start and resume. The test then reads the intents that activity started from the shared
 * application shadow. nextActivity pops the oldest started intent on each call, so every
 * navigating click is followed by one read to keep later assertions matched to the right click.
 */
package com.tallarex.ssknife.torch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.hardware.camera2.CameraManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.tallarex.ssknife.Host;
import com.tallarex.ssknife.ad.view.ProtocolWebviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowShortcutManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * The Robolectric application for the current test; its shadow holds the queues of started
     * activities and services that the clicks below are checked against.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Pops the oldest activity intent the application started and returns its target class name;
     * when nothing was started the chained call throws, so a missing navigation fails the test
     * instead of passing.
     */
    private String nextActivity() {
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Returns the drawable resource id the view's background was created from, which is how the
     * tests tell the pressed and normal images apart without comparing bitmaps.
     */
    private int background(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void switchTurnsTheTorchOnAndOffAndLeavingTurnsItOff() throws Exception {
        // Host.device() is called before the activity is built, and the torch-mode checks read
        // this camera manager's shadow for camera id "0".
        CameraManager cameraManager = Host.device();
        ActivityController<TorchActivity> controller = Robolectric.buildActivity(TorchActivity.class).setup();
        TorchActivity torch = controller.get();

        // The first click must turn the torch on and show light_s, and the second must turn it off
        // and restore light_n, so the switch toggles on each click rather than only turning on.
        torch.switchButton.performClick();
        assertTrue(shadowOf(cameraManager).getTorchMode("0"));
        assertEquals(R.drawable.light_s, background(torch.switchButton));
        torch.switchButton.performClick();
        assertFalse(shadowOf(cameraManager).getTorchMode("0"));
        assertEquals(R.drawable.light_n, background(torch.switchButton));

        // The torch is left on before pause, stop and destroy so the final assertion proves
        // teardown turns it off; without this click that assertion would pass trivially.
        torch.switchButton.performClick();
        controller.pause().stop().destroy();
        assertFalse(shadowOf(cameraManager).getTorchMode("0"));
    }

    @Test
    public void torchScreenOpensHomeAndAboutAndHomeOpensTheTorch() {
        TorchActivity torch = Robolectric.buildActivity(TorchActivity.class).setup().get();
        // About opens on top of the torch screen, which stays alive, while Home replaces it, so
        // isFinishing is false after the first click and true after the second.
        torch.aboutButton.performClick();
        assertEquals(TallarexAbout.class.getName(), nextActivity());
        assertFalse(torch.isFinishing());
        torch.homeButton.performClick();
        assertEquals(HomePage.class.getName(), nextActivity());
        assertTrue(torch.isFinishing());

        // A separate HomePage is built to check that its hometorch view leads back to
        // TorchActivity, closing the loop between the two screens.
        HomePage home = Robolectric.buildActivity(HomePage.class).setup().get();
        home.findViewById(R.id.hometorch).performClick();
        assertEquals(TorchActivity.class.getName(), nextActivity());
    }

    @Test
    public void aboutShowsTheVersionUpdatesAndGoesBack() {
        TallarexAbout about = Robolectric.buildActivity(TallarexAbout.class).setup().get();
        assertEquals("V1.0", ((TextView) about.findViewById(R.id.appversion)).getText().toString());

        ShortcutManager shortcutManager = app.getSystemService(ShortcutManager.class);
        // Update is clicked twice, with the shortcut shadow reset before each pass, so the second
        // pass shows that a repeated click again pins exactly one shortcut and starts
        // UpdateDownloadService, instead of being ignored once updating has begun.
        for (int i = 0; i < 2; i++) {
            ShadowShortcutManager.reset();
            about.updateButton.performClick();
            assertEquals(1, shortcutManager.getPinnedShortcuts().size());
            assertEquals(UpdateDownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        }
        assertEquals(app.getString(R.string.updating), about.updateButton.getText().toString());

        // abouthome closes the About screen; only finishing is asserted, not any started activity.
        about.findViewById(R.id.abouthome).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void aboutTouchSwapsTheUpdateButtonBackground() {
        TallarexAbout about = Robolectric.buildActivity(TallarexAbout.class).setup().get();
        // The touch listener is called directly with synthetic events because performClick fires
        // only the click listener; ACTION_DOWN must show btn_s and ACTION_UP must restore btn_n.
        shadowOf(about.updateButton).getOnTouchListener().onTouch(about.updateButton,
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(R.drawable.btn_s, background(about.updateButton));
        shadowOf(about.updateButton).getOnTouchListener().onTouch(about.updateButton,
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(R.drawable.btn_n, background(about.updateButton));
    }

    @Test
    public void aboutLinksOpenTheirPagesInAWebView() {
        TallarexAbout about = Robolectric.buildActivity(TallarexAbout.class).setup().get();
        // links and pages are parallel arrays: the i-th view must open the i-th page, e.g.
        // text_privacy at i = 1 expects member-notice.html.
        int[] links = {R.id.text_service, R.id.text_privacy, R.id.text_notice};
        String[] pages = {"user-notice", "member-notice", "connect"};
        for (int i = 0; i < links.length; i++) {
            about.findViewById(links[i]).performClick();
            Intent intent = shadowOf(app).getNextStartedActivity();
            assertEquals(ProtocolWebviewActivity.class.getName(), intent.getComponent().getClassName());
            String url = "http://t.app-site.example/" + pages[i] + ".html";
            assertEquals(url, intent.getStringExtra("url"));

            // The captured intent is fed into a real ProtocolWebviewActivity, so the test also
            // checks that the url extra reaches the WebView, expected as the first child of the
            // activity's content frame.
            ProtocolWebviewActivity page = Robolectric.buildActivity(ProtocolWebviewActivity.class, intent).setup().get();
            View content = page.findViewById(android.R.id.content);
            assertEquals(url, shadowOf((WebView) ((ViewGroup) content).getChildAt(0)).getLastLoadedUrl());
        }
    }

    @Test
    public void messageDialogShowsItsTextsAndCallsItsListeners() {
        // Records the which argument of every dialog click in order, so one list shows both that
        // each button fired and which constant it passed; all three buttons share this listener.
        final List<Integer> clicks = new ArrayList<>();
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                clicks.add(which);
            }
        };
        MessageDialog dialog = new MessageDialog.Builder(app).setTitle("标题").setMessage("内容")
                .setPositiveButton("确定", listener).setNegativeButton("取消", listener)
                .setCloseButton("关闭", listener).create();

        assertEquals("标题", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertEquals("内容", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        assertEquals("确定", ((TextView) dialog.findViewById(R.id.positiveButton)).getText().toString());
        assertEquals("取消", ((TextView) dialog.findViewById(R.id.negativeButton)).getText().toString());
        // The close button must report BUTTON_NEUTRAL, which is the only thing that tells its
        // callback apart from the positive and negative ones.
        dialog.findViewById(R.id.positiveButton).performClick();
        dialog.findViewById(R.id.negativeButton).performClick();
        dialog.findViewById(R.id.closeButton).performClick();
        assertEquals(List.of(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL), clicks);
    }

    @Test
    public void messageDialogHidesAMissingButtonAndShowsAContentView() {
        TextView contentView = new TextView(app);
        // Only a positive button is set, with a null listener, and a custom content view takes the
        // place of the message.
        MessageDialog dialog = new MessageDialog.Builder(app).setContentView(contentView).setPositiveButton("确定", null).create();
        // The unset negative button is hidden with GONE, so it takes no layout space.
        assertEquals(View.GONE, dialog.findViewById(R.id.negativeButton).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.positiveButton).getVisibility());
        // With a content view the message view is absent from the dialog altogether, so
        // findViewById returns null.
        assertNull(dialog.findViewById(R.id.message));
        // The supplied view must be added directly as a child of the content container.
        assertSame(dialog.findViewById(R.id.content), contentView.getParent());
    }

    @Test
    public void toastFromABackgroundThreadShowsAndIsReused() throws Exception {
        // ToastUtil.show is first called off the main thread; join makes sure the call has
        // returned before the test starts waiting.
        Thread thread = new Thread(() -> ToastUtil.show(app, "一", Toast.LENGTH_SHORT));
        thread.start();
        thread.join();
        // The test relies on Host.waitFor to return once the text appears, since the toast may
        // show only after the call returns.
        Host.waitFor(() -> "一".equals(ShadowToast.getTextOfLatestToast()));
        Toast first = ShadowToast.getLatestToast();
        // The second call, from the test thread with another text and length, must reuse the same
        // Toast object, which assertSame checks.
        ToastUtil.show(app, "二", Toast.LENGTH_LONG);
        Host.waitFor(() -> "二".equals(ShadowToast.getTextOfLatestToast()));
        assertSame(first, ShadowToast.getLatestToast());
    }
}
