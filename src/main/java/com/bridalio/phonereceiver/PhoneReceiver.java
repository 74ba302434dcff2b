/*
 * Each time a broadcast arrives, creates the shared call-state listener if it does not exist yet
 * and registers it with the telephony service for call-state changes.
 */
package com.bridalio.phonereceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class PhoneReceiver extends BroadcastReceiver {
	// One listener for the process: registering it again replaces its registration.
	static MyPhoneStateListener phoneListener;

	@Override
	public void onReceive(Context context, Intent intent) {
		
		if (phoneListener == null) phoneListener = new MyPhoneStateListener();

	    TelephonyManager telephony = (TelephonyManager) 
	    context.getSystemService(Context.TELEPHONY_SERVICE);
	// The listener is kept in a static field, so it stays referenced after this onReceive call
	// returns.
	telephony.listen(phoneListener,PhoneStateListener.LISTEN_CALL_STATE);

      
    }
}
