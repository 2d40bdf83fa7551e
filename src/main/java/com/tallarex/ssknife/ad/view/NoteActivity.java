/*
 * Opens the launcher activity of the package named in the "pkg" extra, then finishes immediately
 * so no screen of its own remains.
 */
package com.tallarex.ssknife.ad.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/* 点击"安装完成"通知：打开刚安装的应用 */
public class NoteActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getPackageManager().getLaunchIntentForPackage(getIntent().getStringExtra("pkg"));
        // getLaunchIntentForPackage returns null when the package has no launcher activity; the
        // activity then just closes.
        if (intent != null) {
            startActivity(intent);
        }
        finish();
    }
}
