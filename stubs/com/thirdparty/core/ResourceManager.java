// Stand-in for a third-party SDK's resource manager, which can't be had here: one instance, released on demand.
package com.thirdparty.core;

import android.content.Context;
import android.util.Log;

public class ResourceManager {
    private static ResourceManager instance;

    private ResourceManager() {
    }

    public static synchronized ResourceManager getInstance(Context context) {
        if (instance == null) {
            instance = new ResourceManager();
        }
        return instance;
    }

    public void release() {
        Log.i("ResourceManager", "release");
    }
}
