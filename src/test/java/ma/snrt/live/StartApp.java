package ma.snrt.live;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import ma.snrt.live.models.Channel;
import ma.snrt.live.utils.Utils;

/**
 * Runs the app in its host, Robolectric, and writes a picture of one screen to target/. Not part
 * of the test run; the README gives the command:
 * -Dactivity=MainActivity (the default), RadioDetailActivity, EBPlayerActivity or ChannelDetailActivity;
 * -Dchannel='{"url":…,"title":…,"img_url":…,"isTv":…}' the channel that the screen is opened with;
 * -Dlang=ar or fr, the language already chosen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        String name = System.getProperty("activity", "MainActivity");
        Context context = RuntimeEnvironment.getApplication();
        String lang = System.getProperty("lang");
        // The language is stored with isFirstLaunch set to false, so the screen opens as if the
        // language had already been chosen.
        if (lang != null) {
            context.getSharedPreferences("snrt", 0).edit()
                    .putString("lang", lang).putBoolean("isFirstLaunch", false).commit();
        }
        // The name must be a class in ma.snrt.live.activities that extends Activity; otherwise
        // forName or asSubclass throws.
        Class<? extends Activity> screen = Class.forName("ma.snrt.live.activities." + name).asSubclass(Activity.class);
        Intent intent = new Intent(context, screen);
        String json = System.getProperty("channel");
        if (json != null) {
            Channel channel = Utils.getGson().fromJson(json, Channel.class);
            // The host's media player plays this stream: it prepares and runs for an hour.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(channel.getUrl().replace("_token", "")),
                    new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
            // The radio screen reads its channel under "radio" and the others read it under
            // "channel"; position 0 goes with either.
            intent.putExtra(name.equals("RadioDetailActivity") ? "radio" : "channel", channel).putExtra("position", 0);
        }
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        // The host starts the service that the screen asks for, and lets the banner's request end.
        Intent service = shadowOf(activity).getNextStartedService();
        // A screen that starts no service gives null, and then this step is skipped.
        if (service != null) {
            // startCommand(0, 1) passes no flags and a start id of 1.
            Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class),
                    service).create().startCommand(0, 1);
        }
        // Forty rounds of 50 ms give about two seconds, both of real time for work on other
        // threads and of main-looper time for posted and delayed messages.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }

        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        View window = activity.getWindow().getDecorView();
        // The window is laid out at the size set by the @Config qualifiers: 360x640 dp at xhdpi is
        // 720x1280 pixels.
        window.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
        Bitmap picture = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The file is named after the screen and the language, for example
        // target/MainActivity-fr.png; the target directory must already exist, or FileOutputStream
        // throws.
        File file = new File("target", name + (lang == null ? "" : "-" + lang) + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 is ignored.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + file.getAbsolutePath());
    }
}
