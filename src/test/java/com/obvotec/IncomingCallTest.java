/*
 * Tests that an incoming call's number is sent to the band while the call reminder is on, and not
 * after it is turned off. ring fakes the ringing call state and sends the phone-state broadcast
 * with the caller's number. The first number is sent while the simulated GATT refuses writes as
 * busy for half a second, so it arrives only through the write retries. The second ring, with the
 * reminder off, must leave the band's caller list unchanged.
 */
package com.obvotec;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {

	static void ring(Context context, String number) {
		// The telephony shadow is set to ringing as well, so the call state agrees with the
		// broadcast.
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
		Intent ringing = new Intent("android.intent.action.PHONE_STATE");
		ringing.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
		ringing.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
		context.sendBroadcast(ringing);
	}

	@Test
	public void ringingNumberReachesTheBandOnlyWithTheReminderOn() throws Exception {
		Band band = new Band("AA:BB:CC:DD:EE:01", "123456");
		setup2 setup = SettingsTest.settings(band);
		setup.phoneset.performClick();
		SettingsTest.remind(setup, true);

		// the link is still busy with an earlier write for half a second: the number waits for it
		List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(band.address)).getBluetoothGatts();
		// The band device's most recent GATT is the connection the app writes through.
		ShadowBluetoothGatt gatt = shadowOf(gatts.get(gatts.size() - 1));
		gatt.setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
		new Timer(true).schedule(new TimerTask() {
			@Override
			public void run() {
				gatt.setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
			}
		}, 500);
		ring(setup, "13812345678");
		Host.waitFor(() -> band.callers.size() == 1, 5);
		assertEquals("13812345678", band.callers.get(0));

		SettingsTest.remind(setup, false);
		ring(setup, "13900000000");
		// Runs pending main-thread work and waits 300 ms, so any number sent for the second ring
		// would already show in band.callers.
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(300);
		assertEquals(Arrays.asList("13812345678"), band.callers);
	}
}
