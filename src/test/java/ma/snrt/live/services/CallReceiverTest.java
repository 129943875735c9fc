/*
 * Plays a radio through a created RadioService and moves the shadow telephony manager's call state
 * to check how a call acts on playback. Setup sends the phone-state broadcast and idles once, so
 * whatever handles it is in place before any test changes the call state. A ringing call pauses a
 * playing radio and the return to idle resumes it; a radio the user paused stays paused, and with
 * no service the state stays Stopped.
 */
package ma.snrt.live.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import ma.snrt.live.Host;
import ma.snrt.live.models.Channel;

@RunWith(RobolectricTestRunner.class)
public class CallReceiverTest {

    private TelephonyManager telephony;

    @Before
    public void listenToCalls() throws ReflectiveOperationException {
        Host.forgetRadioService();
        Context context = RuntimeEnvironment.getApplication();
        telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Broadcast delivery runs on the main looper, so the idle is needed for the broadcast to
        // be handled within setup.
        context.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static RadioService playARadio() {
        Channel radio = new Channel("http://radio.example/r0.mp3", "r0", "ic_launcher", false);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(radio.getUrl()), new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        // The service is created but given no start command; playRadio is called on it directly,
        // and idling lets the player prepare and start.
        RadioService service = Robolectric.buildService(RadioService.class).create().get();
        service.playRadio(radio);
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    @Test
    public void aCallPausesThePlayingRadioAndItsEndStartsItAgain() {
        MediaPlayer player = playARadio().getPlayer();

        // Setting the call state on the shadow tells registered phone-state listeners; the idle
        // lets any work they post run.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RadioService.State.Paused, RadioService.mState);
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());

        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RadioService.State.Playing, RadioService.mState);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
    }

    @Test
    public void aRadioThatTheUserPausedStaysPausedThroughACall() {
        // The pause comes from the user before the call, so when the call ends the radio must not
        // be restarted.
        playARadio().pauseRadio();

        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // A further phone-state broadcast after the call ends still leaves the user's pause in
        // place.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(RadioService.State.Paused, RadioService.mState);
    }

    @Test
    public void withNoServiceACallDoesNothing() {
        // No service was created in this test, so the call changes reach nothing and mState keeps
        // its Stopped value.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(RadioService.State.Stopped, RadioService.mState);
    }
}
