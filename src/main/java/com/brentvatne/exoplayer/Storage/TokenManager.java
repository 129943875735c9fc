/*
 * Singleton that holds one token as a name=value pair and writes it into URLs on request.
 * setTokenKey must run before addTokenToUrl, which relies on the stored name.
 */
package com.brentvatne.exoplayer.Storage;

public class TokenManager {
    private static final String TAG = ResourceManager.class.getSimpleName();
    private static TokenManager instance;

    private String tokenKey;
    private String tokenKeyName;
    private boolean isTokenConfigOn = false;

    private TokenManager() {
    }

    public static TokenManager getInstance() {
        if (instance == null) {
            instance = new TokenManager();
        }
        return instance;
    }

    public TokenManager setIsTokenConfigOn(boolean isTokenConfigOn) {
        this.isTokenConfigOn = isTokenConfigOn;

        return this;
    }

    public TokenManager setTokenKey(String tokenKey) {
        // The name is the part before the first '='; for tok=abc, it is tok.
        this.tokenKeyName = tokenKey.split("=")[0];
        this.tokenKey = tokenKey;
        return this;
    }

    public boolean getIsTokenConfigOn() {
        return this.isTokenConfigOn;
    }

    public String getTokenKey() {
        return this.tokenKey;
    }

    /**
     * Rebuilds the URL query with the token. With token tok=abc, path?a=1&tok=old becomes
     * path?a=1&tok=abc, path?a=1 becomes path?a=1&tok=abc, and path with no query becomes
     * path?tok=abc.
     */
    public String addTokenToUrl(String inputUrl) {
        String retUrl = inputUrl.split("\\?")[0] + "?";

        if (inputUrl.split("\\?").length > 1) {
            boolean hasToken = false;
            for (String param : inputUrl.split("\\?")[1].split("&")) {
                // A parameter named as the token is replaced by the whole token pair.
                if (!param.split("=")[0].equals(tokenKeyName)) {
                    retUrl += param + "&";
                } else {
                    retUrl += tokenKey + "&";
                    hasToken = true;
                }
            }
            // A query without the token gets it at its end.
            if (!hasToken) {
                retUrl += tokenKey + "&";
            }

            // Drops the trailing '&' that the loop leaves behind.
            return retUrl.substring(0, retUrl.length() - 1);
        }

        return retUrl + tokenKey;
    }
}
