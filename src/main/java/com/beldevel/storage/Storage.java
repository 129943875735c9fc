/*
 * Holds downloaded chunks in one process-wide map keyed by name, which keeps insertion order and
 * synchronizes each call, and remembers the name added most recently.
 */
package com.beldevel.storage;

import android.util.Log;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class Storage {

    public static String TAG = Storage.class.getSimpleName();

    public static Map<String, Chunk> store = Collections.synchronizedMap(new LinkedHashMap<String, Chunk>());
    public static String lastChunk;

    public static void addChunkToStorage(String name, Chunk chunk) {
        store.put(name, chunk);
        lastChunk = name;

        Log.d(TAG, "Last chunk " + lastChunk + " add to storage");
    }
}
