/*
 * Tests a successful login and what a later start of the login screen reuses. After login, the
 * main screen stays open, MainActivity records the login, and the band receives its time and six
 * glyph halves. A new Login screen is filled with the saved address and number and starts a scan
 * at once. Pressing the login button twice must raise no uncaught exception on any thread and must
 * leave three GATT connections on the band's device, the first two of them closed.
 */
package com.obvotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Test
	public void acceptedLoginReturnsToMainAndIsKeptForTheNextStart() throws Exception {
		Band band = new Band("AA:BB:CC:DD:EE:01", "123456");
		MainActivity main = Host.start(band);
		Login login = Host.login(band.address, "123456");
		assertTrue(Host.text(login, R.id.textView27).startsWith("登录手环成功\n"));
		assertTrue(login.isFinishing());
		assertFalse(main.isFinishing());
		assertEquals(1, MainActivity.g_alreadylogin);
		assertEquals(band.address, MainActivity.usrID);
		// the setup after login: the band's time, and the name's six glyph halves (blank: no name yet)
		Host.waitFor(() -> band.time != null && band.glyphs.size() == 6, 10);
		// The time packet holds the year offset in the top six bits of its first byte, so shifting
		// right by 2 gives now_year.
		assertEquals(MainActivity.now_year, (band.time[0] & 0xff) >> 2);

		Login next = Robolectric.buildActivity(Login.class).setup().get();
		assertEquals(band.address, Host.text(next, R.id.editText7));
		assertEquals("123456", Host.text(next, R.id.editText8));
		assertTrue(Host.text(next, R.id.textView27).startsWith("正在扫描手环......\n"));
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().contains(next));

		// 登录手环 pressed twice: no timer fails, and each connection but the last is closed
		List<Throwable> failures = new CopyOnWriteArrayList<>();
		// Exceptions thrown on timer or other threads are collected here instead of being lost, so
		// the assertion below can see them.
		Thread.setDefaultUncaughtExceptionHandler((thread, failure) -> failures.add(failure));
		Host.waitFor(() -> next.findViewById(R.id.button9).isEnabled(), 30);
		next.findViewById(R.id.button9).performClick();
		next.findViewById(R.id.button9).performClick();
		Host.waitFor(next::isFinishing, 10);
		Thread.sleep(300);
		assertEquals(Collections.emptyList(), failures);
		List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(band.address)).getBluetoothGatts();
		// connect closes the previous GATT before opening a new one, which is why all but the last
		// are closed.
		assertEquals(3, gatts.size());
		assertTrue(shadowOf(gatts.get(0)).isClosed() && shadowOf(gatts.get(1)).isClosed());
	}
}
