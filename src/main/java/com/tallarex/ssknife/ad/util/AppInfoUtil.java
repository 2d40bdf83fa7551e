/*
 * Stores string values per package name, with the key choosing a separate private preferences
 * file, so each kind of data has its own file.
 */
package com.tallarex.ssknife.ad.util;

import android.content.Context;

/* 按包名保存广告应用的信息，key为"apps_name"、"apps_note"等 */
public class AppInfoUtil {

    public static String getAppData(Context context, String key, String packageName) {
        // Returns null when nothing was stored for the package.
        return context.getSharedPreferences(key, Context.MODE_PRIVATE).getString(packageName, null);
    }

    public static void setAppData(Context context, String key, String packageName, String value) {
        context.getSharedPreferences(key, Context.MODE_PRIVATE).edit().putString(packageName, value).apply();
    }
}
