/*
 * Downloads an APK over HTTPS on a worker thread, reports progress in a notification and opens the
 * package installer once the whole file has arrived. onStart reads the address and display name
 * from the start intent's extras, picks the storage root as the target folder and starts
 * DownloadThread. The thread never touches the UI; it sends integer codes to the handler. The
 * handler shows the start notification, refreshes a progress notification every two seconds, and
 * on success or failure stops that refresh and the service. All notifications share one id, so
 * each replaces the last and cancelNotification removes the current one.
 */
package com.tallarex.ssknife.torch;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.tallarex.ssknife.ad.util.UtFileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.HttpsURLConnection;

public class UpdateDownloadService extends Service {

    /**
     * onStart writes these before the thread starts, and afterwards DownloadThread and the handler
     * read them; download() sets fileName from the address.
     */
    private String downloadUrl;
    private String appName;
    /**
     * Ends in a slash or is empty, because it is joined directly to fileName both for writing and
     * for installing.
     */
    private String saveDir = "";
    private String fileName;
    private DownloadThread downloadThread;
    private Context context;
    /**
     * Used both as the channel id and for the builder on Android O and later; both notification
     * methods create a channel under it.
     */
    String channelId = "11111";

    /**
     * The no-argument constructor binds to the looper of the thread that constructs the service,
     * the main thread, so every case here runs there rather than on DownloadThread.
     */
    private Handler handler = new Handler() {
        @SuppressWarnings("deprecation")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // download failed
                case 65541:
                    // Drops the pending progress repeat first, so a refresh two seconds later does
                    // not overwrite the error text shown next.
                    handler.removeMessages(65539);
                    showProgressNotification(context.getString(R.string.tallarex_update) + ":" + appName + context.getString(R.string.tallarex_update_Error));
                    stopSelf();
                    break;
                // download started
                case 65538:
                    showStartNotification();
                    break;
                // progress refresh, repeated every two seconds
                case 65539:
                    showProgressNotification(context.getString(R.string.tallarex_update) + ":" + appName);

                    // Each handled progress message schedules the next one, so the refresh
                    // continues until the finish or failure case removes it.
                    Message hmsg = new Message();
                    hmsg.what = 65539;
                    handler.sendMessageDelayed(hmsg, 2000);
                    break;
                // download finished
                case 65540:
                    if (handler.hasMessages(65539)) {
                        handler.removeMessages(65539);
                    }
                    cancelNotification();
                    // Uses the same saveDir plus fileName path that the download wrote to.
                    installApk(context, new File(saveDir + fileName));
                    stopSelf();
                    break;
            }
        }

    };

    /**
     * Runs one download. cancelled is checked between chunks, and the handler's thread reads the
     * byte counters through getProgress.
     */
    public class DownloadThread extends Thread {
        public boolean cancelled = false;
        private int totalBytes;
        private int downloadedBytes;

        public int getProgress() {
            if (totalBytes <= 0) {
                return 0;
            }
            // Multiplies as a long so large files do not overflow int: 30,000,000 bytes times 100
            // would pass the int limit. For example, 512,000 of 1,024,000 bytes gives 51,200,000 /
            // 1,024,000 = 50.
            return (int) (downloadedBytes * 100L / totalBytes);
        }

        @Override
        public void run() {
            if (!cancelled) {
                // The start notification is requested before the connection opens. An IOException
                // from download() becomes the failure code, while an interrupt only prints its
                // trace.
                handler.sendEmptyMessage(65538);
                try {
                    Thread.sleep(10);
                    download();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(65541);
                }
            }
        }

        public void download() throws IOException {
            // Takes everything after the last slash, so an address ending in /files/app.apk is
            // saved as app.apk.
            fileName = downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1);
            URL url = new URL(downloadUrl);
            DownloadSSLSocketFactory ssf = null;
            try {
                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                try {
                    keyStore.load(null, null);
                } catch (CertificateException e) {
                    e.printStackTrace();
                }
                ssf = new DownloadSSLSocketFactory();
            } catch (KeyManagementException e) {
                e.printStackTrace();
            } catch (UnrecoverableKeyException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (KeyStoreException e) {
                e.printStackTrace();
            }
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            connection.setSSLSocketFactory(ssf);
            // The connect and each read wait at most 3000 ms; a connect failure sends the failure
            // code and returns without throwing.
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            try {
                connection.connect();
            } catch (Exception e) {
                handler.sendEmptyMessage(65541);
                return;
            }
            InputStream in = connection.getInputStream();
            totalBytes = connection.getContentLength();
            // A missing or unknown length, which getContentLength reports as -1, aborts with an
            // IOException, because completion is judged by comparing the byte count against this
            // total.
            if (totalBytes <= 0) {
                throw new IOException(context.getString(R.string.tallarex_update_Err_FileSize));
            }

            if (in == null) {
                throw new IOException(context.getString(R.string.tallarex_update_Err_ReadFile));
            }

            // Truncates any existing file of the same name.
            FileOutputStream out = new FileOutputStream(saveDir + fileName);
            byte[] buffer = new byte[1024];
            downloadedBytes = 0;
            // The first progress message is sent only once the file is open, and it starts the
            // two-second refresh loop.
            handler.sendEmptyMessage(65539);

            do {
                // Reads up to 1024 bytes at a time; -1 marks the end of the stream, and
                // cancellation is noticed only after a chunk has been written.
                int len = in.read(buffer);
                if (len == -1) {
                    break;
                }
                out.write(buffer, 0, len);
                downloadedBytes += len;
            } while (!cancelled);
            try {
                in.close();
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Success needs the byte count to equal the reported length exactly, so a cancelled or
            // short transfer sends the failure code instead.
            if (downloadedBytes == totalBytes) {
                Log.e("111", "下载完成");
                handler.sendEmptyMessage(65540);
            } else {
                handler.sendEmptyMessage(65541);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // context must be set before the thread starts, because the handler and download() use it
        // for strings and notifications.
        context = this;

        saveDir = getStorageDir();

        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            stopSelf();
            return;
        }
        try {
            downloadUrl = bundle.getString("sWebPage");
            appName = bundle.getString("sProductDisplayName");
            // A missing extra makes getString return null and this call throw; the catch below
            // then stops the service, just as for empty strings.
            if (downloadUrl.equalsIgnoreCase("") || appName.equalsIgnoreCase("")) {
                stopSelf();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            stopSelf();
            return;
        }

        // Each start creates a new thread and replaces downloadThread, which
        // showProgressNotification reads for the percentage.
        downloadThread = new DownloadThread();
        downloadThread.start();
        super.onStart(intent, startId);
    }

    @SuppressWarnings("deprecation")
    private void showStartNotification() {
        NotificationManager notificationMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String tickerText = appName + context.getString(R.string.tallarex_update);
        Intent startIntent = new Intent(context, HomePage.class);
        startIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Tapping the notification opens HomePage with SINGLE_TOP, so an existing instance on top
        // is reused rather than stacked.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, startIntent, 0);

        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.tallarex_update_nofitification);
        contentView.setTextViewText(R.id.notificationTitle, context.getString(R.string.tallarex_update) + ":" + appName);
        contentView.setTextViewText(R.id.notificationPercent, "0%");
        contentView.setProgressBar(R.id.notificationProgress, 100, 0, false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            //Notification.VISIBILITY_PUBLIC : 在任何情况(无论锁屏与否)下显示通知，包括通知的所有内容。
            //Notification.VISIBILITY_SECRET : 在不安全的锁屏情况下不显示此通知。
            //Notification.VISIBILITY_PRIVATE : 在不安全的锁屏情况下只显示图标、联系人等基本信息，不显示通知的全部内容。
            int lev = Notification.VISIBILITY_SECRET;
            // Falls back to a fixed channel name when the ticker text is empty; sound, lights,
            // badge and vibration are all switched off for the channel.
            NotificationChannel mChannel = new NotificationChannel(channelId, TextUtils.isEmpty(tickerText) ? "通知" : tickerText, importance);

            mChannel.setLockscreenVisibility(lev);
            mChannel.enableLights(false);
            mChannel.setShowBadge(false);
            mChannel.enableVibration(false);
            notificationMgr.createNotificationChannel(mChannel);


            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                    .setSmallIcon(R.drawable.logo)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.logo))
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(contentIntent)
                    .setCustomContentView(contentView)
                    .setOnlyAlertOnce(true);
            Notification notification = builder.build();
            // The fixed id 1000000 is shared with the progress notification and
            // cancelNotification, so later posts replace this one.
            notificationMgr.notify(1000000, notification);
        } else {
            Notification notification = new Notification(android.R.drawable.stat_sys_download, tickerText, System.currentTimeMillis());
            // Below O the notification is marked ongoing, so it stays until cancelled, and only
            // this first post plays the default sound.
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            notification.contentView = contentView;
            notification.contentIntent = contentIntent;

            notification.defaults |= Notification.DEFAULT_SOUND;

            notificationMgr.notify(1000000, notification);
        }
    }

    @SuppressWarnings("deprecation")
    private void showProgressNotification(String tickerText) {
        NotificationManager notificationMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // ticker only names the channel or serves as the pre-O ticker. The tickerText argument
        // becomes the visible title, which is how the failure case shows its error text.
        String ticker = appName + "升级";
        Intent startIntent = new Intent(context, HomePage.class);
        startIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, startIntent, 0);

        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.tallarex_update_nofitification);
        contentView.setTextViewText(R.id.notificationTitle, tickerText);
        // getProgress is read twice, once for the percent label and once for the bar out of 100;
        // it returns 0 while the total length is still unknown.
        contentView.setTextViewText(R.id.notificationPercent, downloadThread.getProgress() + "%");
        contentView.setProgressBar(R.id.notificationProgress, 100, downloadThread.getProgress(), false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            //Notification.VISIBILITY_PUBLIC : 在任何情况(无论锁屏与否)下显示通知，包括通知的所有内容。
            //Notification.VISIBILITY_SECRET : 在不安全的锁屏情况下不显示此通知。
            //Notification.VISIBILITY_PRIVATE : 在不安全的锁屏情况下只显示图标、联系人等基本信息，不显示通知的全部内容。
            int lev = Notification.VISIBILITY_SECRET;
            NotificationChannel mChannel = new NotificationChannel(channelId, TextUtils.isEmpty(ticker) ? "通知" : ticker, importance);

            mChannel.setLockscreenVisibility(lev);
            mChannel.enableLights(false);
            mChannel.setShowBadge(false);
            mChannel.enableVibration(false);
            notificationMgr.createNotificationChannel(mChannel);


            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                    .setSmallIcon(R.drawable.logo)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.logo))
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(contentIntent)
                    .setCustomContentView(contentView)
                    .setOnlyAlertOnce(true);
            Notification notification = builder.build();
            notificationMgr.notify(1000000, notification);

        } else {
            Notification notification = new Notification(android.R.drawable.stat_sys_download, ticker, System.currentTimeMillis());
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            notification.contentView = contentView;
            notification.contentIntent = contentIntent;

            notificationMgr.notify(1000000, notification);
        }

    }

    private void cancelNotification() {
        NotificationManager notificationMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationMgr.cancel(1000000);
    }

    public static boolean isStorageMounted() {
        String status = Environment.getExternalStorageState();
        // Only the mounted state counts; a read-only card is treated as not mounted.
        if (status.equals(Environment.MEDIA_MOUNTED)) { // 如果上面的字符串匹配成功则说明有内存卡
            return true;
        } else {
            return false;
        }
    }

    public static String getStorageDir() {
        String sDirs = "";
        // Returns the storage root with a trailing slash, or an empty string when no card is
        // mounted.
        if (isStorageMounted()) {
            File storageDirectory = Environment.getExternalStorageDirectory();
            sDirs = storageDirectory.getAbsoluteFile().getAbsolutePath();
            sDirs += "/";
        }
        return sDirs;
    }

    private void installApk(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK is needed because the installer is started from a service context rather than
        // from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        // Above M the file is exposed through UtFileProvider as a content URI with a read grant;
        // older versions pass a plain file URI.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            uri = UtFileProvider.getUriForFile(context, "ut.torch.application.fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }


}
