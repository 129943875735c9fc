/*
 * Lists connection kinds, each carrying the short label getType returns; isMobile and isWifi
 * classify a value.
 */
package com.beldevel.tools;

public enum NetworkType {
    MOBILE_5G("5G"),
    MOBILE_4GPLUS("4G+"),
    MOBILE_4G("4G"),
    MOBILE_3GPLUS("3G+"),
    MOBILE_3G("3G"),
    MOBILE_2G("2G"),
    MOBILE_HPLUS("H+"),
    MOBILE_H("H"),
    MOBILE_G("G"),
    MOBILE_EDGE("E"),
    MOBILE_UNKNOWN("unknown"),
    WIFI("w"),
    NOT_CONNECTED("not_connected"),
    ;

    private String networkState;

    NetworkType(String networkState) {
        this.networkState = networkState;
    }

    public String getType() {
        return networkState;
    }

    public boolean isMobile() {
        // Matches the constant name prefix, so MOBILE_UNKNOWN counts as mobile while WIFI and
        // NOT_CONNECTED do not.
        return this.name().startsWith("MOBILE");
    }

    public boolean isWifi() {
        return this == WIFI;
    }
}
