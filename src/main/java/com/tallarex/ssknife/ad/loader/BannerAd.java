/*
 * Fetches one ad description as JSON from the ad server on a background thread, then downloads its
 * icon, and hands both to the main thread. There the icon becomes a clickable ImageView, and a
 * click starts DownloadService with the slot id and the ad. Subclasses change placement and
 * outcomes through onShow, onFailed and onAdClicked. The destroyed flag lets a subclass drop a
 * result that arrives after its screen is gone. Status codes passed on are 10 for an ad with its
 * icon, 1 when a requested file is missing, and 0 for any other failure.
 */
package com.tallarex.ssknife.ad.loader;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tallarex.ssknife.ad.service.DownloadService;
import com.tallarex.ssknife.ad.storage.AdDomain;

import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.net.URL;
import java.util.Scanner;

public class BannerAd {
    /* 广告服务器地址：一条广告在 <server>/<type>/<slot>.json */
    public static String server = "http://localhost:8000/";

    protected Activity activity;
    protected String type;
    protected String slotId;
    /**
     * Read only on the main thread inside post; subclasses set it so that late results are
     * ignored.
     */
    protected boolean destroyed;

    public BannerAd(Activity activity, String type, String slotId) {
        this.activity = activity;
        this.type = type;
        this.slotId = slotId;
    }

    /* 后台请求广告和图标，在主线程显示 */
    public void load() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Scanner scanner = new Scanner(new URL(server + type + "/" + slotId + ".json").openStream(), "UTF-8");
                    AdDomain ad = new AdDomain(new JSONObject(scanner.useDelimiter("\\A").next()));
                    scanner.close();
                    // The icon is fetched on the same worker thread, so an ad is only posted
                    // together with its bitmap; a failed icon fetch drops the whole ad.
                    post(10, ad, BitmapFactory.decodeStream(new URL(ad.getIconUrl()).openStream()));
                } catch (FileNotFoundException e) {
                    post(1, null, null);
                } catch (Exception e) {
                    // An unreachable server, malformed JSON or a missing required field all end
                    // here as status 0.
                    post(0, null, null);
                }
            }
        }).start();
    }

    private void post(final int status, final AdDomain ad, final Bitmap icon) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Once destroyed, no view is added and no callback runs, so a closed screen never
                // receives a late ad or status.
                if (destroyed) {
                    return;
                }
                // A null ad marks a failure, with status 0 or 1.
                if (ad == null) {
                    onFailed(status);
                    return;
                }
                ImageView view = new ImageView(activity);
                view.setImageBitmap(icon);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onAdClicked();
                        Intent intent = new Intent(activity, DownloadService.class);
                        intent.putExtra("key", slotId);
                        // AdDomain is Serializable, which lets it travel as an intent extra.
                        intent.putExtra("ad_domain", ad);
                        activity.startService(intent);
                    }
                });
                onShow(view);
            }
        });
    }

    protected void onShow(ImageView view) {
        FrameLayout content = activity.findViewById(android.R.id.content);
        // Adds the banner across the bottom of the activity's root content frame, on top of the
        // views already there.
        content.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    protected void onFailed(int status) {
        Log.w("BannerAd", type + "/" + slotId + " status:" + status);
    }

    /**
     * Does nothing by default; it runs before the download service is started.
     */
    protected void onAdClicked() {
    }
}
