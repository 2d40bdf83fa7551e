/*
 * Home screen activity: it inflates its layout and opens TorchActivity when the hometorch view is
 * tapped, keeping no state of its own.
 */
package com.tallarex.ssknife.torch;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class HomePage extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_page);

        findViewById(R.id.hometorch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started on top of this activity without finishing it, so back returns here.
                startActivity(new Intent(HomePage.this, TorchActivity.class));
            }
        });
    }
}
