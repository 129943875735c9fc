/*
 * Shows channels through ChannelAdapter in the main screen's grid and checks what a click on a row
 * starts. A TV channel starts EBPlayerActivity and records isTV as true when online, while offline
 * it only shows a snackbar; a radio starts RadioDetailActivity with its index. Two preference
 * files are involved: the adapter gets "snrtLive", where the playing radio's position lives, while
 * isTV sits in "SNRTLIVE". While a RadioService exists, the row at the stored position gets the
 * radio background.
 */
package ma.snrt.live.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import ma.snrt.live.Host;
import ma.snrt.live.R;
import ma.snrt.live.activities.EBPlayerActivity;
import ma.snrt.live.activities.MainActivity;
import ma.snrt.live.activities.RadioDetailActivity;
import ma.snrt.live.models.Channel;
import ma.snrt.live.services.RadioService;

@RunWith(RobolectricTestRunner.class)
public class ChannelAdapterTest {

    private MainActivity activity;
    private GridView grid;

    @Before
    public void startMainScreen() throws ReflectiveOperationException {
        Host.forgetRadioService();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        grid = activity.findViewById(R.id.main_listview);
        // Consumes whatever MainActivity started while being set up, so a later
        // getNextStartedActivity returns only what a click started.
        shadowOf(activity).getNextStartedActivity();
    }

    private static Channel channel(String id, boolean isTv) {
        Channel channel = new Channel("http://stream.example/" + id, id, "ic_launcher", isTv);
        channel.setTitle(id);
        return channel;
    }

    /** Shows the channels in the main screen's grid, as MainActivity does with its own lists. */
    private View row(int position, Channel... channels) {
        SharedPreferences prefs = activity.getSharedPreferences("snrtLive", 0);
        grid.setAdapter(new ChannelAdapter(new ArrayList<>(Arrays.asList(channels)), activity, prefs, "ar"));
        Host.layOut(grid);
        return grid.getChildAt(position);
    }

    private boolean keptAsTv() {
        return activity.getSharedPreferences("SNRTLIVE", 0).getBoolean("isTV", false);
    }

    @Test
    public void aTvChannelOpensThePlayerWhileOnline() {
        Channel tv = channel("tv1", true);
        // isTV is forced to false first, so reading true afterwards can only come from the click.
        activity.getSharedPreferences("SNRTLIVE", 0).edit().putBoolean("isTV", false).commit();

        row(0, tv).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(EBPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("tv1", ((Channel) started.getSerializableExtra("channel")).getId());
        assertTrue(keptAsTv());
    }

    @Test
    public void aTvChannelOfflineShowsNoConnectionAndStartsNothing() {
        Host.goOffline();
        activity.getSharedPreferences("SNRTLIVE", 0).edit().putBoolean("isTV", false).commit();

        row(0, channel("tv1", true)).performClick();

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.no_connection), Host.snackbar(activity));
        // Offline the flag stays false: nothing is recorded when nothing is started.
        assertFalse(keptAsTv());
    }

    @Test
    public void aRadioOpensTheRadioScreenWithItsPosition() {
        row(1, channel("r0", false), channel("r1", false)).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(RadioDetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("r1", ((Channel) started.getSerializableExtra("radio")).getId());
        assertEquals(1, started.getIntExtra("position", -1));
        // Opening a radio does not set isTV to true.
        assertFalse(keptAsTv());
    }

    @Test
    public void thePlayingRadiosRowIsMarkedWhileTheServiceRuns() {
        // The service is only created, never started or given a radio; that alone makes the
        // adapter treat it as running.
        Robolectric.buildService(RadioService.class).create();
        activity.getSharedPreferences("snrtLive", 0).edit().putInt("radio_position", 1).commit();

        row(0, channel("r0", false), channel("r1", false));

        // With "radio_position" set to 1, only row 1 gets radio_bg and row 0 keeps channel_bg.
        assertEquals(R.drawable.channel_bg, shadowOf(grid.getChildAt(0).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.radio_bg, shadowOf(grid.getChildAt(1).getBackground()).getCreatedFromResId());
    }
}
