/*
 * Shows the launch screen. On first run a privacy dialog must be agreed to before the permission
 * check; on later runs the check starts at once. Once every listed permission is granted, loadAds
 * starts the splash ad loader, a banner, a shortcut and the update service. The loader's status
 * callback either opens TorchActivity or falls back to showSplashAd. That fallback runs a
 * countdown that ends in TorchActivity when it expires, when the skip label is tapped, or when a
 * tap launches the mini program. appState is shared application state holding the privacy flag,
 * the mini-program name and the ad-clicked flag that onResume checks.
 */
package com.tallarex.ssknife;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.stats.sdk.StatsAgent;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.thirdparty.core.ResourceManager;
import com.tallarex.ssknife.ad.listener.AdStatusListener;
import com.tallarex.ssknife.ad.loader.BannerAd;
import com.tallarex.ssknife.ad.view.PrivacyDialog;
import com.tallarex.ssknife.ad.view.SplashAdLoader;
import com.tallarex.ssknife.torch.AppInstallChecker;
import com.tallarex.ssknife.torch.MyApplicatioin;
import com.tallarex.ssknife.torch.R;
import com.tallarex.ssknife.torch.ShortcutHelper;
import com.tallarex.ssknife.torch.TorchActivity;
import com.tallarex.ssknife.torch.UpdateDownloadService;

import java.util.ArrayList;
import java.util.List;

public class SplashActivity2 extends Activity {
    private SplashAdLoader adManager;
    private TextView countdownView;
    private CountDownTimer countDownTimer;
    private RelativeLayout splashLayout;
    private AppState appState;
    /**
     * checkPermissions rebuilds this list on each call, so it holds only the permissions still
     * missing at that moment.
     */
    List<String> pendingPermissions = new ArrayList<>();
    String[] requiredPermissions = new String[]{
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
    };

    /**
     * Only onRequestPermissionsResult writes this, so once it is set it stays true for this
     * activity instance.
     */
    boolean permissionDenied = false;

    /**
     * The agree handler runs checkPermissions and then records acceptance in appState, so later
     * launches skip the dialog in onCreate. Disagreeing finishes the activity before anything else
     * has started.
     */
    private void showPrivacyDialog() {
        final PrivacyDialog dialog = new PrivacyDialog(this);
        dialog.setOnAgreeListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkPermissions();
                dialog.dismiss();
                appState.setPrivacyAccepted(true);
            }
        });
        dialog.setOnDisagreeListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        dialog.show();
    }

    /**
     * Runs only after every required permission is granted, reached from either checkPermissions
     * or onRequestPermissionsResult. The loader draws into splashLayout and reports back through
     * the listener below.
     */
    private void loadAds() {
        adManager = new SplashAdLoader(SplashActivity2.this, splashLayout, new AdStatusListener() {
            @Override
            public void onAdStatusChanged(int status, Boolean show) {
                Log.e("1111", "status:" + status);
                // 12 and 14 go straight to the main screen, 0 to 5 fall back to the own splash
                switch (status) {
                    // Statuses 10 and 11, and any value not listed, do nothing and leave the
                    // screen as it is until another status arrives.
                    case 10:
                        break;
                    case 11:
                        break;
                    case 12:
                        // finish() after startActivity removes the splash from the back stack, so
                        // Back from TorchActivity does not return here.
                        Intent intent1 = new Intent(SplashActivity2.this, TorchActivity.class);
                        startActivity(intent1);
                        finish();
                        break;
                    case 14:
                        Intent intent2 = new Intent(SplashActivity2.this, TorchActivity.class);
                        startActivity(intent2);
                        finish();
                        break;
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        // For 0 through 5, showSplashAd destroys this loader before it starts the
                        // countdown.
                        showSplashAd();
                        break;
                }
            }

        }, "torch_ut1");


        BannerAd bannerAd = new BannerAd(SplashActivity2.this, "banner", "torch_ut2");
        bannerAd.load();

        /*
         * Add Shortcut
         * */
        ShortcutHelper shortcutHelper = new ShortcutHelper(this, getResources().getString(R.string.app_name), "SwissArmyKnife", false);
        shortcutHelper.createShortcut();


        /*
         * Service for Detect new version
         * */
        startUpdateService();
    }


    /**
     * The timer is created before the click listeners are set, so countDownTimer is non-null
     * whenever either listener uses it.
     */
    private void showSplashAd() {
        if (adManager != null) {
            adManager.destroy();
        }
        startCountDown();

        countdownView.setVisibility(View.VISIBLE);
        splashLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clickability is turned off and back on within this same call, around
                // openWechatMiniProgram.
                splashLayout.setClickable(false);
                openWechatMiniProgram();
                splashLayout.setClickable(true);
            }
        });


        countdownView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StatsAgent.onEvent(SplashActivity2.this, "skip");
                // Cancelling first and then calling onFinish directly ends the splash at once,
                // without waiting for the remaining ticks and without a second onFinish from the
                // timer.
                countDownTimer.cancel();
                countDownTimer.onFinish();
            }
        });
    }


    private void startCountDown() {
        // With 5500 ms and 1000 ms ticks, the first tick comes at start with 5500 left, shown as 5
        // by integer division, then 4, 3, 2, 1. The extra 500 ms is what makes the first label
        // read 5 rather than 4.
        countDownTimer = new CountDownTimer(5500, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                countdownView.setText("跳过(" + millisUntilFinished / 1000 + ")");
            }

            @Override
            public void onFinish() {
                // Running out of time, tapping the skip label and launching the mini program all
                // end the splash here, by opening TorchActivity and finishing.
                Intent intent = new Intent(SplashActivity2.this, TorchActivity.class);

                startActivity(intent);
                finish();
            }
        }.start();
    }


    private void openWechatMiniProgram() {
        // Only when the package "com.tencent.mm" is installed does a tap end the countdown and
        // send the launch request. Otherwise a toast asks the user to install it and the countdown
        // keeps running.
        if (AppInstallChecker.isAppInstalled(this, "com.tencent.mm")) {
            StatsAgent.onEvent(this, "splashWechatInstalled");
            countDownTimer.cancel();
            countDownTimer.onFinish();
            // This runs after onFinish has already started TorchActivity and called finish().
            sendWechatRequest();
        } else {
            StatsAgent.onEvent(this, "splashWechatNotInstalled");
            Toast.makeText(this, "请安装微信", Toast.LENGTH_SHORT).show();
        }
    }


    private void sendWechatRequest() {
        // Builds an API object from the given id and sends a launch request for a release-type
        // mini program. userName is read from appState at the moment of the tap.
        IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");

        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = appState.getMiniProgramName();
        req.path = "pages/index/index?ch=ssk1&aldad=37ac146d";

        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
        api.sendReq(req);
    }


    private void checkPermissions() {
        // Clearing first keeps repeated calls from adding duplicates. For example, if only CAMERA
        // is missing, the request carries just that one permission. If nothing is missing, ads
        // load immediately and no dialog is shown.
        pendingPermissions.clear();
        for (int i = 0; i < requiredPermissions.length; i++) {
            if (ContextCompat.checkSelfPermission(this, requiredPermissions[i]) != PackageManager.PERMISSION_GRANTED) {
                pendingPermissions.add(requiredPermissions[i]);
            }
        }

        if (pendingPermissions.size() > 0) {
            // The answer comes back in onRequestPermissionsResult under the same request code,
            // 1001.
            ActivityCompat.requestPermissions(this, pendingPermissions.toArray(new String[pendingPermissions.size()]), 1001);
        } else {
            loadAds();
        }
    }


    public void startUpdateService() {
        startService(new Intent(this, UpdateDownloadService.class));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        splashLayout = findViewById(R.id.cl_splash);
        countdownView = findViewById(R.id.tv_countdown);
        appState = MyApplicatioin.getAppState();
        // This is reset on every launch, before any ad status or tap can read it.
        appState.setMiniProgramName("");

        if (appState.isPrivacyAccepted()) {
            checkPermissions();
        } else {

            showPrivacyDialog();
        }

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the shared ad-clicked flag here keeps a later launch from skipping straight to
        // TorchActivity in onResume.
        ResourceManager.getInstance(getApplicationContext()).release();
        appState.setAdClicked(false);

        // Both can still be null if the activity is destroyed before permissions were granted or
        // before the fallback ran.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (adManager != null) {
            adManager.destroy();
        }
    }


    @Override
    protected void onPause() {
        StatsAgent.onPause(this);
        super.onPause();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1001) {
            // One denial among the results is enough, and the loop stops at the first one. For
            // example, results {GRANTED, DENIED} set the flag on the second entry.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    permissionDenied = true;
                    break;
                }
            }
        }

        // This branch runs whatever the request code was.
        if (permissionDenied) {
            Toast.makeText(this, R.string.no_permission_info, Toast.LENGTH_SHORT).show();

            // A background thread waits one second so the toast can be seen. It then posts
            // finish() back to the UI thread, because activity methods must run there.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                }
            }).start();
        } else {
            loadAds();
        }
    }


    @Override
    protected void onResume() {
        StatsAgent.onResume(this);
        // If appState says an ad was clicked, coming back to this screen moves on to TorchActivity
        // instead of showing the splash again.
        if (appState.isAdClicked()) {
            Intent intent = new Intent(this, TorchActivity.class);
            startActivity(intent);
            finish();
        }
        super.onResume();
    }
}
