/*
 * Holds one Gson instance, built once when the class loads.
 */
package ma.snrt.live.network;

import com.google.gson.Gson;

public class GsonHelper {

    private static final Gson gson = new Gson();

    public static Gson getGson() {
        return gson;
    }
}
