/*
 * Tests the main screen before any login. Its tab host must hold tab1 to tab5 with the expected
 * titles and content views. Opening the login screen must show the prompt and the scan button
 * while the main screen keeps running, and the config screen must start without failing.
 */
package com.obvotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTabHost;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void showsFiveTabsAndOpensLoginWhileNobodyIsLoggedIn() {
		MainActivity main = Host.start(new Band("AA:BB:CC:DD:EE:01", "123456"));
		ShadowTabHost tabs = shadowOf((TabHost) main.findViewById(R.id.myTabHost));
		String[] titles = {"运动", "睡眠", "心率", "体温", "血压"};
		int[] views = {R.id.draw1, R.id.draw2, R.id.draw3, R.id.draw4, R.id.draw5};
		for (int i = 0; i < 5; i++) {
			// Tags are numbered from 1, so index 0 is tab1.
			ShadowTabHost.ShadowTabSpec tab = shadowOf(tabs.getSpecByTag("tab" + (i + 1)));
			assertEquals(titles[i], tab.getIndicatorLabel());
			assertEquals(views[i], tab.getContentViewId());
		}

		Login login = Host.open(Login.class);
		assertEquals("请输入验证信息", Host.text(login, R.id.textView27));
		assertEquals("扫描手环", Host.text(login, R.id.button9));
		assertFalse(main.isFinishing());
		Robolectric.buildActivity(config.class).setup();
	}
}
