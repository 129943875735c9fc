/*
 * Factory for Handlers, built from a private static nested subclass, with one method for each
 * Handler constructor form. Because the subclass is static, it holds no hidden reference to an
 * enclosing object.
 */
package com.brentvatne.exoplayer.Storage;

import android.os.Handler;
import android.os.Looper;

public final class SafeHandler {

    private SafeHandler() {
    }

    /**
     * Without a Looper argument, the Handler binds to the calling thread's looper, which must
     * exist.
     */
    public static Handler safeHandler() {
        return new NestedStaticHandler();
    }

    public static Handler safeHandler(Handler.Callback callback) {
        return new NestedStaticHandler(callback);
    }

    public static Handler safeHandler(Looper looper) {
        return new NestedStaticHandler(looper);
    }

    public static Handler safeHandler(Looper looper, Handler.Callback callback) {
        return new NestedStaticHandler(looper, callback);
    }

    private static class NestedStaticHandler extends Handler {
        public NestedStaticHandler() {
            super();
        }

        public NestedStaticHandler(Callback callback) {
            super(callback);
        }

        public NestedStaticHandler(Looper looper) {
            super(looper);
        }

        public NestedStaticHandler(Looper looper, Callback callback) {
            super(looper, callback);
        }
    }
}
