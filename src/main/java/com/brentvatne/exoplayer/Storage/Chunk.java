/*
 * Holds a byte array together with the time, in milliseconds, when it was wrapped. Storage uses
 * that time to expire chunks, and size counts null content as zero bytes.
 */
package com.brentvatne.exoplayer.Storage;

import java.util.Date;

public class Chunk {
    private byte[] content;
    private long ts;

    public Chunk(byte[] content) {
        this.content = content;
        this.ts = new Date().getTime();
    }

    public byte[] getContent() {
        return this.content;
    }

    public long size(){
        if(this.content != null){
            return this.content.length;
        }else{
            return 0;
        }
    }

    public long getTs() {
        return ts;
    }
}
