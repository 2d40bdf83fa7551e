/*
 * Robolectric tests that start UpdateDownloadService with a download URL and a display name, then
 * check the outcome. On success they expect the downloaded file in external storage and an install
 * intent; on failure, an error title in the notification with id 1000000. Downloads go to a local
 * HTTPS server built per test with a freshly generated self-signed key, whose handler serves a
 * full body, a body without declared length, or a cut-short one depending on the request path.
 * Results arrive after startCommand returns, so the tests poll with Host.waitFor and stop the
 * server in finally blocks so a failed assertion doesn't leave it listening.
 */
package com.tallarex.ssknife.torch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.tallarex.ssknife.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Duration;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

@RunWith(RobolectricTestRunner.class)
public class UpdateDownloadServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notificationManager = app.getSystemService(NotificationManager.class);

    /**
     * Builds the service with the two extras it reads, the URL under sWebPage and the display name
     * under sProductDisplayName, and runs create then startCommand; the name reappears inside the
     * error titles checked below.
     */
    private UpdateDownloadService start(String url) {
        Intent intent = new Intent(app, UpdateDownloadService.class);
        intent.putExtra("sWebPage", url);
        intent.putExtra("sProductDisplayName", "手电筒");
        return Robolectric.buildService(UpdateDownloadService.class, intent).create().startCommand(0, 1).get();
    }

    /**
     * The notification's title lives in its custom contentView, so it is read by applying those
     * RemoteViews into a throwaway parent and looking up notificationTitle.
     */
    private String title(Notification notification) {
        FrameLayout parent = new FrameLayout(app);
        TextView title = notification.contentView.apply(app, parent).findViewById(R.id.notificationTitle);
        return title.getText().toString();
    }

    /** An HTTPS server on this machine with a self-signed certificate, made by keytool. */
    private HttpsServer httpsServer(byte[] apk) throws Exception {
        File keys = Files.createTempDirectory("update").resolve("server.p12").toFile();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", "secret", "-alias", "server",
                "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost").inheritIO().start();
        // A non-zero exit code means no keystore was written, so the test stops here instead of
        // failing later on the load.
        assertEquals(0, keytool.waitFor());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new FileInputStream(keys), "secret".toCharArray());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, "secret".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Only key managers are given, so the server presents its certificate; null trust managers
        // and random source leave the JDK defaults.
        ssl.init(keyManagers.getKeyManagers(), null, null);

        // Port 0 lets the system pick a free port, read back later through getAddress().getPort().
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Length 0 in sendResponseHeaders means chunked encoding with no Content-Length, used
            // for /chunked.apk; /short.apk declares the full length but writes only 100 bytes,
            // e.g. 5000 announced and 100 sent; any other path gets the whole array.
            exchange.sendResponseHeaders(200, path.equals("/chunked.apk") ? 0 : apk.length);
            exchange.getResponseBody().write(apk, 0, path.equals("/short.apk") ? 100 : apk.length);
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    public void downloadsOverHttpsNotifiesAndAsksToInstall() throws Exception {
        Host.device();
        byte[] apk = new byte[5000];
        HttpsServer server = httpsServer(apk);
        try {
            start("https://127.0.0.1:" + server.getAddress().getPort() + "/torch.apk");
            // A started activity is taken as the sign the download finished; the file and intent
            // are checked only after the wait.
            Host.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        } finally {
            server.stop(0);
        }
        File file = new File(Environment.getExternalStorageDirectory(), "torch.apk");
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));

        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The data is a FileProvider content URI rather than a file path, which is why the
        // read-permission flag checked below matters to the installer.
        assertEquals("content://ut.torch.application.fileprovider/external/torch.apk", install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // After success no notification with id 1000000 remains.
        assertNull(shadowOf(notificationManager).getNotification(1000000));
    }

    @Test
    public void aServerThatDoesNotAnswerShowsTheError() throws Exception {
        Host.device();
        int port;
        // Binding and then closing a ServerSocket yields a port that is almost surely unused, so
        // the connection is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        start("https://127.0.0.1:" + port + "/torch.apk");
        // The expected title joins tallarex_update, a colon, the display name passed in start, and
        // tallarex_update_Error.
        String error = app.getString(R.string.tallarex_update) + ":手电筒" + app.getString(R.string.tallarex_update_Error);
        // The null check comes first because the notification may not exist yet while the attempt
        // is failing, and title would throw on null.
        Host.waitFor(() -> shadowOf(notificationManager).getNotification(1000000) != null
                && error.equals(title(shadowOf(notificationManager).getNotification(1000000))));
    }

    @Test
    public void aDownloadWithoutLengthOrCutShortShowsTheErrorAndStops() throws Exception {
        Host.device();
        HttpsServer server = httpsServer(new byte[5000]);
        String error = app.getString(R.string.tallarex_update) + ":手电筒" + app.getString(R.string.tallarex_update_Error);
        try {
            // Both paths fail differently, one with no declared length and one with fewer bytes
            // than declared, but each must end in the same error title, each on a fresh service
            // against the same server.
            for (String path : new String[] {"/chunked.apk", "/short.apk"}) {
                UpdateDownloadService service = start("https://127.0.0.1:" + server.getAddress().getPort() + path);
                Host.waitFor(() -> shadowOf(service).isStoppedBySelf());
                // Advancing the main looper by five seconds runs main-thread tasks queued within
                // that time, so the notification is final before its title is read.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
                assertEquals(error, title(shadowOf(notificationManager).getNotification(1000000)));
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void withoutExtrasItStops() {
        // Without the URL and name extras the service must stop itself within startCommand, which
        // is why no waiting precedes the assertion.
        UpdateDownloadService service = Robolectric.buildService(UpdateDownloadService.class,
                new Intent(app, UpdateDownloadService.class)).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
