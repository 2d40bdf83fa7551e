/*
 * Places the fetched ad full-size in the given splash layout and relays results to the listener,
 * using the codes in the class comment. Loading starts in the constructor. After an ad is shown, a
 * five-second timer reports 12. destroy() must be called when the splash goes away, so that
 * neither the timer nor a late result reaches the listener.
 */
package com.tallarex.ssknife.ad.view;

import android.app.Activity;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tallarex.ssknife.ad.listener.AdStatusListener;
import com.tallarex.ssknife.ad.loader.BannerAd;
import com.tallarex.ssknife.torch.MyApplicatioin;

/* 开屏广告：10 展示，11 点击，12 展示满5秒；0 请求失败，1 没有广告 */
public class SplashAdLoader extends BannerAd {
    private RelativeLayout splashLayout;
    private AdStatusListener listener;
    private Handler handler = new Handler();
    /**
     * Reports 12 with show true; kept in a field so that destroy can cancel this exact runnable.
     */
    private Runnable shownTimer = new Runnable() {
        @Override
        public void run() {
            listener.onAdStatusChanged(12, true);
        }
    };

    public SplashAdLoader(Activity activity, RelativeLayout splashLayout, AdStatusListener listener, String slotId) {
        super(activity, "splash", slotId);
        this.splashLayout = splashLayout;
        this.listener = listener;
        // Loading starts inside the constructor, so the layout and listener must be ready before
        // construction.
        load();
    }

    @Override
    protected void onShow(ImageView view) {
        splashLayout.addView(view, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        listener.onAdStatusChanged(10, true);
        // Runs on the looper of the thread that created this object, five seconds after the ad
        // appears.
        handler.postDelayed(shownTimer, 5000);
    }

    @Override
    protected void onFailed(int status) {
        listener.onAdStatusChanged(status, false);
    }

    @Override
    protected void onAdClicked() {
        // The app-wide flag is set before the listener is notified, so the listener can already
        // read it.
        MyApplicatioin.getAppState().setAdClicked(true);
        listener.onAdStatusChanged(11, true);
    }

    public void destroy() {
        // Blocks any pending UI post from BannerAd.post; the network thread itself keeps running.
        destroyed = true;
        handler.removeCallbacks(shownTimer);
    }
}
