/*
 * Shows the about screen: the installed version name, a back button that finishes the activity, an
 * update button that creates a shortcut and starts UpdateDownloadService, and three text links.
 * Each link opens ProtocolWebviewActivity with a page address in its "url" extra. All wiring
 * happens once in onCreate after the layout is set, because every findViewById call needs that
 * layout.
 */
package com.tallarex.ssknife.torch;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tallarex.ssknife.ad.view.ProtocolWebviewActivity;

public class TallarexAbout extends Activity {

    private TextView versionText;
    Button backButton;
    public Button updateButton;
    private String versionName;
    private TextView serviceText;
    private TextView privacyText;
    private TextView noticeText;


    private void startUpdateService() {

        /* 启动后台自动更新版本service */
        Intent updateIntent = new Intent(this, UpdateDownloadService.class);
        // Uses startService, so the service runs apart from this screen and keeps going after the
        // activity finishes.
        startService(updateIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tallarex_about);

        try {
            // Reads the version name of this app's own package with no extra flags; if the lookup
            // throws, versionName stays null.
            versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        versionText = findViewById(R.id.appversion);
        backButton = findViewById(R.id.abouthome);
        updateButton = findViewById(R.id.aboutupdate);

        // Prefixes the version with a capital V, so a version name of 1.2 is shown as V1.2.
        versionText.setText("V" + versionName);

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                TallarexAbout.this.finish();
            }
        });


        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The color and the updating label are set before any work starts, and this screen
                // never resets them.
                updateButton.setTextColor(Color.parseColor("#2ea6df"));
                updateButton.setText(getString(R.string.updating));
                // ShortcutHelper gets the app name, a fixed label and true; the shortcut is
                // created before the update service is started.
                ShortcutHelper sh = new ShortcutHelper(TallarexAbout.this, getResources().getString(R.string.app_name), "SwissArmyKnife", true);
                sh.createShortcut();

                startUpdateService();
            }
        });

        updateButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        updateButton.setBackgroundResource(R.drawable.btn_s);
                        break;

                    case MotionEvent.ACTION_UP:
                        updateButton.setBackgroundResource(R.drawable.btn_n);
                        break;
                }
                // Returning false leaves the event unconsumed, so the click listener above still
                // fires. The pressed background is swapped in on down and the normal one is
                // restored on up.
                return false;
            }
        });

        privacyText = findViewById(R.id.text_privacy);
        serviceText = findViewById(R.id.text_service);
        noticeText = findViewById(R.id.text_notice);
        serviceText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each link starts the same activity and differs only in the address placed in the
                // url extra.
                Intent intent = new Intent(TallarexAbout.this, ProtocolWebviewActivity.class);
                intent.putExtra("url", "http://t.app-site.example/user-notice.html");//user-notice
                startActivity(intent);
            }
        });
        privacyText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TallarexAbout.this, ProtocolWebviewActivity.class);
                intent.putExtra("url", "http://t.app-site.example/member-notice.html");//member-notice
                startActivity(intent);
            }
        });
        noticeText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TallarexAbout.this, ProtocolWebviewActivity.class);
                intent.putExtra("url", "http://t.app-site.example/connect.html");//connect
                startActivity(intent);
            }
        });
    }
    @Override
    public void onPause() {
        super.onPause();
        com.b.a.b.a(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        com.b.a.b.b(this);
    }
}
