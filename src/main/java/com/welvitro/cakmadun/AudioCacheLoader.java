package com.welvitro.cakmadun;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's private files into a new AudioCacheMap and
 * registers it under that name (AudioCacheService.registerMap). Answers LOADED, FILE_NOT_FOUND
 * or ERROR, handing back FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.welvitro.cakmadun.extra.FILENAME");
        String result;
        try {
            AudioCacheService.registerMap(fileName, AudioCacheMap.load(this, fileName));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        AudioCacheService.reply(this, "com.welvitro.cakmadun.AudioCacheLoader.broadcast." + result, intent);
    }
}
