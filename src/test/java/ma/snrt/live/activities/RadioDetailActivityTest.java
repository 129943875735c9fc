/*
 * Drives the radio detail screen together with the RadioService it asks to start, and checks what
 * the screen shows, what it stores and what the service plays. Each test opens the screen with a
 * channel and its index as intent extras, starts the service from the intent the screen handed to
 * Robolectric, then idles the main looper so the shadow player's preparation and listeners run. A
 * played stream is compared through a data source built from the channel URL without "_token".
 * Playback state is read from the static RadioService.mState, which every test shares.
 */
package ma.snrt.live.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import ma.snrt.live.Host;
import ma.snrt.live.R;
import ma.snrt.live.cache.Cache;
import ma.snrt.live.models.Channel;
import ma.snrt.live.services.RadioService;

@RunWith(RobolectricTestRunner.class)
public class RadioDetailActivityTest {

    /**
     * Three channels, each naming a different drawable as its image, so a test can tell which
     * channel the screen shows: position 1 shows home_img, position 2 shows ic_drawer_about.
     */
    private static final Channel[] RADIOS = {radio("r0", "ic_launcher"), radio("r1", "home_img"), radio("r2", "ic_drawer_about")};

    /**
     * Runs before every test so that no radio service from an earlier test is still known to the
     * host when the screen is opened.
     */
    @Before
    public void forgetTheRadioService() throws ReflectiveOperationException {
        Host.forgetRadioService();
    }

    /** A radio whose stream the host's media player plays: it prepares at once and runs for an hour. */
    private static Channel radio(String id, String image) {
        Channel channel = new Channel("http://radio.example/" + id + "_token.mp3", id, image, false);
        channel.setTitle(id);
        return channel;
    }

    /**
     * ShadowMediaPlayer only knows data sources that have a registered MediaInfo, so every
     * channel's token-free URL is registered; this runs on each open, before any player is given a
     * source.
     */
    private static void registerStreams() {
        for (Channel radio : RADIOS) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(radio.getUrl().replace("_token", "")),
                    new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        }
    }

    /**
     * Builds the screen with the channel and its index as the "radio" and "position" extras and
     * runs it through setup (create, start, resume). Each call makes a new screen, while a service
     * started earlier keeps running, which several tests rely on.
     */
    private static RadioDetailActivity open(int position) {
        registerStreams();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RadioDetailActivity.class)
                .putExtra("radio", RADIOS[position]).putExtra("position", position);
        return Robolectric.buildActivity(RadioDetailActivity.class, intent).setup().get();
    }

    /** The host starts the service that the screen asked for. */
    private static RadioService startService(RadioDetailActivity activity) {
        // Robolectric records a startService call instead of running it, so the intent the screen
        // passed is read back and fed to a service controller with flags 0 and start id 1.
        Intent intent = shadowOf(activity).getNextStartedService();
        RadioService service = Robolectric.buildService(RadioService.class, intent).create().startCommand(0, 1).get();
        return service;
    }

    /**
     * Opens the screen, starts its service and idles the main looper so the posted preparation
     * runs; after this the service is playing the channel at that position.
     */
    private static RadioService listenTo(int position) {
        RadioService service = startService(open(position));
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /**
     * The data source of the service's current player as text, comparable with streamOf.
     */
    private static String playing(RadioService service) {
        return shadowOf(service.getPlayer()).getDataSource().toString();
    }

    private static String streamOf(int position) {
        return DataSource.toDataSource(RADIOS[position].getUrl().replace("_token", "")).toString();
    }

    /**
     * The drawable resource the image view was filled from, taken from Robolectric's record of the
     * resource id a drawable was created from.
     */
    private static int shown(RadioDetailActivity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static int visibility(RadioDetailActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void openingAChannelPlaysItThroughTheService() {
        RadioDetailActivity activity = open(1);

        assertEquals(R.drawable.home_img, shown(activity, R.id.radio_image));
        assertEquals("r1", ((Channel) Cache.getPermanentObject("current_radio")).getId());
        assertEquals(1, activity.getSharedPreferences("snrtLive", 0).getInt("radio_position", -1));
        // The wheel is shown while nothing has been started yet; the service does not exist at
        // this point.
        assertEquals(View.VISIBLE, visibility(activity, R.id.progress_wheel));

        RadioService service = startService(activity);
        // Idling lets the prepared callback run, which starts playback, hides the wheel and
        // switches the button to ic_pause.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(streamOf(1), playing(service));
        assertEquals(RadioService.State.Playing, RadioService.mState);
        assertEquals(View.GONE, visibility(activity, R.id.progress_wheel));
        assertEquals(R.drawable.ic_pause, shown(activity, R.id.radio_play));

        // Buffering start and end events from the player show and hide the wheel again, so the
        // screen keeps following the player after playback has begun.
        shadowOf(service.getPlayer()).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        assertEquals(View.VISIBLE, visibility(activity, R.id.progress_wheel));
        shadowOf(service.getPlayer()).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        assertEquals(View.GONE, visibility(activity, R.id.progress_wheel));
    }

    @Test
    public void offlineItShowsNoConnectionAndStartsNothing() {
        // With the host offline the screen reports it in a snackbar, hides the wheel and never
        // asks for the service.
        Host.goOffline();
        RadioDetailActivity activity = open(0);

        assertEquals(activity.getString(R.string.no_connection), Host.snackbar(activity));
        assertEquals(View.GONE, visibility(activity, R.id.progress_wheel));
        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void withTheServiceRunningAnotherChannelIsPlayedAndTheSameOneKept() {
        RadioService service = listenTo(0);
        MediaPlayer first = service.getPlayer();

        // Reopening the channel already playing keeps the same MediaPlayer instance, so playback
        // is not restarted.
        open(0);
        assertSame(first, service.getPlayer());

        // The running service switches to another channel without any new start command from the
        // test; idling lets the new stream prepare and start.
        open(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(streamOf(2), playing(service));
        assertEquals(RadioService.State.Playing, RadioService.mState);
    }

    @Test
    public void aSecondStartOfTheServiceReleasesThePlayerItReplaces() {
        RadioService service = listenTo(0);
        MediaPlayer first = service.getPlayer();

        // A second start command, start id 2, with another channel; the player it replaces must
        // end up released, in state END.
        service.onStartCommand(new Intent().putExtra("radio", RADIOS[1]), 0, 2);

        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
    }

    @Test
    public void thePlayButtonPausesAndResumes() {
        RadioService service = listenTo(0);
        RadioDetailActivity activity = open(0);

        // Each click flips between pausing and resuming the same player, and the icon shows the
        // action now offered: ic_play while paused, ic_pause while playing.
        activity.findViewById(R.id.radio_play).performClick();
        assertEquals(RadioService.State.Paused, RadioService.mState);
        assertFalse(service.getPlayer().isPlaying());
        assertEquals(R.drawable.ic_play, shown(activity, R.id.radio_play));

        activity.findViewById(R.id.radio_play).performClick();
        assertEquals(RadioService.State.Playing, RadioService.mState);
        assertTrue(service.getPlayer().isPlaying());
        assertEquals(R.drawable.ic_pause, shown(activity, R.id.radio_play));
    }

    @Test
    public void theVolumeMovesWithinTheMusicStreamsBounds() {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Starting one step below the top shows the upper bound: from max-1 the button press
        // reaches max, and the key press after it stays at max.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max - 1, 0);
        RadioDetailActivity activity = open(0);
        SeekBar seekBar = activity.findViewById(R.id.radio_volume_seekbar);
        assertEquals(max, seekBar.getMax());

        activity.findViewById(R.id.radio_volume_up).performClick();
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(max, seekBar.getProgress());

        // From max the key and the button each go down one step, giving max-2; the seek bar
        // follows the stream volume each time.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        activity.findViewById(R.id.radio_volume_down).performClick();
        assertEquals(max - 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(max - 2, seekBar.getProgress());

        // From progress 0, a down click leaves both volume and progress at 0, so the lower bound
        // holds as well.
        seekBar.setProgress(0);
        activity.findViewById(R.id.radio_volume_down).performClick();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(0, seekBar.getProgress());
    }

    @Test
    public void aTapOnAnotherChannelOfTheListPlaysIt() {
        RadioService service = listenTo(0);
        RadioDetailActivity activity = open(0);
        // The three channels are put into the screen's list, the adapter is told, and the list is
        // laid out so that child views exist to click.
        for (Channel radio : RADIOS) {
            activity.getRadios().add(radio);
        }
        RecyclerView list = activity.findViewById(R.id.radio_scroll);
        list.getAdapter().notifyDataSetChanged();
        Host.layOut(list);
        MediaPlayer first = service.getPlayer();

        // Row 0 is the channel already playing, so the player stays the same instance.
        list.getChildAt(0).performClick();
        assertSame(first, service.getPlayer());

        // Row 2 switches the stream, stores position 2 under "radio_position" and shows that
        // channel's image.
        list.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(streamOf(2), playing(service));
        assertEquals(2, activity.getSharedPreferences("snrtLive", 0).getInt("radio_position", -1));
        assertEquals(R.drawable.ic_drawer_about, shown(activity, R.id.radio_image));

        // The list is laid out again after the previous click changed the screen, before row 0 is
        // clicked.
        Host.layOut(list);
        list.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(streamOf(0), playing(service));
    }

    @Test
    public void reopeningWithoutAChannelShowsTheCachedOneAndTheServicesState() {
        RadioService service = listenTo(1);
        MediaPlayer playing = service.getPlayer();

        // No extras this time: the screen shows the channel cached by the earlier open (r1) and
        // takes the play button's icon from the running service, without touching its player.
        RadioDetailActivity activity = Robolectric.buildActivity(RadioDetailActivity.class).setup().get();

        assertEquals(R.drawable.home_img, shown(activity, R.id.radio_image));
        assertEquals(R.drawable.ic_pause, shown(activity, R.id.radio_play));
        assertSame(playing, service.getPlayer());
        assertTrue(playing.isPlaying());
    }

    @Test
    public void aStreamErrorStopsTheWheelAndSaysSo() {
        RadioDetailActivity activity = open(0);
        RadioService service = startService(activity);

        // The error is raised before the main looper has been idled.
        shadowOf(service.getPlayer()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);

        assertEquals(View.GONE, visibility(activity, R.id.progress_wheel));
        assertEquals(activity.getString(R.string.error_radio), ShadowToast.getTextOfLatestToast());
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(service.getPlayer()).getState());

        // After playRadio with another channel, a second error leaves the player in ERROR rather
        // than IDLE.
        service.playRadio(RADIOS[1]);
        shadowOf(service.getPlayer()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(ShadowMediaPlayer.State.ERROR, shadowOf(service.getPlayer()).getState());
    }

    @Test
    public void anUpdateUiBroadcastClosesTheScreen() {
        RadioDetailActivity activity = open(0);

        // LocalBroadcastManager delivers through the main looper, hence the idle before checking
        // that the screen is finishing.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("updateui"));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
    }
}
