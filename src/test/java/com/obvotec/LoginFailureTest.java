/*
 * Tests the login screen's failures: a band address the scan did not find, a wrong login number,
 * and the quit button. A wrong number leaves g_alreadylogin and loginState at 0. The last test
 * also destroys the main activity. It checks that both capture threads end within two seconds
 * each, that one service connection was unbound, and that no BroadcastReceiverMgr is still
 * registered.
 */
package com.obvotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

// nobody logs in here, so the three starts can share one process
@RunWith(RobolectricTestRunner.class)
public class LoginFailureTest {

	@Test
	public void unknownAddressAsksToRefresh() {
		Host.start(new Band("AA:BB:CC:DD:EE:01", "123456"));
		Login login = Host.login("AA:BB:CC:DD:EE:02", "123456");
		assertEquals("未找到登录序列号123456的手环，点击刷新\n", Host.text(login, R.id.textView27));
		int toasts = ShadowToast.shownToastCount();
		login.findViewById(R.id.textView27).performClick();
		assertEquals("正在扫描手环......\n", Host.text(login, R.id.textView27));
		// the new scan finds the band again, within this test
		Host.waitFor(() -> ShadowToast.shownToastCount() > toasts, 5);
	}

	@Test
	public void wrongLoginNumberFails() {
		Host.start(new Band("AA:BB:CC:DD:EE:01", "123456"));
		Login login = Host.login("AA:BB:CC:DD:EE:01", "654321");
		assertTrue(Host.text(login, R.id.textView27).startsWith("登录手环失败，请检查登录码是否正确\n"));
		assertEquals(0, MainActivity.g_alreadylogin);
		assertEquals(0, MainActivity.loginState);
	}

	@Test
	public void quitButtonEndsTheApp() throws Exception {
		MainActivity main = Host.start(new Band("AA:BB:CC:DD:EE:01", "123456"));
		Login login = Host.open(Login.class);
		login.findViewById(R.id.button10).performClick();
		assertTrue(login.isFinishing());
		// Going back from the main screen after the login screen has finished must finish the main
		// activity too.
		Host.back();
		assertTrue(main.isFinishing());

		// once destroyed, the main screen leaves nothing running or registered
		Host.main.destroy();
		// Each join waits up to two seconds for its thread to stop after destroy.
		main.realtimecapthread.join(2000);
		main.his_capturer.join(2000);
		assertFalse(main.realtimecapthread.isAlive() || main.his_capturer.isAlive());
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// The one unbound connection is expected from unbinding the service on destroy.
		assertEquals(1, app.getUnboundServiceConnections().size());
		for (ShadowApplication.Wrapper receiver : app.getRegisteredReceivers())
			assertFalse(receiver.broadcastReceiver instanceof BroadcastReceiverMgr);
	}
}
