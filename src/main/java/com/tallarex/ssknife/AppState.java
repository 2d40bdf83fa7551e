/*
 * Holds app-wide state: the privacy-consent flag is kept in the private "app_state" preferences
 * file, so it survives restarts. The mini program name and the ad-clicked flag live only in this
 * object and are lost when the process ends.
 */
package com.tallarex.ssknife;

import android.content.Context;
import android.content.SharedPreferences;

public class AppState {
    private SharedPreferences preferences;
    private String miniProgramName;
    /**
     * Set by SplashAdLoader when its ad is tapped; kept only in memory.
     */
    private boolean adClicked;

    public AppState(Context context) {
        preferences = context.getSharedPreferences("app_state", Context.MODE_PRIVATE);
    }

    /* 隐私协议是否已同意，保存在SharedPreferences中 */
    public boolean isPrivacyAccepted() {
        // Defaults to false, so a fresh install or cleared data counts as not yet accepted.
        return preferences.getBoolean("privacy_accepted", false);
    }

    public void setPrivacyAccepted(boolean privacyAccepted) {
        // apply() writes to disk in the background, but the in-memory preferences change at once,
        // so a read straight after sees the new value.
        preferences.edit().putBoolean("privacy_accepted", privacyAccepted).apply();
    }

    public String getMiniProgramName() {
        return miniProgramName;
    }

    public void setMiniProgramName(String miniProgramName) {
        this.miniProgramName = miniProgramName;
    }

    public boolean isAdClicked() {
        return adClicked;
    }

    public void setAdClicked(boolean adClicked) {
        this.adClicked = adClicked;
    }
}
