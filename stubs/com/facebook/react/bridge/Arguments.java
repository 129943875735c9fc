/*
 * Stand-in for React Native's runtime, which cannot run here (its JavaScript engine is native
 * Android code). It does the host's plain part for the player module; no JavaScript runs.
 */
package com.facebook.react.bridge;

import java.util.LinkedHashMap;
import java.util.Map;

public class Arguments {

    /** A map, in Java alone, that reads back what was put in it. */
    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }

    private static class JavaOnlyMap implements WritableMap {

        private final Map<String, Object> values = new LinkedHashMap<>();

        @Override
        public boolean hasKey(String name) {
            return values.containsKey(name);
        }

        @Override
        public int getInt(String name) {
            // A missing key throws NullPointerException here; React Native's native map throws
            // NoSuchKeyException.
            return ((Number) values.get(name)).intValue();
        }

        @Override
        public String getString(String name) {
            return (String) values.get(name);
        }

        @Override
        public void putBoolean(String key, boolean value) {
            values.put(key, value);
        }

        @Override
        public void putDouble(String key, double value) {
            values.put(key, value);
        }

        @Override
        public void putInt(String key, int value) {
            values.put(key, value);
        }

        @Override
        public void putString(String key, String value) {
            values.put(key, value);
        }

        @Override
        public String toString() {
            return values.toString();
        }
    }
}
