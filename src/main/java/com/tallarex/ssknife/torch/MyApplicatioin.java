/*
 * Creates the single AppState when the process starts and exposes it statically; getAppState
 * returns null until onCreate has run.
 */
package com.tallarex.ssknife.torch;

import android.app.Application;

import com.tallarex.ssknife.AppState;

public class MyApplicatioin extends Application {
    private static AppState appState;

    @Override
    public void onCreate() {
        super.onCreate();
        appState = new AppState(this);
    }

    public static AppState getAppState() {
        return appState;
    }
}
