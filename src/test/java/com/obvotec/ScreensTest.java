/*
 * Tests the screens reached from the bottom menu and the health analysis on the history screen.
 * touch sends a down and an up at the middle of one fifth of the menu's width. advice picks a type
 * in the query spinner and reads the advice text once the main looper is idle. The analysis is
 * refused with a toast while the sync runs. After the sync, today's totals grade as good and the
 * month's averages as normal. The other menu places open the status, Bluetooth, user and settings
 * screens, which show the band's address.
 */
package com.obvotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	// a touch on one of the bottom menu's five places
	static void touch(MainActivity main, int which) {
		View menu = main.findViewById(R.id.indicator);
		long now = SystemClock.uptimeMillis();
		// Example: place 2 of a 500-pixel menu gives 500 × 2.5 / 5 = 250, the middle of the third
		// fifth.
		float x = menu.getWidth() * (which + 0.5f) / 5;
		menu.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
		menu.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 10, 0));
	}

	static String advice(Query query, int type) {
		((Spinner) query.findViewById(R.id.typespinner)).setSelection(type);
		shadowOf(Looper.getMainLooper()).idle();
		return Host.text(query, R.id.anaAdvice);
	}

	@Test
	public void bottomMenuOpensEachScreenAndHistoryIsAnalysedAfterTheSync() {
		Band band = new Band("AA:BB:CC:DD:EE:01", "123456");
		MainActivity main = Host.start(band);
		int year = MainActivity.now_year + 2016, month = MainActivity.now_month, day = MainActivity.now_day;
		// Some other day of the same month: day 2 when today is the 1st, otherwise day 1.
		int otherDay = day == 1 ? 2 : 1;
		// today: 12000 steps and 8.5 hours of sleep; another day of the month: 2000 steps and 4 hours
		for (int hour = 8; hour < 14; hour++)
			band.sportHistory.add(Band.record(year, month, day, hour, 2000));
		band.sportHistory.add(Band.record(year, month, otherDay, 8, 2000));
		for (int i = 0; i < 34; i++)
			band.sleepHistory.add(Band.record(year, month, day, i / 4, 1));
		for (int i = 0; i < 16; i++)
			band.sleepHistory.add(Band.record(year, month, otherDay, i / 4, 2));
		Host.login(band.address, "123456");

		touch(main, 2);
		history his = Host.open(history.class);
		his.findViewById(R.id.helthAnaBtn).performClick();
		assertEquals("正在同步手环数据，请稍候再试", ShadowToast.getTextOfLatestToast());
		// No Query screen may start while the sync is still running.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		Host.waitForSync();
		his.findViewById(R.id.helthAnaBtn).performClick();
		Query query = Host.open(Query.class);
		assertTrue(advice(query, 0).contains("运动建议：运动状况良好，请继续保持"));
		assertTrue(advice(query, 2).contains("睡眠建议：睡眠状况良好，请继续保持"));

		((Spinner) his.findViewById(R.id.spinner)).setSelection(1);
		his.findViewById(R.id.helthAnaBtn).performClick();
		query = Host.open(Query.class);
		// Month view averages the two days with records: (12000 + 2000) / 2 = 7000 steps and (34 +
		// 16) / 2 = 25 quarter hours of sleep.
		String month_advice = advice(query, 0);
		assertTrue(month_advice.startsWith(year + "年" + month + "月\n"));
		assertTrue(month_advice.contains("运动建议：运动状况正常，请适当加强运动量"));
		assertTrue(advice(query, 2).contains("睡眠建议：睡眠状况正常，可适当增加睡眠时间"));

		// a day picked on an earlier visit: a new visit that picks none analyses the day its calendar shows
		history.y = 2020;
		touch(main, 2);
		Host.open(history.class).findViewById(R.id.helthAnaBtn).performClick();
		// The expected title is today's full date, not a day in the year set above.
		assertTrue(advice(Host.open(Query.class), 0).startsWith(year + "年" + month + "月" + day + "日\n"));

		touch(main, 1);
		status st = Host.open(status.class);
		st.findViewById(R.id.button4).performClick();
		assertEquals("手环地址：" + band.address + "\n已连接\n", Host.text(Host.open(bluetooth.class), R.id.bluetoothinfo));
		touch(main, 3);
		assertTrue(Host.text(Host.open(user.class), R.id.userinfo).endsWith("手环地址：" + band.address + "\n"));
		touch(main, 4);
		Host.open(setup2.class);
	}
}
