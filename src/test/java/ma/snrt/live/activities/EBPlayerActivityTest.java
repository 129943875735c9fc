/*
 * Opens EBPlayerActivity under Robolectric for a TV channel, with the React Native and radio
 * service singletons cleared before each test. It checks what opening sets up: the notification
 * cleared, the radio service stopped, a banner requested, a ReactRootView mounted with the
 * channel's properties and player settings, and one full-screen emit. Leaving is checked by
 * counting the Application's lifecycle callbacks and the root view's children. A configuration
 * change is checked through the broadcast it sends.
 */
package ma.snrt.live.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ViewGroup;

import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.ReactContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

import ma.snrt.live.Host;
import ma.snrt.live.R;
import ma.snrt.live.models.Channel;
import ma.snrt.live.services.RadioService;

@RunWith(RobolectricTestRunner.class)
public class EBPlayerActivityTest {

    private ActivityController<EBPlayerActivity> controller;
    private EBPlayerActivity activity;

    @Before
    public void forgetEarlierPlayers() throws ReflectiveOperationException {
        // Both singletons hold static state that would otherwise carry a previous test's player or
        // radio into this one.
        Host.forgetReactNative();
        Host.forgetRadioService();
    }

    private void open() {
        // The URL contains "_token", which the props checked below are expected to lose.
        Channel channel = new Channel("http://tv.example/live/hls_snrt_token/index.m3u8", "tv1", "ic_launcher", true);
        channel.setTitle("TV 1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EBPlayerActivity.class).putExtra("channel", channel);
        controller = Robolectric.buildActivity(EBPlayerActivity.class, intent).setup();
        activity = controller.get();
    }

    private ViewGroup container() {
        return activity.findViewById(R.id.player);
    }

    /** What the player, in JavaScript, would have been sent. */
    private static List<String> sentToPlayer() {
        return ShadowLog.getLogsForTag(ReactContext.TAG).stream().map(log -> log.msg)
                .filter(msg -> msg.startsWith("emit ")).collect(Collectors.toList());
    }

    @Test
    public void openingStartsThePlayerForTheChannel() {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posted before opening, so the check below can see that opening removes it.
        notifications.notify(12345, new Notification.Builder(context, "all_notifications").build());
        // Creates a running RadioService so that opening the player can be seen to stop it.
        ServiceController<RadioService> radio = Robolectric.buildService(RadioService.class).create();

        open();

        assertNull(shadowOf(notifications).getNotification(12345));
        assertTrue(shadowOf(radio.get()).isStoppedBySelf());
        // The banner request is observed only as a log line under the Ads tag.
        assertTrue(ShadowLog.getLogsForTag("Ads").stream().anyMatch(log -> log.msg.equals("banner requested")));
        // The player's ReactRootView is expected as the first child of the R.id.player container.
        ReactRootView root = (ReactRootView) container().getChildAt(0);
        assertEquals("EBPlayerModule", root.getJSModuleName());
        Bundle props = root.getAppProperties();
        // "/hls_snrt_token/" becomes "/hls_snrt/": the "_token" part of the channel URL is removed
        // before it reaches the player.
        assertEquals("http://tv.example/live/hls_snrt/index.m3u8", props.getString("channel_url"));
        assertEquals("TV 1", props.getString("channel_title"));
        assertEquals("https://libs.beldevel.io/android/snrt/config.json", props.getString("config_url"));
        assertEquals("#42e7ff", props.getString("primary_color"));
        assertTrue(props.containsKey("unique_id"));
        Bundle settings = props.getBundle("player_setting");
        // The default passed to getBoolean is true, so each check passes only if the setting is
        // present and stored as false.
        assertFalse(settings.getBoolean("disablePlayerControl", true));
        for (String flag : new String[]{"disablePortraitView", "needToken", "hideQualitySelectionOption", "disableSeekSlider"}) {
            assertFalse(flag, settings.getBoolean(flag, true));
        }
        // Exactly one event is sent on opening: full screen switched on.
        assertEquals(List.of("emit onSwitchFullScreen {switchFullScreen=true}"), sentToPlayer());
    }

    @Test
    public void leavingReleasesThePlayer() throws ReflectiveOperationException {
        // Application's private callback list, read by reflection, shows registrations made by the
        // screen.
        Field field = Application.class.getDeclaredField("mActivityLifecycleCallbacks");
        field.setAccessible(true);
        List<?> callbacks = (List<?>) field.get(RuntimeEnvironment.getApplication());
        int before = callbacks.size();
        open();
        ReactRootView root = (ReactRootView) container().getChildAt(0);
        // Opening registers exactly one lifecycle callback.
        assertEquals(before + 1, callbacks.size());

        // Runs the remaining lifecycle steps in the order the platform would.
        controller.pause().stop().destroy();

        assertEquals(0, container().getChildCount());
        assertNull(root.getJSModuleName());
        // Destroying removes the player view, unmounts its JS module and unregisters the callback
        // that opening added.
        assertEquals(before, callbacks.size());
    }

    @Test
    public void aConfigurationChangeIsBroadcast() {
        open();
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;

        // Robolectric recreates the activity here unless the screen handles this change itself.
        // The final assertSame-style check shows the same instance survives.
        controller.configurationChange(landscape);

        // Takes the first broadcast whose action is "onConfigurationChanged" and reads the
        // Configuration it carries in newConfig.
        Intent broadcast = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(intent -> "onConfigurationChanged".equals(intent.getAction())).findFirst().get();
        assertEquals(Configuration.ORIENTATION_LANDSCAPE,
                ((Configuration) broadcast.getParcelableExtra("newConfig")).orientation);
        assertEquals(activity, controller.get());
    }
}
