/*
 * Process-wide, insertion-ordered map from id to Chunk, wrapped for synchronized access. Each id
 * is added only once, chunks are removed explicitly, and every removal also sweeps out chunks
 * older than ten seconds.
 */
package com.brentvatne.exoplayer.Storage;

import android.util.Log;

import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class Storage {

    public static String TAG = "Storage";
    public static Map<String, Chunk> store = Collections.synchronizedMap(new LinkedHashMap<String, Chunk>());

    /**
     * An existing id keeps its first chunk, and the new one is dropped without notice.
     */
    public static void addChunkToStorage(String ticket, Chunk data) {
        if(!store.containsKey(ticket)){
            store.put(ticket, data);
            Log.d(TAG, "Last chunk " + ticket + " (" + data.size() + ") add to storage");
        }

    }

    public static void removeChunk(String ticket) {
        if(store.containsKey(ticket)){
            Log.d(TAG, "Remove chunk " + ticket);
            store.remove(ticket);
        }

        // The sweep runs even when the id was not present.
        clearExpired();
    }

    public static void clearExpired() {
        try{
            // Locked on the map, so a chunk added meanwhile waits for the sweep to end.
            synchronized (store) {
                Iterator<Map.Entry<String, Chunk>> iterator = store.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, Chunk> entry = iterator.next();
                    // Age is measured from the chunk's creation: a chunk made at t and checked at
                    // t+10001 ms is removed, while one checked at t+10000 is kept.
                    if((new Date().getTime() - entry.getValue().getTs()) > 10000){
                        Log.d(TAG, entry.getKey() + " " + entry.getValue().getTs() + " size: " + entry.getValue().size() + " is expired");
                        iterator.remove();
                    }
                }
            }
        }catch (Exception e){
            Log.d(TAG, "clearExpired error");
        }
    }
}
