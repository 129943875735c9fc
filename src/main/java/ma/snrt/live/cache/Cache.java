/*
 * Stores Serializable objects as one file per key under a directory chosen by initCache. It also
 * keeps a static in-memory map of Channel objects keyed by string, mirrored to the key
 * "favorites_channels". initCache must run before any file operation so that _permanentDir is set,
 * and initFavoris must run before putChannel or removeChannel use the map. I/O errors are
 * swallowed: reads give null and failed writes or deletes do nothing.
 */
package ma.snrt.live.cache;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

import ma.snrt.live.models.Channel;

public class Cache {


    private static final String APP_NAME = "snrt_live";
    private static final String CACHE_NAME = "snrt_live";
    /**
     * Null until initFavoris runs. After that it holds the same map that is written to disk on
     * every change.
     */
    private static HashMap<String,Channel>f_channels;

    private static String _permanentDir;


    protected static String getPermanentDir() {
        return _permanentDir;
    }

    protected static String getPermanentFile() {
        return getPermanentDir() + "/" + CACHE_NAME;
    }

    /**
     * For example, the key "favorites_channels" maps to "<dir>/snrt_live.favorites_channels".
     */
    protected static String getPermanentFileForKey(String key) {return getPermanentDir() + "/" + CACHE_NAME + "." + key;
    }

    /**
     * Uses the external cache dir when storage is mounted, or an app-named folder on external
     * storage below SDK 8, and the internal cache dir otherwise. It then appends "/snrt_live", so
     * a cache dir of "/c" gives "/c/snrt_live".
     */
    public static void initCache(Context context) {
        File temp_dir;
        final String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media. Before Froyo we need to construct
            // the file name ourselves.
            if (Build.VERSION.SDK_INT <8)
            {
                temp_dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/"+APP_NAME);
                temp_dir.mkdirs();
            }
            else
            {
                temp_dir = context.getExternalCacheDir();
            }
        } else {
            // Load another directory, probably local memory
            temp_dir = context.getCacheDir();
        }
        // getExternalCacheDir can return null when external storage is unavailable, so a folder on
        // external storage is used instead.
        if(temp_dir == null)
        {
            temp_dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/"+APP_NAME);
            temp_dir.mkdirs();
        }
        _permanentDir = temp_dir.getAbsolutePath() + "/"+APP_NAME;
        try {
            File f = new File(getPermanentDir());
            // A plain file at the target path is deleted first so that mkdirs can create a
            // directory there.
            if (!f.isDirectory())
                f.delete();
            if (!f.exists())
                f.mkdirs();
        } catch (Exception x) {
        }
    }

    public static void initFavoris(){
        // A missing or unreadable file makes getPermanentObject return null, which leads to the
        // branch below.
        f_channels=(HashMap<String,Channel>) Cache.getPermanentObject("favorites_channels");
        if (f_channels==null) {
            // Writes an empty map so the backing file exists from the first run on.
            Cache.putPermanentObject(new HashMap<String,Channel>(), "favorites_channels");
            f_channels=new HashMap<String,Channel>();
        }

    }

    /**
     * Returns the live map, not a copy, or null before initFavoris.
     */
    public static HashMap<String,Channel> getFavoriteschannels() {
        if (f_channels!=null) return f_channels;
         return null;
    }

    /**
     * A key already present is ignored without rewriting. Otherwise the whole map is serialized
     * again to its file.
     */
    public static void putChannel(String timeStamp, Channel channel) {
        if (!f_channels.containsKey(timeStamp)) {
            f_channels.put(timeStamp,channel);
            Cache.putPermanentObject(f_channels, "favorites_channels");
        }
    }

    /**
     * An absent key causes no write. A removal rewrites the full map.
     */
    public static void removeChannel(String timeStamp) {
        if (f_channels.containsKey(timeStamp)) {
            f_channels.remove(timeStamp);
            Cache.putPermanentObject(f_channels, "favorites_channels");
        }
    }

    /**
     * Any failure, such as a missing file or a class that cannot be read, returns null, so callers
     * cannot tell an absent key from a bad file.
     */
    public static Object getPermanentObject(String key) {
        try {
            String filename = getPermanentFileForKey(key);
            // The file is closed whether reading succeeds or throws.
            try (FileInputStream file = new FileInputStream(filename);
                 ObjectInputStream object = new ObjectInputStream(file)) {
                return object.readObject();
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static void putPermanentObject(Serializable o,String key) {
        try {
            // The old file is deleted before writing, so if the write then throws, the previous
            // value is no longer there.
            removePermanentForKey(key);
            String filename = getPermanentFileForKey(key);
            ObjectOutputStream object = new ObjectOutputStream(new FileOutputStream(filename));
            object.writeObject(o);
            object.close();
        } catch (Exception e) {
        }
    }

    public static void removePermanentForKey(String key) {
        try {
            File f = new File(getPermanentFileForKey(key));
            if (f.exists())
                f.delete();
        } catch (Exception e) {}
    }

}
