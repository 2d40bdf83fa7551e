/*
 * Requests a pinned home-screen shortcut that launches SplashActivity2, and records in the
 * "shortcut" preferences file, per shortcut id, that it was requested. With force false, a second
 * call for the same id does nothing; with force true it always asks again.
 */
package com.tallarex.ssknife.torch;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.pm.ShortcutInfoCompat;
import android.support.v4.content.pm.ShortcutManagerCompat;
import android.support.v4.graphics.drawable.IconCompat;

import com.tallarex.ssknife.SplashActivity2;

public class ShortcutHelper {
    private Context context;
    private String name;
    private String id;
    private boolean force;

    public ShortcutHelper(Context context, String name, String id, boolean force) {
        this.context = context;
        this.name = name;
        this.id = id;
        this.force = force;
    }

    /* 请求桌面固定快捷方式：非强制时只在第一次请求 */
    public void createShortcut() {
        SharedPreferences preferences = context.getSharedPreferences("shortcut", Context.MODE_PRIVATE);
        // The flag records that the request was made, not what the user answered, so a declined
        // pin is never asked again unless forced.
        if (!force && preferences.getBoolean(id, false)) {
            return;
        }
        Intent intent = new Intent(context, SplashActivity2.class);
        // An action is set because a shortcut intent must have one.
        intent.setAction(Intent.ACTION_MAIN);
        ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(context, id)
                .setShortLabel(name)
                .setIcon(IconCompat.createWithResource(context, R.drawable.logo))
                .setIntent(intent)
                .build();
        // A null callback means no notice of the result is requested.
        ShortcutManagerCompat.requestPinShortcut(context, shortcut, null);
        preferences.edit().putBoolean(id, true).apply();
    }
}
