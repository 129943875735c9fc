/*
 * Plays a radio channel through RadioService and runs its screen: artwork, a volume bar tied to
 * the music stream, a horizontal list for switching channels, ads and a notification. The channel
 * comes from the intent or from the "current_radio" cache entry that startRadio writes. The list
 * position is kept in the "snrtLive" preferences under "radio_position". startRadio either starts
 * the service or compares the saved position with the intent's to decide whether the running
 * service should switch channels. Static view fields let showLoading and cancelLoading toggle the
 * loading wheel, and an "updateui" local broadcast closes the screen.
 */
package ma.snrt.live.activities;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;

import ma.snrt.live.R;
import ma.snrt.live.adapters.RadioAdapter2;
import ma.snrt.live.cache.Cache;
import ma.snrt.live.libs.ProgressWheel;
import ma.snrt.live.models.Channel;
import ma.snrt.live.network.ApiCall;
import ma.snrt.live.services.RadioService;
import ma.snrt.live.utils.Utils;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as its own SeekBar listener, so moving the volume bar writes straight to the music stream
 * volume.
 */
public class RadioDetailActivity extends BaseActivity implements SeekBar.OnSeekBarChangeListener {
    private Channel radio;
    private SeekBar volumeSeekBar = null;
    private AudioManager mAudioManager;
    private AdView mAdView;
    /**
     * Cached music stream volume and its maximum; volumeUp and volumeDown check them as bounds,
     * and onProgressChanged keeps currentVolume in step with the bar.
     */
    private int currentVolume, maxVolume;
    /**
     * Static so that showLoading and cancelLoading can reach the views without an instance; the
     * fields point at the last created screen's views until another onCreate replaces them, or
     * that screen's onDestroy clears them.
     */
    private static ImageView playBtn;
    private InterstitialAd mInterstitialAd;
    /**
     * List position of the shown channel, read from the intent or saved preferences and written
     * back by saveRadioPosition.
     */
    private int radio_position;
    SharedPreferences mPrefs;
    SharedPreferences.Editor editor;
    /**
     * Holds 1234 until startRadio reads a "position" extra or replaces it with radio_position;
     * while it is 1234, startRadio treats the request as the already saved channel.
     */
    int selected_position = 1234;

    /**
     * Loading wheel paired with playBtn, with the same static lifetime; onDestroy clears both
     * together.
     */
    private static ProgressWheel progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cache must be initialised before the "current_radio" read below and the write in
        // startRadio.
        Cache.initCache(this);
        setContentView(R.layout.activity_radio);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        mPrefs = getSharedPreferences("snrtLive", MODE_PRIVATE);
        progress = (ProgressWheel) findViewById(R.id.progress_wheel);
        mAdView = findViewById(R.id.adView);
        playBtn = (ImageView) findViewById(R.id.radio_play);
        if (getIntent().hasExtra("radio")) {
            radio = (Channel) getIntent().getExtras().getSerializable("radio");
        } else {

            // Without a "radio" extra the screen reopens the channel startRadio last stored, so
            // this path needs an earlier startRadio to have run.
            radio = (Channel) Cache.getPermanentObject("current_radio");
            // Artwork is found by drawable name from getImg_url, with "_fr" appended when the
            // saved language is "fr"; image name "x" becomes "x_fr". The default language "ar"
            // uses the plain name.
            int resId = getResources().getIdentifier(this.getPackageName() + ":drawable/" + radio.getImg_url(), null, null);

            SharedPreferences prefs = getSharedPreferences("snrt", MODE_PRIVATE);
            String lang = prefs.getString("lang", "ar");

            if (lang.equals("fr"))
                resId = getResources().getIdentifier(this.getPackageName() + ":drawable/" + radio.getImg_url() + "_fr", null, null);

            ImageView radio_img = (ImageView) findViewById(R.id.radio_image);
            radio_img.setImageResource(resId);
            // The button starts out matching the service's current playing state.
            if (RadioService.getService().isPlaying()) {
                playBtn.setImageResource(R.drawable.ic_pause);
            } else {
                playBtn.setImageResource(R.drawable.ic_play);
            }

        }

        initializeUI();

        // Falls back to the saved position, or -1 when none has been saved.
        if (getIntent().hasExtra("position")) {
            radio_position = getIntent().getExtras().getInt("position");
        } else {
            radio_position = mPrefs.getInt("radio_position", -1);
        }

        // Exceptions from startRadio are only printed, so the channel list, receiver and ads below
        // are still set up.
        try {
            if (Utils.isOnline()) {
                // Removes every "_token" substring from the stream URL before playing; "abc_token"
                // becomes "abc".
                radio.setUrl(radio.getUrl().replace("_token", ""));
                startRadio(radio);
                saveRadioPosition();
            } else {
                // Offline, no playback is attempted: the wheel is hidden and only a message is
                // shown.
                Snackbar.make(findViewById(android.R.id.content), getString(R.string.no_connection), Snackbar.LENGTH_LONG).show();
                progress.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        setRadiosRecyclerview(radio_position);

        // The receiver is unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("updateui"));


        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        AdRequest adRequest2 = new AdRequest.Builder().build();
        // The interstitial is shown as soon as it loads; a failed load only calls the superclass,
        // so nothing appears.
        InterstitialAd.load(this, getString(R.string.ad_intertitiel), adRequest2, new InterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
            }

            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                super.onAdLoaded(interstitialAd);
                mInterstitialAd = interstitialAd;
                mInterstitialAd.show(RadioDetailActivity.this);
            }
        });

    }

    /**
     * Both methods tolerate null fields, since the static views are null before any onCreate and
     * after onDestroy clears them.
     */
    public static void showLoading() {
        if (playBtn != null) playBtn.setVisibility(View.INVISIBLE);
        if (progress != null) progress.setVisibility(View.VISIBLE);
    }

    public static void cancelLoading() {
        if (playBtn != null) playBtn.setVisibility(View.VISIBLE);
        if (progress != null) progress.setVisibility(View.GONE);
    }

    private void initializeUI() {
        // Initialize the audio manager and volume seekbar
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        volumeSeekBar = (SeekBar) findViewById(R.id.radio_volume_seekbar);
        // The bar runs from 0 to the stream's maximum, so each bar step is one volume step.
        maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        volumeSeekBar.setMax(maxVolume);
        currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        volumeSeekBar.setProgress(currentVolume);

        // Attached after the initial setProgress, so filling in the current volume does not call
        // onProgressChanged and rewrite the stream volume.
        volumeSeekBar.setOnSeekBarChangeListener(this);

        findViewById(R.id.radio_volume_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                volumeUp();
            }
        });
        findViewById(R.id.radio_volume_down).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                volumeDown();
            }
        });
        findViewById(R.id.radio_play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playRadio();
            }
        });

    }

    private void setRadiosRecyclerview(int position) {
        // Configure the radio list
        RecyclerView mRadiosList = (RecyclerView) findViewById(R.id.radio_scroll);
        mRadiosList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        // Taps on the position already playing are ignored; a new one strips "_token", records the
        // position in the intent, starts playback, then saves the position.
        RadioAdapter2 mRadioAdapter = new RadioAdapter2(this, getRadios(), (radio, radio_position) -> {
            if (RadioDetailActivity.this.radio_position != radio_position) {
                RadioDetailActivity.this.radio = radio;
                RadioDetailActivity.this.radio.setUrl(RadioDetailActivity.this.radio.getUrl().replace("_token", ""));
                // startRadio compares the position it finds in the intent with the playing one.
                getIntent().putExtra("position", radio_position);
                // The position is saved after startRadio, so startRadio still sees the old saved
                // value: with 2 saved and 5 tapped, 2 differs from 5 and the running service is
                // told to play the new channel.
                startRadio(RadioDetailActivity.this.radio);
                RadioDetailActivity.this.radio_position = radio_position;
                saveRadioPosition();
            }
        });
        mRadiosList.setAdapter(mRadioAdapter);

        mRadioAdapter.setSelectedIndex(position);
    }

    private void saveRadioPosition() {
        // commit writes synchronously and returns only once the value is stored.
        editor = mPrefs.edit();
        editor.putInt("radio_position", radio_position);
        editor.commit();
    }

    /**
     * Fetches a token and appends it as the query string ("u" with token "t" gives "u?t"), then on
     * the UI thread records the position, starts playback and refreshes the artwork. A failed
     * call, error response or unreadable body shows a connection error toast.
     */
    private void getToken(int position) {
        progress.setVisibility(View.VISIBLE);
        ApiCall.getToken(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (progress != null) {
                    progress.setVisibility(View.GONE);
                }
                if (response.isSuccessful() && response.body() != null) {
                    runOnUiThread(() -> {
                        try {
                            // string() reads the whole body; an IOException here shows the error
                            // toast instead of playing.
                            String token = response.body().string();
                            String url = radio.getUrl() + "?" + token;
                            radio.setUrl(url);
                            RadioDetailActivity.this.radio_position = position;
                            saveRadioPosition();
                            startRadio(radio);
                            int resId = getResources().getIdentifier(getPackageName() + ":drawable/" + radio.getImg_url(), null, null);

                            SharedPreferences prefs = getSharedPreferences("snrt", MODE_PRIVATE);
                            String lang = prefs.getString("lang", "ar");

                            if (lang.equals("fr"))
                                resId = getResources().getIdentifier(getPackageName() + ":drawable/" + radio.getImg_url() + "_fr", null, null);

                            ImageView radio_img = (ImageView) findViewById(R.id.radio_image);
                            radio_img.setImageResource(resId);

                        } catch (IOException e) {
                            Toast.makeText(RadioDetailActivity.this, getString(R.string.error_connexion), Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    Toast.makeText(RadioDetailActivity.this, getString(R.string.error_connexion), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (progress != null) {
                    progress.setVisibility(View.GONE);
                }
                Toast.makeText(RadioDetailActivity.this, getString(R.string.error_connexion), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Same token flow without a position argument: the current radio_position is what gets saved,
     * and artwork changes only through startRadio.
     */
    private void getToken() {
        progress.setVisibility(View.VISIBLE);
        ApiCall.getToken(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (progress != null) {
                    progress.setVisibility(View.GONE);
                }
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        String token = response.body().string();
                        String url = radio.getUrl() + "?" + token;
                        radio.setUrl(url);

                        startRadio(radio);
                        saveRadioPosition();
                    } catch (IOException e) {
                        Toast.makeText(RadioDetailActivity.this, getString(R.string.error_connexion), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(RadioDetailActivity.this, getString(R.string.error_connexion), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (progress != null) {
                    progress.setVisibility(View.GONE);
                }
                Toast.makeText(RadioDetailActivity.this, getString(R.string.error_connexion), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /* Check Player State */
    private boolean isRadioPlaying() {
        // Uses RadioService's static state, so it needs no service instance.
        return RadioService.isPlaying();
    }

    /* Toggle playback */
    private void playRadio() {
        // When no service instance exists the toggle does nothing and the icon stays as it is.
        if (isRadioPlaying()) {
            if (RadioService.getService() != null) {
                RadioService.getService().pauseRadio();
                playBtn.setImageResource(R.drawable.ic_play);
            }

        } else {
            if (RadioService.getService() != null) {
                RadioService.getService().startRadio();
                playBtn.setImageResource(R.drawable.ic_pause);
            }

        }


    }

    /**
     * Shows the channel artwork, stores the channel as "current_radio", then either starts
     * RadioService with it, or asks the running service to play it. The button always ends up
     * showing pause, and the radio's notification is shown.
     */
    private void startRadio(Channel radio) {
        int resId = getResources().getIdentifier(this.getPackageName() + ":drawable/" + radio.getImg_url(), null, null);

        SharedPreferences prefs = getSharedPreferences("snrt", MODE_PRIVATE);
        String lang = prefs.getString("lang", "ar");

        if (lang.equals("fr"))
            resId = getResources().getIdentifier(this.getPackageName() + ":drawable/" + radio.getImg_url() + "_fr", null, null);

        ImageView radio_img = (ImageView) findViewById(R.id.radio_image);
        radio_img.setImageResource(resId);
        Cache.putPermanentObject(radio, "current_radio");
        // With no running service it is started with the channel as the "radio" extra, and the
        // wheel stays up until cancelLoading is called.
        if (RadioService.getService() == null) {
            Intent intent = new Intent(RadioDetailActivity.this,
                    RadioService.class);
            intent.putExtra("radio", radio);
            startService(intent);
            showLoading();
            Log.e("radioservice", "null");
        } else {
            Log.e("radioservice", "not null");
            // A "position" extra overrides selected_position; without one it keeps its previous
            // value.
            if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("position")) {
                selected_position = getIntent().getIntExtra("position", -1);
            }


            Log.e("radioservice", "pos: " + selected_position);
            // Same channel means the saved position equals selected_position, or selected_position
            // is still 1234. Saved 3 and extra 3 with the service playing only hides the wheel;
            // saved 3 and extra 4 makes the service play the new channel.
            if ((mPrefs.getInt("radio_position", 0)) == selected_position || selected_position == 1234) {
                if (RadioService.getService().isPlaying()) {
                    cancelLoading();

                } else {
                    RadioService.getService().playRadio(radio);
                    showLoading();
                }
            } else {
                RadioService.getService().playRadio(radio);
                showLoading();
            }



            // After the first pass 1234 is replaced by radio_position, so later calls compare real
            // positions.
            if (selected_position == 1234)
                selected_position = radio_position;
        }
        playBtn.setImageResource(R.drawable.ic_pause);
        showNotification();
    }

    /**
     * On "updateui" the button is reset to play and the screen closes; exceptions are only
     * printed.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {

                playBtn.setImageResource(R.drawable.ic_play);
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This channel id must match the one given to NotificationCompat.Builder in
            // showNotification.
            NotificationChannel channel = new NotificationChannel("all_notifications", "SNRTLive", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("This is default channel used for all other notifications");

            // Get notification manager from system
            NotificationManager notificationManager = getSystemService(NotificationManager.class);

            // Create notification channel
            notificationManager.createNotificationChannel(channel);

        }
    }

    /**
     * Notification id 12345 is shared with the dismiss intent and setupNotifications, so each call
     * replaces the earlier notification instead of adding another.
     */
    private void showNotification() {
        createNotificationChannel();

        Intent intent = new Intent(this, MainActivity.class);
        // Tapping opens MainActivity in a fresh task, clearing the current one; setAutoCancel
        // removes the notification on tap.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        PendingIntent notifCloseIntent = NotificationActivity.getDismissIntent(12345, this);

        // Prepare notification builder
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "all_notifications")
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getText(R.string.app_name))
                .setContentText(radio.getTitle())
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.close), notifCloseIntent)
                .setAutoCancel(true);

        // Build notification and issues it with notification manager.
        NotificationManagerCompat.from(this).notify(12345, mBuilder.build());
    }

    public void setupNotifications() {
        // Casting the current time to int gives a request code that changes between calls, so each
        // call gets its own PendingIntent.
        int count = (int) System.currentTimeMillis(); //unique request code
        NotificationManager mNotificationManager;
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);

        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        notificationIntent.putExtra("channel_index", 1234);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent intent = PendingIntent.getActivity(this, count, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        PendingIntent notifCloseIntent = NotificationActivity.getDismissIntent(12345, this);

        // Ongoing, so it cannot be swiped away, and posted under the same id 12345 as
        // showNotification's, which it replaces.
        mBuilder.setSmallIcon(R.drawable.ic_launcher)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentTitle(getText(R.string.app_name))
                .setWhen(System.currentTimeMillis())
                .setContentIntent(intent)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.close), notifCloseIntent)
                .setOngoing(true);

        //content text
        String str = getString(R.string.listen_to_radio);
        mBuilder.setContentText(str);

        //sending notification
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(12345, mBuilder.build());
    }

    /**
     * Volume keys go through volumeUp and volumeDown so the bar stays in step; true is returned
     * for every key, so no key reaches the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
            volumeUp();
        } else if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
            volumeDown();
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        }
        return true;
    }

    private void volumeUp() {
        // Bounded by the cached volume; after adjusting, the real volume is re-read, and
        // setProgress then calls onProgressChanged, which sets that same value.
        if (currentVolume < maxVolume) {
            // FLAG_REMOVE_SOUND_AND_VIBRATE keeps the change silent, with no feedback sound or
            // vibration.
            mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

            volumeSeekBar.setProgress(currentVolume);
        }
    }

    private void volumeDown() {
        // Stops at 0, mirroring the upper bound in volumeUp.
        if (currentVolume > 0) {
            mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            volumeSeekBar.setProgress(currentVolume);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Runs for user drags and for setProgress from the volume methods; flags 0 shows no system
        // volume panel.
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
        currentVolume = progress;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mMessageReceiver != null)
            LocalBroadcastManager.getInstance(RadioDetailActivity.this).unregisterReceiver(mMessageReceiver);
        // Clears the static views only if they still belong to this screen, so destroying an older
        // instance leaves a newer one's views in place.
        if (playBtn == findViewById(R.id.radio_play)) {
            playBtn = null;
            progress = null;
        }
    }
}
