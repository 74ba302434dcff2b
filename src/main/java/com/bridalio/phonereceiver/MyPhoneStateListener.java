/*
 * Pauses the activity's audio when a call starts ringing and resumes it when the phone returns to
 * idle, through a shared static activity reference; the off-hook state is only logged.
 */
package com.bridalio.phonereceiver;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.bridalio.activity.MainActivity;
import com.bridalio.utils.Log;

public class MyPhoneStateListener extends PhoneStateListener {
    /**
     * Shared by every listener instance; while it is null, state changes are logged and nothing
     * else happens.
     */
    public static MainActivity controller = null;

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {

        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
            	Log.i("PHONE STATE IDLE");
            	if (controller != null) {
            		controller.resumeAudio();
            	}
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
            	// No resume here, so audio paused during ringing stays paused until the call ends
            	// and the state returns to idle.
            	Log.i("PHONE STATE OFFHOOK");
                break;
            case TelephonyManager.CALL_STATE_RINGING:
            	Log.i("PHONE STATE RINGING");
            	if (controller != null) {
            		controller.pauseAudio();
            	}
                break;
            default:
                break;
        }

    }

}
