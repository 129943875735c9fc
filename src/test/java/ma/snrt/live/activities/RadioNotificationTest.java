/*
 * Plays one radio through the detail screen and the service it asks for, then checks the
 * notification the service posts under id 12345 and the two ways the radio is shut down. Setup
 * leaves the screen, the service controller and the notification manager in fields every test
 * uses. Opening NotificationActivity with the close action's saved intent acts as a tap on that
 * action; opening PlayerTestActivity is the other way the radio is stopped.
 */
package ma.snrt.live.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import ma.snrt.live.Host;
import ma.snrt.live.R;
import ma.snrt.live.gobrain.PlayerTestActivity;
import ma.snrt.live.models.Channel;
import ma.snrt.live.services.RadioService;

/** The radio's notification and what closes the radio: its close action and the player test screen. */
@RunWith(RobolectricTestRunner.class)
public class RadioNotificationTest {

    private RadioDetailActivity screen;
    /**
     * The controller is kept instead of the service so a test can still run the service's destroy
     * step.
     */
    private ServiceController<RadioService> service;
    private NotificationManager notifications;

    @Before
    public void playARadio() throws ReflectiveOperationException {
        Host.forgetRadioService();
        Channel radio = new Channel("http://radio.example/r0.mp3", "r0", "ic_launcher", false);
        radio.setTitle("Radio 0");
        // This URL has no "_token" part, so its MediaInfo is registered under the URL as it is.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(radio.getUrl()), new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RadioDetailActivity.class)
                .putExtra("radio", radio).putExtra("position", 0);
        screen = Robolectric.buildActivity(RadioDetailActivity.class, intent).setup().get();
        // Robolectric only records the screen's startService, so the service is built from that
        // intent and given its start command here; idling then lets the player prepare and the
        // notification appear.
        service = Robolectric.buildService(RadioService.class, shadowOf(screen).getNextStartedService())
                .create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        notifications = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void playingARadioShowsItsNotificationWithACloseAction() {
        Notification notification = shadowOf(notifications).getNotification(12345);

        assertEquals("all_notifications", notification.getChannelId());
        assertEquals("Radio 0", shadowOf(notification).getContentText());
        // Both the content intent and the close action are PendingIntents; Robolectric keeps the
        // intent each wraps and returns it through getSavedIntent.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        Notification.Action close = notification.actions[0];
        assertEquals(screen.getString(R.string.close), close.title.toString());
        Intent closing = shadowOf(close.actionIntent).getSavedIntent();
        assertEquals(NotificationActivity.class.getName(), closing.getComponent().getClassName());
        assertEquals(12345, closing.getIntExtra(NotificationActivity.NOTIFICATION_ID, -1));
    }

    @Test
    public void theCloseActionStopsTheRadioAndClosesItsScreen() {
        Notification notification = shadowOf(notifications).getNotification(12345);
        Intent closing = shadowOf(notification.actions[0].actionIntent).getSavedIntent();

        // Launching the close action's intent directly acts as the user tapping Close on the
        // notification.
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class, closing).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        // The service both stopped itself and was stopped through the application, which records
        // it as the next stopped service.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(RadioService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        // Robolectric does not destroy a service when it stops, so onDestroy is run here before
        // checking the Stopped state.
        service.destroy();
        assertEquals(RadioService.State.Stopped, RadioService.mState);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void thePlayerTestScreenKeepsTheScreenOnAndStopsTheRadio() {
        // Opening the player test screen alone must keep the screen on, remove the radio
        // notification and make the service stop itself; mState then reads Paused, not Stopped.
        PlayerTestActivity activity = Robolectric.buildActivity(PlayerTestActivity.class).setup().get();

        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertNull(shadowOf(notifications).getNotification(12345));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(RadioService.State.Paused, RadioService.mState);
    }
}
