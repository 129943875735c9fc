/*
 * Rebuilds content from slices: addSlice joins each slice onto the bytes held so far for its
 * content id, using Utils.combine on a per-id Chunk kept in a concurrent map, and getContent takes
 * the entry out and returns the joined bytes.
 */
package com.beldevel.rtcConnection;

import com.beldevel.tools.Utils;

import java.util.concurrent.ConcurrentHashMap;

public class IncomingContent {

    private ConcurrentHashMap<String, Chunk> incoming = new ConcurrentHashMap<>();

    public void addSlice (String contentID, byte[] slice) {
        Chunk content;
        if(!incoming.containsKey(contentID)) {
            content = new Chunk();
            incoming.put(contentID, content);
        } else {
            content = incoming.get(contentID);
        }
        content.combineChunk(slice);
    }

    /**
     * An id with no slices, or one already taken, makes remove return null, so the call throws
     * NullPointerException.
     */
    public byte[] getContent (String contentID) {
        return incoming.remove(contentID).getChunk();
    }

    private class Chunk {
        private byte[] chunk;

        /**
         * Starts empty, so the first slice is combined with a zero-length array.
         */
        public Chunk () {
            this.chunk = new byte[0];
        }

        public void combineChunk (byte[] slice) {
            this.chunk = Utils.combine(this.chunk, slice);
        }

        public byte[] getChunk () {
            return this.chunk;
        }
    }

    public int size() {
        return incoming.size();
    }
}
