package com.welvitro.cakmadun;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCacheMap) to that file in
 * the app's private files. Answers SAVED, or ERROR when no map is registered under the name or the
 * write fails, handing back FILENAME. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheService.showCacheNotification(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.welvitro.cakmadun.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result = "ERROR";
        if (map != null) {
            try {
                map.save(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        AudioCacheService.reply(this, "com.welvitro.cakmadun.AudioCacheSaver.broadcast." + result, intent);
    }
}
