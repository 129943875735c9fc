package ma.snrt.live;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.beldevel.ebrnsdkmodule.ReactNativeManager;
import com.beldevel.ebrnsdkmodule.controls.PlayerControllerEventEmitter;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import ma.snrt.live.services.RadioService;

/**
 * What the tests need of the host beyond Robolectric's own calls: the app's static radio service
 * and React Native manager put back between tests, the network taken away, views laid out and
 * the Snackbar's text read.
 */
public final class Host {

    private Host() {
    }

    /** RadioService keeps its last instance and player in static fields that outlive a test. */
    public static void forgetRadioService() throws ReflectiveOperationException {
        for (String name : new String[]{"service", "mediaPlayer"}) {
            Field field = RadioService.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // The state is static too, so it is set back to Stopped along with the fields.
        RadioService.mState = RadioService.State.Stopped;
    }

    /** The React Native manager and the player's event emitter are process-wide singletons. */
    public static void forgetReactNative() throws ReflectiveOperationException {
        for (Class<?> type : new Class<?>[]{ReactNativeManager.class, PlayerControllerEventEmitter.class}) {
            // Each class must keep a static field named "instance"; if it is renamed,
            // getDeclaredField throws.
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            // The receiver is null because the field is static.
            field.set(null, null);
        }
    }

    public static void goOffline() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what Utils.isOnline reads as offline.
        shadowOf(manager).setActiveNetworkInfo(null);
    }

    /** Lays a view out at a phone's size, so that lists make their rows. */
    public static void layOut(View view) {
        // The size is exact, 720 by 1280 pixels, so the view gets it whatever it asks for.
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 720, 1280);
    }

    /** The text of the Snackbar that the screen shows, or null. */
    public static String snackbar(Activity activity) {
        // Posted main-thread work runs first, so a Snackbar still in the queue has appeared.
        shadowOf(Looper.getMainLooper()).idle();
        View text = activity.getWindow().getDecorView()
                .findViewById(com.google.android.material.R.id.snackbar_text);
        // When the window has no Snackbar text view, this returns null.
        return text == null ? null : ((TextView) text).getText().toString();
    }
}
