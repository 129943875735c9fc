/*
 * Opens ChannelDetailActivity for a TV channel under Robolectric and drives its VideoView by
 * calling the prepared and error listeners that the screen registered on it. The first test
 * follows the normal path. A non-cancelable buffering dialog is shown, the stream path and a
 * MediaController are set, and a posted notification is gone. Then, on prepare, the dialog closes,
 * RadioService is stopped and the video starts. The second test shows that an error closes the
 * dialog without opening another and explains the error in a Snackbar, whose text changes once the
 * network is gone.
 */
package ma.snrt.live.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.lang.reflect.Field;

import ma.snrt.live.Host;
import ma.snrt.live.R;
import ma.snrt.live.models.Channel;
import ma.snrt.live.services.RadioService;

@RunWith(RobolectricTestRunner.class)
public class ChannelDetailActivityTest {

    private static ChannelDetailActivity open() {
        Channel channel = new Channel("http://tv.example/tv1.m3u8", "tv1", "ic_launcher", true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChannelDetailActivity.class).putExtra("channel", channel);
        return Robolectric.buildActivity(ChannelDetailActivity.class, intent).setup().get();
    }

    private static VideoView video(ChannelDetailActivity activity) {
        return activity.findViewById(R.id.channel_videoview);
    }

    @Test
    public void theChannelPlaysOnceItIsPrepared() throws ReflectiveOperationException {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posts a notification with id 12345 before opening, so the check below can see that
        // opening removes it.
        notifications.notify(12345, new Notification.Builder(context, "all_notifications").build());

        ChannelDetailActivity activity = open();

        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(activity.getString(R.string.buffering), shadowOf(dialog).getMessage().toString());
        assertEquals("http://tv.example/tv1.m3u8", shadowOf(video(activity)).getVideoPath());
        // VideoView keeps its controller in mMediaController, which is read by reflection to
        // confirm the screen attached one.
        Field controller = VideoView.class.getDeclaredField("mMediaController");
        controller.setAccessible(true);
        assertNotNull(controller.get(video(activity)));
        assertNull(shadowOf(notifications).getNotification(12345));

        // Calls the screen's own prepared listener directly, with a fresh MediaPlayer.
        shadowOf(video(activity)).getOnPreparedListener().onPrepared(new MediaPlayer());

        assertFalse(dialog.isShowing());
        assertEquals(RadioService.class.getName(),
                shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        assertEquals(ShadowVideoView.START, shadowOf(video(activity)).getCurrentVideoState());
    }

    @Test
    public void aPlaybackErrorSaysWhyInsteadOfTheVideoViewsDialog() {
        ChannelDetailActivity activity = open();
        Dialog buffering = ShadowDialog.getLatestDialog();

        // Returning true from onError tells VideoView the error was handled, so it shows no error
        // dialog of its own. assertSame confirms that the latest dialog is still the buffering
        // one.
        assertTrue(shadowOf(video(activity)).getOnErrorListener().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
        assertFalse(buffering.isShowing());
        assertSame(buffering, ShadowDialog.getLatestDialog());
        assertEquals(activity.getString(R.string.error_video), Host.snackbar(activity));

        ChannelDetailActivity offline = open();
        // The network is removed only after this second screen opens and before its error, so the
        // Snackbar reads no_connection instead of error_video.
        Host.goOffline();
        shadowOf(video(offline)).getOnErrorListener().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(offline.getString(R.string.no_connection), Host.snackbar(offline));
    }
}
