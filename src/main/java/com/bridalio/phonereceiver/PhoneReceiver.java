package com.bridalio.phonereceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class PhoneReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		// Every broadcast creates and registers a separate listener instance.
		MyPhoneStateListener phoneListener = new MyPhoneStateListener();

	    TelephonyManager telephony = (TelephonyManager) 
	    context.getSystemService(Context.TELEPHONY_SERVICE);
	// The listener receives call-state changes through onCallStateChanged, starting from the
	// current state.
	telephony.listen(phoneListener,PhoneStateListener.LISTEN_CALL_STATE);

      
    }
}
