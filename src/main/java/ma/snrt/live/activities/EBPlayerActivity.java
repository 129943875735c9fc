/*
 * Plays a channel through the EBPlayerManager SDK, with an ad banner below it. onCreate cancels
 * the notification with id 12345 and calls RadioService's static getService and stopService. It
 * then loads the banner ad and hands the channel's URL to loadPlayer, which builds the player,
 * attaches it to the player container in full screen and starts it. Configuration changes are
 * rebroadcast as an "onConfigurationChanged" intent. onDestroy destroys the banner and releases
 * the player.
 */
package ma.snrt.live.activities;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.beldevel.ebrnsdkmodule.EBPlayerManager;
import com.beldevel.ebrnsdkmodule.listener.MediaData;
import com.beldevel.ebrnsdkmodule.listener.PlayerEventListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;

import ma.snrt.live.R;
import ma.snrt.live.models.Channel;
import ma.snrt.live.network.ApiCall;
import ma.snrt.live.services.RadioService;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EBPlayerActivity extends AppCompatActivity {

    String adRulesURL =  "https://pubads.g.doubleclick.net/gampad/live/ads?sz=640x480|400x300&iu=" +
            "/YOUR_NETWORK_CODE/YOUR_AD_UNIT&impl=s&gdfp_req=1&env=vp&output=vast&" +
            "unviewed_position_start=1&url=[referrer_url]&description_url=[description_url]&correlato" +
            "r=[timestamp]&cust_params=Domaine%3Dsnrtlive_app%26support%3D";
    private EBPlayerManager playerManager;
    private Channel mChannel;
    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_eb_player);

        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if(mNotifyMgr!=null) mNotifyMgr.cancel(12345);

        RadioService.getService();
        RadioService.stopService();

        mAdView = findViewById(R.id.adView);
        // The Channel arrives as the "channel" Serializable extra, and its title and URL are both
        // used by loadPlayer.
        mChannel = (Channel) getIntent().getSerializableExtra("channel");
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        // Every "hls_snrt_token" in the URL is replaced, so ".../hls_snrt_token/index.m3u8"
        // becomes ".../hls_snrt/index.m3u8" before it reaches the player.
        loadPlayer(mChannel.getUrl().replace("hls_snrt_token", "hls_snrt"));
    }


    private void setupPlayer() {

        Log.e("EBPLAYER", "start getToken() from API "+System.currentTimeMillis());

        // Asks ApiCall for a token and, on a successful response with a body, loads a fixed stream
        // URL on the UI thread. A failed or empty response, or a network failure, only shows the
        // connection-error toast.
        ApiCall.getToken(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful() && response.body()!=null) {
                    runOnUiThread(() ->{
                        try {
                            // string() reads and closes the body. Its value is not kept, so
                            // reaching the next lines only requires that reading succeeded. An
                            // IOException here leads to the toast instead.
                            response.body().string();
                            Log.e("EBPLAYER", "Token received");
                            loadPlayer("https://cdnamd-hls-globecast.akamaized.net/live/ramdisk/arriadia/hls_snrt/index.m3u8");
                        } catch (IOException e) {
                            Toast.makeText(EBPlayerActivity.this, getString(R.string.error_connexion), Toast.LENGTH_SHORT).show();
                        }
                    });
                }else{
                    Toast.makeText(EBPlayerActivity.this, getString(R.string.error_connexion), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Toast.makeText(EBPlayerActivity.this, getString(R.string.error_connexion), Toast.LENGTH_SHORT).show();

            }
        });
    }

    private void loadPlayer(String streamUrl){
        // The SDK is initialised on every call, before the builder below is used.
        EBPlayerManager.initInBackground(this);

        // The title comes from mChannel, so mChannel must be set before this method runs.
        playerManager = EBPlayerManager.Builder.ebPlayerManager()
                .setStreamTitle(mChannel.getTitle())
                .setStreamUrl(streamUrl)
                .setDisablePlayerControl(false)
                .setConfigUrl("https://libs.beldevel.io/android/snrt/config.json")
                .setPlayerControlPrimaryColor("#42e7ff")
                .build();

        // The player is placed inside the R.id.player container of this layout and switched to
        // full screen before start.
        playerManager.attachTo((ViewGroup) findViewById(R.id.player));
        playerManager.switchFullScreen(true);

        playerManager.start(this);

        // The listener is registered after start(). Only onLoad does anything, and it just logs;
        // progress and back events are ignored.
        playerManager.setPlayerEventListener(new PlayerEventListener() {
            @Override
            public void onLoad(MediaData mediaData) {
                Log.e("EBPLAYER", "start playing media");
            }

            @Override
            public void onProgress(MediaData mediaData) {

            }

            @Override
            public void onBack() {

            }
        });
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Rebroadcasts the new Configuration as a Parcelable extra under the
        // "onConfigurationChanged" action. Only receivers registered for that action get it.
        Intent intent = new Intent("onConfigurationChanged");
        intent.putExtra("newConfig", newConfig);
        sendBroadcast(intent);

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The banner's requests and views end with the screen.
        mAdView.destroy();
        // The field is only set by loadPlayer, so it is checked first. Setting it to null
        // afterwards keeps it from being released twice.
        if (playerManager != null) {
            playerManager.release();
            playerManager = null;
        }
    }
}
