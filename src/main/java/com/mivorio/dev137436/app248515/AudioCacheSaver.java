/*
 * Takes the AUDIO_CACHE map from the intent, turns each entry into a JSON object with the uri,
 * path, downloaded, status and encodingBPS keys that AudioCacheLoader reads back, and writes the
 * array to the FILENAME file in the app's private storage. A broadcast whose action ends in SAVED
 * or ERROR reports the outcome and echoes the file name.
 */
package com.mivorio.dev137436.app248515;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.util.Map;

/**
 * Writes the audio cache index to a file of the app's storage and broadcasts SAVED, or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev137436.app248515.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.mivorio.dev137436.app248515.extra.AUDIO_CACHE");
        String result = "SAVED";
        try {
            JSONArray items = new JSONArray();
            // With no AUDIO_CACHE extra, cache is null and the NullPointerException lands in the
            // catch below as ERROR.
            for (Map.Entry<String, CacheItem> e : cache.items.entrySet()) {
                CacheItem item = e.getValue();
                items.put(new JSONObject().put("uri", e.getKey()).put("path", item.path)
                        .put("downloaded", item.downloaded).put("status", item.status.name())
                        .put("encodingBPS", item.encodingBPS));
            }
            // MODE_PRIVATE truncates an existing file, so the index is replaced, not appended to.
            OutputStream out = openFileOutput(filename, MODE_PRIVATE);
            try {
                out.write(items.toString().getBytes("UTF-8"));
            } finally {
                // Runs even when the write throws, so the stream is always released.
                out.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            result = "ERROR";
        }
        Intent i = new Intent("com.mivorio.dev137436.app248515.AudioCacheSaver.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev137436.app248515.extra.FILENAME", filename);
        sendBroadcast(i);
    }
}
