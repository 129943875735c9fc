package ma.snrt.live.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class CallReceiver extends BroadcastReceiver {

    TelephonyManager telManager;
    Context context;
    /** Set when a ringing call paused a playing radio, so that only then does idle resume it. */
    boolean pausedByCall;


    /**
     * Each broadcast registers phoneListener again on the TelephonyManager; it is one field
     * instance, so repeat broadcasts re-register the same listener.
     */
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        telManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    private final PhoneStateListener phoneListener = new PhoneStateListener() {
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    break;

                // Ringing pauses playback; a null service or a player in a bad state throws, and
                // the empty catch ignores that.
                case TelephonyManager.CALL_STATE_RINGING:
                    try {
                        if (RadioService.isPlaying())
                            pausedByCall = true;
                        RadioService.getService().pauseRadio();
                    } catch (Exception ex) {
                    }
                    break;

                // Idle also fires after a call ends, so playback that the call paused resumes; a
                // radio the user paused stays paused.
                case TelephonyManager.CALL_STATE_IDLE:
                    try {
                        if (pausedByCall)
                            RadioService.getService().startRadio();
                    } catch (Exception ex) {
                    }
                    pausedByCall = false;
                    break;
            }
        }

    };
}
