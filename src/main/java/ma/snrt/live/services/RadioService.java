/*
 * Plays a radio Channel's stream in an Android service, using one static MediaPlayer and a static
 * State that any caller can read. onStartCommand, given an intent with a Channel under "radio", or
 * a direct call to playRadio, releases the previous player, builds a new one and prepares it
 * asynchronously. The prepared listener then starts playback and sets Playing. Buffering events
 * show or hide RadioDetailActivity's loading indicator, and errors set Stopped and show a toast.
 * CallReceiver reaches the running instance through getService and isPlaying to pause and resume.
 * stopService and onDestroy cancel notifications, pause and stop the service. The notification
 * helpers register a channel on Android O and above.
 */
package ma.snrt.live.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.io.IOException;

import ma.snrt.live.R;
import ma.snrt.live.activities.MainActivity;
import ma.snrt.live.activities.NotificationActivity;
import ma.snrt.live.activities.RadioDetailActivity;
import ma.snrt.live.models.Channel;

public class RadioService extends Service {

    /**
     * Static so that isPlaying can answer without an instance. It is written by the prepared and
     * error listeners and by pauseRadio and startRadio.
     */
    public static State mState = State.Stopped;

    public enum State {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    /**
     * Static, so one player is shared by every instance. getPlayer returns it, and it is null
     * before the first play and after onDestroy.
     */
    private static MediaPlayer mediaPlayer;

    /**
     * Created in onCreate and returned by onBind to bound clients.
     */
    private RadioServiceBinder binder;

    /**
     * Set in onCreate so CallReceiver and stopService can reach the running instance; null while
     * no instance is alive.
     */
    private static RadioService service;

    /**
     * Returns null when no instance is alive, so a call through the result then throws
     * NullPointerException. CallReceiver's try blocks absorb that.
     */
    public static final RadioService getService() {
        return service;
    }

    /**
     * Gives bound clients the instance passed in onCreate. onBind returns this nested class, not
     * the top-level class of the same name.
     */
    public class RadioServiceBinder extends Binder {

        private RadioService service = null;

        public RadioServiceBinder(RadioService service) {
            this.service = service;
        }

        public final RadioService getService() {
            return this.service;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        service = this;
        binder = new RadioServiceBinder(this);
    }

    /**
     * Pauses only when the player exists and is playing, so mState becomes Paused only then. A
     * null or already paused player leaves mState unchanged. An IllegalStateException from the
     * player is caught and logged.
     */
    public void pauseRadio() {
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    mState = State.Paused;
                }
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resumes only when a player exists and is not already playing, then sets Playing. In every
     * other case it only logs.
     */
    public void startRadio() {
        try {
            if ((mediaPlayer != null) && (!mediaPlayer.isPlaying())) {
                Log.e("start radio", "not nulllllllll");
                mediaPlayer.start();
                mState = State.Playing;
            } else {
                Log.e("start radio", "nulllllllll");
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // With a null intent or no "radio" extra, nothing is played and the method just returns
        // START_NOT_STICKY.
        if ((intent != null) && (intent.getSerializableExtra("radio") != null)) {
            // The extra must be a Channel. A ClassCastException is not among the exceptions caught
            // below.
            Channel radio = (Channel) intent.getSerializableExtra("radio");

            try {

                // Any player already in the field is released first, with its stream and wake lock.
                if (mediaPlayer != null)
                    mediaPlayer.release();
                mediaPlayer = new MediaPlayer();
                mediaPlayer.reset();
                // Holds a partial wake lock while playing so the CPU keeps streaming with the
                // screen off. Android requires the WAKE_LOCK permission for this.
                mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
                mediaPlayer.setDataSource(radio.getUrl());
                // Runs once preparation finishes. The isPlaying check avoids a second start, and
                // starting also sets Playing and hides the loading indicator.
                mediaPlayer.setOnPreparedListener((mp) -> {
                    if (!mediaPlayer.isPlaying()) {
                        mp.start();
                        mState = State.Playing;
                        RadioDetailActivity.cancelLoading();
                    }
                });
                // Shows the loading indicator while the stream buffers and hides it when buffering
                // ends. Returning false reports that the event was not handled.
                mediaPlayer.setOnInfoListener((mp, what, extra) -> {
                    switch (what) {
                        case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                            RadioDetailActivity.showLoading();
                            break;
                        case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                            RadioDetailActivity.cancelLoading();
                            break;
                    }
                    return false;
                });
                // Returns at once, and playback begins later in the prepared listener.
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                    // Reset returns the player to idle, so startRadio cannot resume it without a
                    // new data source, and nothing plays any more.
                    mp.reset();
                    mState = State.Stopped;
                    // Inside the lambda, this is the service, so it serves as the toast's context.
                    Toast.makeText(this, getString(R.string.error_radio), Toast.LENGTH_SHORT).show();
                    RadioDetailActivity.cancelLoading();
                    return true;
                });


            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                RadioDetailActivity.cancelLoading();
                Toast.makeText(this, getString(R.string.error_radio), Toast.LENGTH_SHORT).show();
            }
        }

        // If the system kills the service, it is not recreated unless start intents are still
        // pending.
        return START_NOT_STICKY;
    }

    /**
     * mCode is the request code for the main-activity PendingIntent, so different codes keep
     * separate intents. A priority of 2 picks the low-importance channel and any other value the
     * high one. Below Android O, the compat builder is used with no channel.
     */
    private Notification createNotification(int mCode, Channel radio, int priority) {

        Intent mainActivityIntent = new Intent(this, MainActivity.class);
        mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_IMMUTABLE is added only from API 23 (M), where the flag exists. Older versions get
        // FLAG_UPDATE_CURRENT alone.
        PendingIntent mainActivityPendingIntent = PendingIntent.getActivity(this, mCode, mainActivityIntent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

        // Both notification paths build the dismiss action from the same fixed value.
        PendingIntent dismissPendingIntent = NotificationActivity.getDismissIntent(12345, this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelID = createChannel(priority);
             return buildNotification(radio.getTitle(), mainActivityPendingIntent, channelID);
        } else {
            return new NotificationCompat.Builder(this)

                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(radio.getTitle())
                    .setAutoCancel(true)
                    .setContentIntent(mainActivityPendingIntent)
                    .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.close), dismissPendingIntent)
                    .build();
        }
    }

    /**
     * The radio parameter is the channel title shown as the content text. channelID must already
     * be registered, which createChannel does just before this is called.
     */
    private Notification buildNotification(String radio, PendingIntent mainActivityPendingIntent ,String channelID){

        PendingIntent dismissPendingIntent = NotificationActivity.getDismissIntent(12345, this);
        return new Notification.Builder(getApplicationContext(), channelID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(radio)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setFullScreenIntent(mainActivityPendingIntent, true)
                .setAutoCancel(true)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.close), dismissPendingIntent)
                .setFullScreenIntent(mainActivityPendingIntent, true)
                .build();
    }
    
    /**
     * For example, priority 2 registers "SNRTLIVE_RADIO_CHANNEL_LOW" with IMPORTANCE_LOW, while
     * priority 1 registers "SNRTLIVE_RADIO_CHANNEL" with IMPORTANCE_HIGH. The high channel is
     * built first and replaced when the priority is 2.
     */
    private String createChannel(int priority){

        String notificationChannelId = "SNRTLIVE_RADIO_CHANNEL";

        NotificationChannel notificationChannel = new NotificationChannel(notificationChannelId, "SNRT Radio Channel HIGH", NotificationManager.IMPORTANCE_HIGH);
        if(priority == 2){
            notificationChannelId = "SNRTLIVE_RADIO_CHANNEL_LOW";
            notificationChannel = new NotificationChannel(notificationChannelId, "SNRT Radio Channel LOW", NotificationManager.IMPORTANCE_LOW);
        }
        notificationChannel.setLightColor(Color.GREEN);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Registering an id that already exists is allowed, but Android keeps the importance from
        // the first registration.
        notificationManager.createNotificationChannel(notificationChannel);

        return notificationChannelId;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    /**
     * Reads mState, not the player. It stays true from the start of playback until a pause, an
     * error or onDestroy changes the state.
     */
    public static boolean isPlaying() {
        if (mState.equals(State.Playing)) return true;
        else return false;
    }

    /**
     * Like onStartCommand, releases the old player first so only one stream and wake lock stay
     * active.
     */
    public void playRadio(Channel radio) {
        try {

            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            // Uses the same prepared and buffering listeners as onStartCommand, but runs directly
            // on the instance with no intent.
            mediaPlayer = new MediaPlayer();
            mediaPlayer.reset();
            mediaPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
            mediaPlayer.setDataSource(radio.getUrl());
            mediaPlayer.setOnPreparedListener((mp) -> {
                if (!mediaPlayer.isPlaying()) {
                    mp.start();
                    mState = State.Playing;
                    RadioDetailActivity.cancelLoading();
                }
            });
            mediaPlayer.setOnInfoListener((mp, what, extra) -> {
                switch (what) {
                    case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                        RadioDetailActivity.showLoading();
                        break;
                    case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                        RadioDetailActivity.cancelLoading();
                        break;
                }
                return false;
            });
            mediaPlayer.prepareAsync();

            // This handler does not reset the player, so it stays in the error state and nothing
            // plays.
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    mState = State.Stopped;
                    RadioDetailActivity.cancelLoading();
                    Toast.makeText(RadioService.this, getString(R.string.error_radio), Toast.LENGTH_SHORT).show();
                    return true;
                }
            });
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            RadioDetailActivity.cancelLoading();
            Toast.makeText(this, getString(R.string.error_radio), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the shared static player, which may be null.
     */
    public MediaPlayer getPlayer() {
        return this.mediaPlayer;
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.e("", "onTaskRemoved");

        stopService();
    }

    @Override
    public void onDestroy() {
        Log.e("", "onDestroy");
        // Released and dropped, and the instance too once stopService has used it, so later calls
        // through the static fields find nothing to act on.
        if (mediaPlayer != null)
            mediaPlayer.release();
        mediaPlayer = null;

        mState = State.Stopped;
        // The player is already null here, so the pause inside does nothing. The call still
        // cancels all notifications, and it must come before service is cleared, since otherwise
        // it would be a no-op.
        stopService();
        service = null;
        super.onDestroy();
    }

    /**
     * Static, and does nothing when no instance is alive. cancelAll removes every notification
     * this app has posted, not just the radio's own.
     */
    public static void stopService() {
        if (service != null) {
            ((NotificationManager) service.getSystemService(NOTIFICATION_SERVICE)).cancelAll();
            service.pauseRadio();
            service.stopSelf();
        }
    }

}
