/*
 * Robolectric test of the history sync after login. A simulated band is filled with sport, heart
 * rate, temperature and sleep records. After the sync, each static history list in MainActivity
 * must hold the same records byte for byte, high byte first. It then asks the sleep tab to total
 * one day and checks its quarter-hour counts.
 */
package com.obvotec;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HistorySyncTest {

	/**
	 * Turns each 32-bit record into its four bytes, high byte first, which is the order the
	 * handlers append them in.
	 */
	static List<Byte> bytes(List<Integer> records) {
		List<Byte> list = new ArrayList<>();
		for (int r : records)
			for (int shift = 24; shift >= 0; shift -= 8)
				list.add((byte) (r >> shift));
		return list;
	}

	@Test
	public void pagesUpToTheEmptyRecordThenSleepThenToast() {
		Band band = new Band("AA:BB:CC:DD:EE:01", "123456");
		MainActivity main = Host.start(band);
		int year = MainActivity.now_year + 2016, month = MainActivity.now_month, day = MainActivity.now_day;
		for (int hour = 8; hour < 13; hour++)
			band.sportHistory.add(Band.record(year, month, day, hour, 1000));
		for (int hour = 0; hour < 4; hour++)
			band.rateHistory.add(Band.record(year, month, day, hour, 60 + hour));
		band.tempHistory.add(Band.record(year, month, day, 9, 366));
		// 34 quarter hours of sleep, 10 of them deep, and one from the day before
		for (int i = 0; i < 34; i++)
			band.sleepHistory.add(Band.record(year, month, day, i / 4, i < 10 ? 2 : 1));
		// A record on another day (day 2 when today is the 1st), so getOneDaySleep must leave it
		// out of today's totals.
		band.sleepHistory.add(Band.record(year, month, day == 1 ? 2 : day - 1, 23, 2));

		Host.login(band.address, "123456");
		Host.waitForSync();
		assertEquals(bytes(band.sportHistory), MainActivity.his_sport);
		assertEquals(bytes(band.rateHistory), MainActivity.his_rate);
		assertEquals(bytes(band.tempHistory), MainActivity.his_temp);
		assertEquals(bytes(band.sleepHistory), MainActivity.his_sleep);
		assertEquals(1, MainActivity.sync_sleep_ok);

		sleep tab = (sleep) main.findViewById(R.id.draw2);
		tab.getOneDaySleep(MainActivity.now_year, MainActivity.now_month, MainActivity.now_day);
		// 34 quarter hours divide to 8 whole hours. Deep sleep counts the 10 records with value 2;
		// the other day's record is excluded.
		assertEquals(8, tab.all_sleep / 4);
		assertEquals(10, tab.deep_sleep);
	}
}
