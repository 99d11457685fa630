package com.welvitro.cakmadun;

import android.app.Application;

/**
 * The app's Application: at start it hands NetworkUtils the application context.
 */
public class AudioApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkUtils.context = this;
    }
}
