/*
 * Runs the ad module against a local HTTP server started inside the test. The splash and banner
 * slots both serve the same ad, and the server also answers its icon, APK and tracker paths. Every
 * request path is recorded in order, so tests can check which trackers were hit and when. The
 * tests cover the five-second splash ad with a bottom banner, and a tapped ad going through
 * download, install notification, package install and the note activity. They also cover separate
 * install notes per package and a download that gets a 404.
 */
package com.tallarex.ssknife.ad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;
import com.tallarex.ssknife.Host;
import com.tallarex.ssknife.SplashActivity2;
import com.tallarex.ssknife.ad.loader.BannerAd;
import com.tallarex.ssknife.ad.service.DownloadService;
import com.tallarex.ssknife.ad.storage.AdDomain;
import com.tallarex.ssknife.ad.storage.StoragePaths;
import com.tallarex.ssknife.ad.util.AppInfoUtil;
import com.tallarex.ssknife.ad.view.NoteActivity;
import com.tallarex.ssknife.torch.MyApplicatioin;
import com.tallarex.ssknife.torch.R;
import com.tallarex.ssknife.torch.TorchActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** The ad module against a local ad server: splash ad, banner ad, the ad app's download and install note. */
@RunWith(RobolectricTestRunner.class)
public class AdTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
    /**
     * Maps request paths to response bodies; setUp fills it, and tests may add more.
     */
    private final Map<String, byte[]> files = new HashMap<>();
    /**
     * A thread-safe list, because the server's handler threads append to it while the test thread
     * reads it.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * The download body; the saved file must match it byte for byte.
     */
    private final byte[] apk = new byte[20000];
    private HttpServer server;
    private String url;

    @Before
    public void setUp() throws Exception {
        Host.device();
        // Downloads go to the emulated external storage under torch/, which the file-provider URI
        // assertion expects.
        StoragePaths.externalPath = Environment.getExternalStorageDirectory() + "/torch/";
        // The loopback address with port 0 gives a free local port; a backlog of 0 uses the system
        // default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            // Known paths return their bytes, /track/ paths return an empty 200, and anything else
            // is a 404, which HttpURLConnection reports as FileNotFoundException.
            byte[] body = files.containsKey(path) ? files.get(path) : path.startsWith("/track/") ? new byte[0] : null;
            // A length of -1 means no response body, which is used for both the 404 and the empty
            // tracker replies.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null || body.length == 0 ? -1 : body.length);
            if (body != null && body.length > 0) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        // The trailing slash matches how BannerAd and ad() append paths.
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        BannerAd.server = url;
        // Both slots serve the same ad, which downloads /app.apk.
        String ad = ad("/app.apk").toString();
        files.put("/splash/torch_ut1.json", ad.getBytes("UTF-8"));
        files.put("/banner/torch_ut2.json", ad.getBytes("UTF-8"));
        // The icon is a real PNG from the project resources, so BitmapFactory can decode it.
        files.put("/icon.png", Files.readAllBytes(new File("src/main/res/drawable/note_def.png").toPath()));
        files.put("/app.apk", apk);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Builds an ad whose URLs all point at the local server; download is a path with a leading
     * slash, so /app.apk becomes <url>app.apk.
     */
    private JSONObject ad(String download) throws Exception {
        return new JSONObject().put("appName", "好游戏").put("packageName", "com.example.game")
                .put("downloadUrl", url + download.substring(1)).put("iconUrl", url + "icon.png")
                .put("downloadStartUrls", new org.json.JSONArray().put(url + "track/download_start"))
                .put("downloadEndUrls", new org.json.JSONArray().put(url + "track/download_end"))
                .put("installStartUrls", new org.json.JSONArray().put(url + "track/install_start"))
                .put("installEndUrls", new org.json.JSONArray().put(url + "track/install_end"));
    }

    private SplashActivity2 splashWithAds() throws Exception {
        SplashActivity2 activity = Host.splashAgreed();
        ViewGroup splash = activity.findViewById(R.id.cl_splash);
        FrameLayout content = activity.findViewById(android.R.id.content);
        // Done when the last child of both the splash layout and the content frame is an
        // ImageView, meaning both ads are on screen.
        Host.waitFor(() -> splash.getChildAt(splash.getChildCount() - 1) instanceof ImageView
                && content.getChildAt(content.getChildCount() - 1) instanceof ImageView);
        return activity;
    }

    private Notification notification(int id) {
        return shadowOf(notificationManager).getNotification(id);
    }

    private String title(int id) {
        // Null while no notification with this id has been posted, so waitFor can keep polling.
        return notification(id) == null ? null : shadowOf(notification(id)).getContentTitle().toString();
    }

    @Test
    public void splashAdShowsForFiveSecondsThenTheTorchScreenAndTheBannerSitsAtTheBottom() throws Exception {
        SplashActivity2 activity = splashWithAds();
        FrameLayout content = activity.findViewById(android.R.id.content);
        ImageView banner = (ImageView) content.getChildAt(content.getChildCount() - 1);
        assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
        assertTrue(requests.containsAll(List.of("/splash/torch_ut1.json", "/banner/torch_ut2.json", "/icon.png")));

        // After four seconds the splash is still up; the fifth second brings status 12 and the
        // move to the torch screen.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(activity.isFinishing());
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(TorchActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tappedAdDownloadsTheAppAndNotesItsInstall() throws Exception {
        SplashActivity2 activity = splashWithAds();
        ViewGroup splash = activity.findViewById(R.id.cl_splash);
        // Cleared so that the next started service is the one from the tap, not the update
        // service.
        shadowOf(app).clearStartedServices();
        splash.getChildAt(splash.getChildCount() - 1).performClick();
        assertTrue(MyApplicatioin.getAppState().isAdClicked());
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("torch_ut1", start.getStringExtra("key"));
        // Read before the service starts, because the download task takes this counter value as
        // its notification id.
        int id = DownloadService.notificationId;
        // The service is created and started by hand, because Robolectric only records
        // startService calls without running them.
        Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
        // The completion title is 下载完成 followed by the app name.
        Host.waitFor(() -> "下载完成:好游戏".equals(title(id)));
        assertArrayEquals(apk, Files.readAllBytes(new File(StoragePaths.externalPath + "com.example.game.apk").toPath()));
        Intent install = shadowOf(notification(id).contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The install intent must use the file provider's content URI for the file under
        // external/torch/.
        assertEquals("content://ut.torch.application.fileprovider/external/torch/com.example.game.apk", install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        Host.waitFor(() -> requests.contains("/track/install_start"));
        // From the first tracker on, requests must come in exactly this order: start tracker, APK,
        // end tracker, install-start tracker.
        assertEquals(List.of("/track/download_start", "/app.apk", "/track/download_end", "/track/install_start"),
                requests.subList(requests.indexOf("/track/download_start"), requests.size()));

        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.game";
        shadowOf(app.getPackageManager()).installPackage(game);
        ComponentName gameActivity = new ComponentName("com.example.game", "com.example.game.Main");
        // Gives the installed package a launcher activity, so NoteActivity can find a launch
        // intent for it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(gameActivity);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(gameActivity, launcher);
        // The package-added broadcast that DownloadTask waits for; its package: URI names the
        // downloaded app.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));

        // The install-end tracker and the install note follow on a worker thread, hence the wait.
        Host.waitFor(() -> "安装完成:好游戏".equals(title(id)));
        assertTrue(requests.contains("/track/install_end"));
        Intent note = shadowOf(notification(id).contentIntent).getSavedIntent();
        assertEquals(NoteActivity.class.getName(), note.getComponent().getClassName());
        NoteActivity noteActivity = Robolectric.buildActivity(NoteActivity.class, note).setup().get();
        // NoteActivity must start the game's main activity and then finish.
        assertEquals(gameActivity, shadowOf(app).getNextStartedActivity().getComponent());
        assertTrue(noteActivity.isFinishing());
    }

    @Test
    public void eachInstallNoteOpensItsOwnApp() throws Exception {
        // Run first so that a DownloadService has been created before the broadcasts below.
        failedDownloadNotifiesTheError(); // the service as a finished download leaves it
        String[] packages = {"com.example.one", "com.example.two"};
        for (int i = 0; i < packages.length; i++) {
            // Note ids 2000 and 2001 are stored per package, the same way DownloadTask stores its
            // counter value.
            AppInfoUtil.setAppData(app, "apps_note", packages[i], String.valueOf(2000 + i));
            app.sendBroadcast(new Intent("com.ut.activate.intent.note").putExtra("pkg", packages[i]));
            // Idling delivers each broadcast before the next package is set up.
            shadowOf(app.getMainLooper()).idle();
        }
        for (int i = 0; i < packages.length; i++) {
            // Each notification's intent must carry its own package, not the one sent last.
            assertEquals(packages[i], shadowOf(notification(2000 + i).contentIntent).getSavedIntent().getStringExtra("pkg"));
        }
    }

    @Test
    public void failedDownloadNotifiesTheError() throws Exception {
        Intent start = new Intent(app, DownloadService.class);
        start.putExtra("key", "torch_ut2");
        // /missing.apk is not among the served files, so the download gets a 404.
        start.putExtra("ad_domain", new AdDomain(ad("/missing.apk")));
        int id = DownloadService.notificationId;
        Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
        // The error title is 下载出错 followed by the app name.
        Host.waitFor(() -> "下载出错:好游戏".equals(title(id)));
    }
}
