/*
 * Base screen that hides the action bar title and reads the channel list for its subclasses.
 * getChannels and getRadios follow the same steps: load channels_aes.txt with Utils.loadData,
 * decrypt it with Utils.decryptMsg, parse the "channels" array, and map each entry to a Channel
 * with Gson. TV entries go into mChanels and the rest into mRadios.
 */
package ma.snrt.live.activities;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import ma.snrt.live.models.Channel;
import ma.snrt.live.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaseActivity extends AppCompatActivity {

    private ArrayList<Channel> mChanels = new ArrayList<Channel>();
    private ArrayList<Channel> mRadios = new ArrayList<Channel>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayShowTitleEnabled(false);

    }


    public ArrayList<Channel> getChannels(){

        // Any exception is only printed, so the caller gets whatever entries were added before the
        // failure, or an empty list if none were.
        try{
            String jsonData = Utils.loadData("channels_aes.txt", this);

            jsonData = Utils.decryptMsg(jsonData, "YOUR_AES_KEY");
            Log.e("BaseActivity", "file data:\n" + jsonData);

            // The decrypted text must be a JSON object whose "channels" key holds an array, for
            // example {"channels":[{...},{...}]}.
            JSONObject json = new JSONObject(jsonData);

            JSONArray channels = json.getJSONArray("channels");

            for (int i = 0; i < channels.length(); i++) {
                // Each JSONObject is turned back into a string so that Gson can map it straight
                // onto Channel.
                Channel c = Utils.getGson().fromJson(channels.getJSONObject(i).toString(), Channel.class);
                if(c.isTv()) mChanels.add(c);
            }

        }catch (Exception e){
            e.printStackTrace();
        }
        return mChanels;
    }

    public ArrayList<Channel> getRadios(){
        try{
            String jsonData = Utils.loadData("channels_aes.txt", this);
            jsonData = Utils.decryptMsg(jsonData, "YOUR_AES_KEY");

            JSONObject json = new JSONObject(jsonData);

            JSONArray channels = json.getJSONArray("channels");

            for (int i = 0; i < channels.length(); i++) {
                Channel c = Utils.getGson().fromJson(channels.getJSONObject(i).toString(), Channel.class);
                if(!c.isTv()) mRadios.add(c);
            }

        }catch (Exception e){
            e.printStackTrace();
        }
        return mRadios;
    }


}
