/*
 * Shows notifications that track download and install progress for the app an ad points to.
 * onStartCommand reads an AdDomain and a Messenger from the intent and passes them, with the
 * handler, to a DownloadTask. The handler reads each message as follows: what picks the step, arg1
 * is the notification id, arg2 is the progress, and the bundle carries the app name and the file
 * path. The start message creates the manager and builder, and the progress, done and error steps
 * reuse them, so the start message must be handled first. A receiver registered in onCreate turns
 * an install broadcast into a 65542 message that posts an "open" notification.
 */
package com.tallarex.ssknife.ad.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.tallarex.ssknife.ad.storage.AdDomain;
import com.tallarex.ssknife.ad.util.AppInfoUtil;
import com.tallarex.ssknife.ad.util.UtFileProvider;
import com.tallarex.ssknife.ad.view.NoteActivity;
import com.tallarex.ssknife.torch.R;

import java.io.File;

public class DownloadService extends Service {
    /**
     * Registered in onCreate and unregistered in onDestroy. The filter also includes connectivity
     * changes, but onReceive acts only on the note action.
     */
    NoteReceiver noteReceiver;

    private class NoteReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ut.activate.intent.note".equals(action)) {
                // The package from the broadcast goes into "name". The 65542 case ignores arg1 and
                // arg2 and works out its own notification id.
                String pkg = intent.getStringExtra("pkg");

                if (handler != null) {
                    Message message = Message.obtain();
                    message.what = 65542;
                    message.arg1 = -1;
                    message.arg2 = 100;
                    Bundle bundle = new Bundle();
                    bundle.putString("name", pkg);
                    message.setData(bundle);
                    handler.sendMessage(message);
                }
            }

        }
    }


    Context context;
    public static int notificationId = 1000;


    NotificationManager notificationManager;
    Notification notification;
    NotificationCompat.Builder notificationBuilder;
    AdDomain adInfo;
    Messenger clientMessenger;
    /**
     * This Handler is bound to the looper of the thread that constructs the service, so all
     * notification updates run on that thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message message) {
            // Every case except 65542 posts under this id at the end, so updates for one download
            // keep replacing the same notification.
            int notifyId = message.arg1;
            String appname = message.getData().getString("name");
            switch (message.what) {
                case 65538:  // 开始下载
                    createDownloadNotification(appname);
                    break;
                case 65539: // 下载进度
                    int progress = message.arg2;

                    // A progress of 0 or less shows the "in progress" text with no percentage. For
                    // example, arg2 = 42 sets the bar to 42 of 100 and the text to 42%.
                    if (progress > 0) {
                        notificationBuilder.setProgress(100, progress, false);
                        notificationBuilder.setContentTitle("下载中:" + appname).setContentText("下载进度:" + progress + "%");
                        notification = notificationBuilder.build();
                    } else {
                        notificationBuilder.setContentTitle("下载中:" + appname)
                                .setContentText("应用下载中...");
                        notification = notificationBuilder.build();
                    }
                    break;
                case 65540:
                    // Queued progress messages are dropped so that none can be handled after this
                    // one and overwrite the finished state.
                    if (handler.hasMessages(65539)) {
                        handler.removeMessages(65539);
                    }

                    String filePath = message.getData().getString("filepath");
                    notificationBuilder.setContentTitle("下载完成:" + appname)
                            .setContentText("点击安装").setProgress(100, 100, false)
                            .setAutoCancel(true);

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Uri uri;
                    // The file is offered through the provider authority
                    // "ut.torch.application.fileprovider" when SDK_INT is above M. At M and below,
                    // a plain file URI is used.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {//添加这一句表示对目标应用临时授权该Uri所代表的文件
                        File file = new File(filePath);
                        uri = UtFileProvider.getUriForFile(context, "ut.torch.application.fileprovider", file);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } else {
                        uri = Uri.fromFile(new File(filePath));
                    }
                    intent.setDataAndType(uri, "application/vnd.android.package-archive");
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
                    notification = notificationBuilder.setContentIntent(pendingIntent).build();
                    break;
                case 65541:

                    notificationBuilder.setContentTitle("下载出错:" + appname)
                            .setContentText("下载出错").setAutoCancel(true);
                    notification = notificationBuilder.build();
                    break;
                case 65542:


                    // Both values are looked up in stored app data by package name. The
                    // "apps_note" value is parsed as an integer and used as both the request code
                    // and the notification id. If the lookup, the parsing or the posting throws,
                    // the method returns and no notification is shown.
                    try {

                        String note = AppInfoUtil.getAppData(context, "apps_name", appname);

                        notificationBuilder.setContentTitle("安装完成:" + note)
                                .setContentText("点击打开").setProgress(100, 0, false)
                                .setAutoCancel(true);
                        Intent intent2 = new Intent(context, NoteActivity.class);
                        intent2.putExtra("pkg", appname);

                        intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        String noteID = AppInfoUtil.getAppData(context, "apps_note", appname);

                        PendingIntent pendingIntent2 = PendingIntent.getActivity(context, Integer.valueOf(noteID), intent2, 0);
                        notification = notificationBuilder.setContentIntent(pendingIntent2).build();
                        notificationManager.notify(Integer.valueOf(noteID), notification);
                    } catch (Exception e) {
                        return;
                    }

                    // Returning here skips the shared notify at the end, which would otherwise
                    // post under arg1.
                    return;
                default:
                    // Unrecognised codes post nothing.
                    return;
            }

            notificationManager.notify(notifyId, notification);
        }
    };

    private void createDownloadNotification(String appname) {

        // The manager and builder are created here and nowhere else, so every later case depends
        // on a start message already handled by this service instance.
        notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist from API 26 on. The builder below uses the same "notification_med"
            // id, so its notifications go to this channel.
            NotificationChannel channel = new NotificationChannel("notification_med", "simple",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        notificationBuilder = new NotificationCompat.Builder(context, "notification_med");
        notificationBuilder.setContentTitle("开始下载:" + appname).setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.note_def))
                .setSmallIcon(R.drawable.note_def)
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setAutoCancel(false)
                .setContentText("下载进度:" + 0 + "%")
                .setProgress(100, 0, false);
        notification = notificationBuilder.build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        this.context = this;

        noteReceiver = new NoteReceiver();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ut.activate.intent.note");
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(noteReceiver, intentFilter);

        Log.w("onCreate", "Start new download Service");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (noteReceiver != null) {
            unregisterReceiver(noteReceiver);
        }


    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.w("onStartCommand", "Start new download Service");


        // A null intent arrives when the system restarts the service. This start is stopped and
        // the service asks not to be restarted.
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        String key = intent.getStringExtra("key");

        if (!TextUtils.isEmpty(key)) {
            // Each new start overwrites clientMessenger and adInfo, so these fields always
            // describe the most recent request. Each DownloadTask keeps the values it was
            // constructed with.
            clientMessenger = (Messenger) intent.getExtras().get("messenger");
            adInfo = (AdDomain) intent.getSerializableExtra("ad_domain");

            // The four URL lists are passed to execute in this order: download start, download
            // end, install start, install end.
            new DownloadTask(this, adInfo.getAppName(), adInfo.getPackageName(), adInfo.getDownloadUrl(), adInfo.getIconUrl(), clientMessenger, handler)
                    .execute(adInfo.getDownloadStartUrls(), adInfo.getDownloadEndUrls(), adInfo.getInstallStartUrls(), adInfo.getInstallEndUrls());

            // The default return lets the system restart the service after it is killed, which is
            // why a null intent is handled above.
            return super.onStartCommand(intent, flags, startId);
        } else {
            Log.w("", "Failto Start new download Service");
            return START_NOT_STICKY;
        }
    }
}
