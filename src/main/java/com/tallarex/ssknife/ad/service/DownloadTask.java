/*
 * Downloads an advertised app's APK in the background and reports progress to a Handler, calling
 * each list of tracking URLs at fixed points. execute must receive four URL lists in this order:
 * download start, download end, install start, install end. The first three are requested during
 * doInBackground, and the fourth only once the system reports that the package was added. Messages
 * use what codes 65538 for start, 65539 for progress, 65540 for done and 65541 for failure, with
 * the notification id as arg1 and the percent as arg2. The app name and note id are stored by
 * package name so that later install steps can find them.
 */
package com.tallarex.ssknife.ad.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.tallarex.ssknife.ad.storage.StoragePaths;
import com.tallarex.ssknife.ad.util.AppInfoUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

/* 下载广告应用，上报下载和安装的监测地址 */
public class DownloadTask extends AsyncTask<List<String>, Integer, String> {
    private Context context;
    private String appName;
    private String packageName;
    private String downloadUrl;
    private Handler handler;
    private int notifyId;
    private List<String> installEndUrls;

    public DownloadTask(Context context, String appName, String packageName, String downloadUrl, String iconUrl, Messenger client, Handler handler) {
        this.context = context;
        this.appName = appName;
        this.packageName = packageName;
        this.downloadUrl = downloadUrl;
        this.handler = handler;
    }

    @Override
    protected String doInBackground(List<String>... urls) {
        // Each task takes the next value of DownloadService's shared static counter, giving its
        // messages their own id.
        notifyId = DownloadService.notificationId++;
        // Stored under the package name in the "apps_name" and "apps_note" preference files, so a
        // later step can map a package back to its app name and note id.
        AppInfoUtil.setAppData(context, "apps_name", packageName, appName);
        AppInfoUtil.setAppData(context, "apps_note", packageName, String.valueOf(notifyId));
        // Kept in a field because the install-end report happens later, in the receiver registered
        // by onPostExecute.
        installEndUrls = urls[3];
        send(65538, 0, null);
        // The start trackers are requested before the download begins, one after another on this
        // worker thread.
        report(urls[0]);

        String filePath = StoragePaths.externalPath + packageName + ".apk";
        try {
            // mkdirs returns false when the directory already exists; the result is ignored, and a
            // real failure shows up as an IOException when the output file is opened.
            new File(StoragePaths.externalPath).mkdirs();
            URLConnection connection = new URL(downloadUrl).openConnection();
            // getContentLength gives -1 when the server sends no length; the percent then stays 0
            // throughout.
            long totalBytes = connection.getContentLength();
            try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(filePath)) {
                byte[] buffer = new byte[4096];
                long downloadedBytes = 0;
                int progress = -1;
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    downloadedBytes += len;
                    // Example: with 20000 total bytes, after 8192 bytes read, 8192*100/20000 = 40.
                    // The multiplication is done in long, so large files do not overflow int.
                    int percent = totalBytes > 0 ? (int) (downloadedBytes * 100 / totalBytes) : 0;
                    // A message is sent only when the whole percent changes, so there are at most
                    // about 101 progress messages instead of one per 4 KB buffer.
                    if (percent != progress) {
                        progress = percent;
                        send(65539, progress, null);
                    }
                }
            }
        } catch (IOException e) {
            // On failure no later tracker is requested, and returning null makes onPostExecute
            // skip the install listener.
            Log.w("DownloadTask", "download failed: " + downloadUrl, e);
            send(65541, 0, null);
            return null;
        }
        // The order is the download-end trackers, then the completion message with the file path,
        // then the install-start trackers.
        report(urls[1]);
        send(65540, 100, filePath);
        report(urls[2]);
        return filePath;
    }

    @Override
    protected void onPostExecute(String filePath) {
        if (filePath == null) {
            return;
        }
        // ACTION_PACKAGE_ADDED arrives with a package: data URI, so the filter needs that scheme
        // or no broadcast would match.
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addDataScheme("package");
        // Registered only after a successful download; it stays registered until the matching
        // package appears.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                // Installs of other packages are ignored; the scheme-specific part of
                // package:com.example.game is com.example.game.
                if (!packageName.equals(intent.getData().getSchemeSpecificPart())) {
                    return;
                }
                // Unregistered first, so a second install broadcast for the same package cannot
                // report twice.
                context.unregisterReceiver(this);
                // onReceive runs on the main thread, where network calls are not allowed, so the
                // reports run on a new thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        report(installEndUrls);
                        // Announces the finished install, keyed by package name, to any receiver
                        // for this action.
                        Intent note = new Intent("com.ut.activate.intent.note");
                        note.putExtra("pkg", packageName);
                        context.sendBroadcast(note);
                    }
                }).start();
            }
        }, filter);
    }

    private void send(int what, int progress, String filePath) {
        // arg1 is this task's notification id and arg2 the percent; obtainMessage takes a Message
        // from the pool and binds it to this handler.
        Message message = handler.obtainMessage(what, notifyId, progress);
        Bundle data = new Bundle();
        data.putString("name", appName);
        // filepath is null in every message except the completion message.
        data.putString("filepath", filePath);
        message.setData(data);
        handler.sendMessage(message);
    }

    private void report(List<String> urls) {
        // Each URL gets a plain request; only the status code is read, which is enough to send the
        // request.
        for (String url : urls) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                Log.i("DownloadTask", url + " " + connection.getResponseCode());
                connection.disconnect();
            } catch (IOException e) {
                // A failed tracker is logged and skipped, so the remaining URLs and the download
                // carry on.
                Log.w("DownloadTask", "report failed: " + url, e);
            }
        }
    }
}
