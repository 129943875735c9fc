/*
 * Process-wide singleton over a private SharedPreferences file that stores one config string. init
 * must run with a Context before setConfig, and getConfig returns null until then or while no
 * config is stored.
 */
package com.beldevel.rtcConnection;

import android.content.Context;
import android.content.SharedPreferences;

public final class PreferenceHelper {

    private static final PreferenceHelper INSTANCE = new PreferenceHelper();
    private static final String SHARED_PREFERENCES_NAME = "EbSdkSharedPreferences";
    private static final String CONFIG_NAME = "config_name";
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor preferencesEditor;
    /**
     * Makes init run only once; Contexts passed to later calls are ignored.
     */
    private boolean alreadyInit = false;

    private PreferenceHelper() {
    }

    public static PreferenceHelper getInstance() {
        return INSTANCE;
    }

    public String getConfig() {
        if (INSTANCE.sharedPreferences != null) {
            return INSTANCE.sharedPreferences.getString(CONFIG_NAME, null);
        }
        return null;
    }

    public void init(Context context) {
        if (INSTANCE.alreadyInit) {
            return;
        }
        INSTANCE.sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        INSTANCE.preferencesEditor = INSTANCE.sharedPreferences.edit();
        INSTANCE.alreadyInit = true;
    }

    public void setConfig(String config) {
        // apply writes asynchronously; the editor exists only after init, so init must come first.
        INSTANCE.preferencesEditor.putString(CONFIG_NAME, config).apply();
    }
}
