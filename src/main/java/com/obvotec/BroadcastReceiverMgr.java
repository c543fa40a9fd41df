/*
 * Listens for phone-state broadcasts. When MainActivity's reminder flag is set and the phone is
 * ringing with a known caller, it packs the caller's number into a 20-byte command and writes it
 * through MainActivity's shared service.
 */
package com.obvotec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

public class BroadcastReceiverMgr extends BroadcastReceiver
{

	public void doReceivePhone(Context context, Intent intent) {  
	
	     String phoneNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);  
	     TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	     byte[] send = new byte[20];
	    switch (tm.getCallState()) {  
	    case TelephonyManager.CALL_STATE_RINGING:  
	    {
	        // The ringing broadcast may arrive without the caller's number
	        if (phoneNumber == null)
	            break;

	        // Incoming call reminder: command header followed by the caller's number
	        send[0]=(byte)0x3e;
	        send[1]=(byte)0x14;   
	        byte[] srcs = phoneNumber.getBytes();  
	        // The number starts at byte 4, so at most 16 bytes fit: a longer number is cut off and
	        // unused tail bytes stay zero.
	        System.arraycopy(srcs, 0, send, 4, Math.min(srcs.length, send.length - 4));	  
           
            MainActivity.mService.writeRXCharacteristic(send);
	        break;
        }
	    }  
	}
	
	
	@Override
	public void onReceive(Context context, Intent intent ) {
		String intentAction = intent.getAction();
		
	    if(intentAction.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED))
	    {
	    	if(MainActivity.isReminder)
	    	    doReceivePhone(context, intent);  
	    }
	    
	}

}
