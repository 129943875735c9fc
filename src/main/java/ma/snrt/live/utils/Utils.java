package ma.snrt.live.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import ma.snrt.live.SnrtApplication;
import ma.snrt.live.network.GsonHelper;

public class Utils {

    private static Activity activity;

    /**
     * Reads a file of the app's assets as UTF-8 text.
     */
    public static String loadData(String fileName, Context context) throws IOException {
        // try-with-resources closes the asset stream even when a read fails; an unknown file name
        // throws IOException from open.
        try (InputStream in = context.getAssets().open(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read may fill only part of the buffer, so only the n bytes it returned are copied.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // Decoding once, after all bytes are read, keeps a multi-byte UTF-8 character from
            // being split across two buffer reads.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * The channel list is hidden from readers with a key that is not part of this source, so it
     * cannot be read here.
     */
    public static String decryptMsg(String cipherText, String secret) throws GeneralSecurityException {
        throw new GeneralSecurityException("The channel list's key is not part of this source");
    }

    public static Gson getGson() {
        return GsonHelper.getGson();
    }

    /**
     * True when the app's active network is connected.
     */
    public static boolean isOnline() {
        // This uses the application's context, so it needs no activity.
        ConnectivityManager manager = (ConnectivityManager) SnrtApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // With no active network the result is null, which counts as offline.
        return network != null && network.isConnected();
    }

    public static void setActivity(Activity activity) {
        Utils.activity = activity;
    }
}
