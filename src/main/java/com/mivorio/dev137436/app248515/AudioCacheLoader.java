/*
 * Runs on the IntentService worker thread: looks up the FILENAME extra among the app's private
 * files, parses it as a JSON array of entries with uri, path, downloaded, encodingBPS and status,
 * and rebuilds an AudioCacheMap from them. One broadcast goes out with the file name echoed back,
 * so a receiver can match it to its request.
 */
package com.mivorio.dev137436.app248515;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;

/**
 * Reads the audio cache index from a file of the app's storage and broadcasts LOADED with it
 * (an empty index when the file does not exist yet), or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev137436.app248515.extra.FILENAME");
        AudioCacheMap cache = new AudioCacheMap();
        Intent i = new Intent("com.mivorio.dev137436.app248515.AudioCacheLoader.broadcast.LOADED");
        try {
            // Resolves the name inside the app's private files directory.
            File file = getFileStreamPath(filename);
            if (file.exists()) {
                JSONArray items = new JSONArray(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
                for (int n = 0; n < items.length(); n++) {
                    JSONObject entry = items.getJSONObject(n);
                    String uri = entry.getString("uri");
                    cache.setPath(uri, entry.getString("path"));
                    cache.setCached(uri, entry.getBoolean("downloaded"));
                    // Each entry needs all five keys and a status naming a CacheItem.Status
                    // constant; one bad entry aborts the load and sends ERROR without a map.
                    cache.setEncodingBPSAndStatus(uri, entry.getInt("encodingBPS"), CacheItem.Status.valueOf(entry.getString("status")));
                }
            }
            // Reached too when the file is missing, so an empty map still goes out as LOADED.
            i.putExtra("com.mivorio.dev137436.app248515.extra.AUDIO_CACHE", cache);
        } catch (Exception ex) {
            ex.printStackTrace();
            // Only the action changes; the file name is still added below.
            i.setAction("com.mivorio.dev137436.app248515.AudioCacheLoader.broadcast.ERROR");
        }
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev137436.app248515.extra.FILENAME", filename);
        sendBroadcast(i);
    }
}
