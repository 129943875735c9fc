package ma.snrt.live.activities;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ma.snrt.live.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithItsTabsAndDrawerEntries() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("التلفزيون", ((TextView) activity.findViewById(R.id.main_tv_text)).getText().toString());
        assertEquals("الإذاعة", ((TextView) activity.findViewById(R.id.main_radio_text)).getText().toString());
        ListView drawer = activity.findViewById(R.id.navigation_list);
        assertEquals(2, drawer.getAdapter().getCount());
    }
}
