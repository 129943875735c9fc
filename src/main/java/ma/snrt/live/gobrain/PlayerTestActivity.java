/*
 * Creates a test player screen that keeps the display awake, cancels one posted notification by
 * its id, and stops the radio service as soon as the activity is created.
 */
package ma.snrt.live.gobrain;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;

import ma.snrt.live.R;
import ma.snrt.live.services.RadioService;

public class PlayerTestActivity extends Activity {

    private static final String TAG = PlayerTestActivity.class.getCanonicalName();

    @Override
    protected void onCreate(
            Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player_test);
        // Keep Screen On
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Kill Notification
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The null check guards against getSystemService returning no manager.
        if (notificationManager != null) {
            notificationManager.cancel(12345);
        }
        // Stop RadioService
        RadioService.getService();
        RadioService.stopService();
    }
}
