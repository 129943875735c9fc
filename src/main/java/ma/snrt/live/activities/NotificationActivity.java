/*
 * Has no screen: it runs when a notification's dismiss action fires, stops radio playback and
 * closes. getDismissIntent builds the PendingIntent that launches it. onCreate cancels the
 * notifications and stops RadioService both through its static method and through stopService. It
 * then sends a local "updateui" broadcast and finishes.
 */
package ma.snrt.live.activities;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ma.snrt.live.services.RadioService;

public class NotificationActivity extends Activity {
    public static final String NOTIFICATION_ID = "NOTIFICATION_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final NotificationManager notificationController = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The id falls back to -1 when the extra is absent; the cancelAll call that follows clears
        // every notification either way.
        final int notificationId = getIntent().getIntExtra(NOTIFICATION_ID, -1);
        notificationController.cancel(notificationId);
        notificationController.cancelAll();
        Log.e("", "stopService from notif");
        RadioService.stopService();
        stopService(new Intent(this, RadioService.class));
        Intent intent = new Intent("updateui");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        finish();
    }

    /**
     * Uses request code 0 and a fixed action; since intent matching ignores extras, and
     * FLAG_UPDATE_CURRENT is not set, a later call returns the existing PendingIntent with its
     * first NOTIFICATION_ID.
     */
    public static PendingIntent getDismissIntent(int notificationId, Context context) {
        Intent intent = new Intent(context, NotificationActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        intent.putExtra(NOTIFICATION_ID, notificationId);
        intent.setAction("CLOSE_ACTION");
        PendingIntent dismissIntent =
                PendingIntent.getActivity(context, 0, intent,
                        PendingIntent.FLAG_IMMUTABLE);
        return dismissIntent;
    }
}
