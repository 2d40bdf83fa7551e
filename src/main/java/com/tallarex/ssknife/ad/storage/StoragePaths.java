/*
 * Holds a "torch" folder path under external storage, built once at class load.
 */
package com.tallarex.ssknife.ad.storage;

import android.os.Environment;

public class StoragePaths {
    public static String externalPath = Environment.getExternalStorageDirectory() + "/torch" + "/";
}
