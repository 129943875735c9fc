/*
 * Opens EBPlayerActivity under Robolectric, then takes the EBPlayerManager it holds and the
 * PlayerController module from the React context of the ReactNativeManager singleton. Commands
 * from Java are checked as "emit" lines logged under ReactContext's tag. Events from the player
 * are checked by calling the module's handlers directly and recording what a test listener hears.
 * The setup clears the singletons before each test and clears the log after opening, so each test
 * sees only its own traffic.
 */
package com.beldevel.ebrnsdkmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.beldevel.ebrnsdkmodule.controls.PlayerController;
import com.beldevel.ebrnsdkmodule.listener.MediaData;
import com.beldevel.ebrnsdkmodule.listener.PlayerEventListener;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import ma.snrt.live.Host;
import ma.snrt.live.activities.EBPlayerActivity;
import ma.snrt.live.models.Channel;

/** The player module's Java side, on the player screen as the app opens it. */
@RunWith(RobolectricTestRunner.class)
public class EBPlayerManagerTest {

    private EBPlayerActivity activity;
    private EBPlayerManager manager;
    private PlayerController module;
    /**
     * Names of the callbacks heard, in order of arrival.
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * The MediaData passed to onLoad and onProgress, in the same order as their entries in heard.
     */
    private final List<MediaData> data = new ArrayList<>();

    private final PlayerEventListener listener = new PlayerEventListener() {
        @Override
        public void onBack() {
            heard.add("back");
        }

        @Override
        public void onLoad(MediaData mediaData) {
            heard.add("load");
            data.add(mediaData);
        }

        @Override
        public void onProgress(MediaData mediaData) {
            heard.add("progress");
            data.add(mediaData);
        }
    };

    @Before
    public void openThePlayer() throws ReflectiveOperationException {
        // Clears the static ReactNativeManager and PlayerControllerEventEmitter instances so that
        // this screen builds new ones rather than reusing a previous test's.
        Host.forgetReactNative();
        Channel channel = new Channel("http://tv.example/hls_snrt_token/index.m3u8", "tv1", "ic_launcher", true);
        activity = Robolectric.buildActivity(EBPlayerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EBPlayerActivity.class).putExtra("channel", channel))
                .setup().get();
        // Reads the screen's playerManager field by reflection, since the test drives the manager
        // the screen itself created.
        Field field = EBPlayerActivity.class.getDeclaredField("playerManager");
        field.setAccessible(true);
        manager = (EBPlayerManager) field.get(activity);
        ReactContext context = ReactNativeManager.rnManager().rnInstanceManager.getCurrentReactContext();
        module = context.getNativeModule(PlayerController.class);
        // Drops the log lines produced while opening, such as the full-screen emit that opening
        // sends, so sentToPlayer holds only what the test triggers.
        ShadowLog.clear();
    }

    /** What the player, in JavaScript, would have been sent. */
    private static List<String> sentToPlayer() {
        // Keeps, in logged order, only messages under ReactContext's tag that begin with "emit ".
        return ShadowLog.getLogsForTag(ReactContext.TAG).stream().map(log -> log.msg)
                .filter(msg -> msg.startsWith("emit ")).collect(Collectors.toList());
    }

    @Test
    public void commandsReachThePlayerAsTheirEvents() {
        manager.play();
        manager.pause();
        // The expected event carries seekTime=1.5, which is the 1500 given here divided by 1000.
        manager.seek(1500);
        manager.switchFullScreen(false);
        manager.switchResolution(720);
        // A height of 0 is expected to be sent as isAuto=true, with height still 0, while 720 is
        // sent as isAuto=false.
        manager.switchResolution(0);
        manager.switchResource("TV 2", "http://tv.example/tv2.m3u8");

        assertEquals(List.of(
                "emit onPlay null",
                "emit onPause null",
                "emit onSeek {seekTime=1.5}",
                "emit onSwitchFullScreen {switchFullScreen=false}",
                "emit onSwitchResolution {isAuto=false, height=720}",
                "emit onSwitchResolution {isAuto=true, height=0}",
                "emit onChangeResource {videoUri=http://tv.example/tv2.m3u8, videoTitle=TV 2}"), sentToPlayer());
    }

    @Test
    public void thePlayersEventsReachTheScreensListenerOnceItAsksForThem() {
        // Before setEbPlayerEventListener is called, onLoad leaves no line under the EBPLAYER tag.
        module.onLoad(Arguments.createMap());
        assertTrue(ShadowLog.getLogsForTag("EBPLAYER").isEmpty());
        module.setEbPlayerEventListener();
        module.onLoad(Arguments.createMap());
        assertEquals("start playing media", ShadowLog.getLogsForTag("EBPLAYER").get(0).msg);

        // The module is asked again after the manager receives the test listener. The events that
        // follow are the ones this listener is expected to hear.
        manager.setPlayerEventListener(listener);
        module.setEbPlayerEventListener();
        WritableMap load = Arguments.createMap();
        load.putInt("currentTime", 5);
        load.putInt("duration", 60);
        load.putString("tracksGroup", "{\"video\":[{\"bitrate\":800000,\"codec\":\"avc1\",\"width\":1280,\"height\":720}],"
                + "\"audio\":[{\"type\":\"audio\",\"title\":\"Arabe\",\"language\":\"ar\"}]}");
        module.onLoad(load);
        // The null payloads to onLoad and onProgress add nothing to heard, as the expected list of
        // exactly three entries shows.
        module.onLoad(null);
        WritableMap progress = Arguments.createMap();
        progress.putInt("currentTime", 7);
        progress.putInt("seekableTime", 30);
        module.onProgress(progress);
        module.onProgress(null);
        module.onBack();

        assertEquals(List.of("load", "progress", "back"), heard);
        MediaData loaded = data.get(0);
        assertEquals(5, loaded.positionMs);
        assertEquals(60, loaded.durationMs);
        assertEquals(720, loaded.videoTracks.get(0).height);
        assertEquals("ar", loaded.audioTracks.get(0).language);
        assertTrue(loaded.textTracks.isEmpty());
        MediaData progressed = data.get(1);
        assertEquals(7, progressed.positionMs);
        assertEquals(30, progressed.seekableMs);
        // The progress map has no duration key, so durationMs is expected to be -1.
        assertEquals(-1, progressed.durationMs);
    }

    @Test
    public void stopUnmountsThePlayerOnTheMainThread() {
        ReactRootView root = ReactNativeManager.rnManager().rnRootView;
        module.stop();
        // Straight after stop the root view still names its JS module. The unmount happens only
        // once the main looper runs its queued work.
        assertNotNull(root.getJSModuleName());

        shadowOf(Looper.getMainLooper()).idle();

        assertNull(root.getJSModuleName());
        assertNull(ReactNativeManager.rnManager().rnRootView);
        // After that work runs, the manager has released both the root view and the listener.
        assertNull(ReactNativeManager.rnManager().playerEventListener);
    }

    @Test
    public void itFollowsOnlyItsOwnScreensLifecycleAndOnceHoweverOftenItStarts() throws ReflectiveOperationException {
        // Reads Application's private list of lifecycle callbacks so that registrations can be
        // counted.
        Field field = Application.class.getDeclaredField("mActivityLifecycleCallbacks");
        field.setAccessible(true);
        List<?> callbacks = (List<?>) field.get(RuntimeEnvironment.getApplication());
        int registered = callbacks.size();
        // A second start for the same activity must leave the count of registered callbacks
        // unchanged.
        manager.start(activity);
        assertEquals(registered, callbacks.size());

        // Creating and destroying an unrelated activity must not unmount the player, which still
        // names its JS module afterwards.
        Robolectric.buildActivity(Activity.class).setup().destroy();
        assertNotNull(ReactNativeManager.rnManager().rnRootView.getJSModuleName());
    }
}
