package com.welvitro.cakmadun;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one. SET_DOWNLOADED marks
 * KEY as cached and DOWNLOADED at PATH in the cache file AUDIO_CACHE_FILENAME (the map registered
 * under that name, else the one read from the file) and saves that file. Answers SAVED or ERROR,
 * handing back KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheService.showCacheNotification(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ((intent == null)
                || !"com.welvitro.cakmadun.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String cacheFileName = intent.getStringExtra("com.welvitro.cakmadun.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.welvitro.cakmadun.extra.KEY");
        String path = intent.getStringExtra("com.welvitro.cakmadun.extra.PATH");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(cacheFileName);
            if (map == null) {
                map = AudioCacheMap.load(this, cacheFileName);
            }
            // The extension of PATH makes the item's file path PATH again.
            map.setExtension(key, map.getExtension(path));
            map.setCached(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.save(this, cacheFileName);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        AudioCacheService.reply(this, "com.welvitro.cakmadun.AudioCacheUpdater.broadcast." + result, intent);
    }
}
