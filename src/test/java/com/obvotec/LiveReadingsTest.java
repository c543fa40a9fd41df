/*
 * Tests the three realtime streams opened after login: steps, heart rate and temperature reach
 * MainActivity's current values and their draw lists. The first step reading adds 0, and a rise
 * from 1000 to 1040 adds 40. Heart rates of 200 and 20 show as 150 and 50. Once the temperature
 * list reaches drawRange entries, the step list must hold exactly drawRange too.
 */
package com.obvotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveReadingsTest {

	@Test
	public void theThreeStreamsBringStepsRateAndTemperature() {
		Band band = new Band("AA:BB:CC:DD:EE:01", "123456");
		band.steps = 1000;
		band.rate = 72;
		band.temp = 365;
		Host.start(band);
		Host.login(band.address, "123456");
		Host.waitFor(() -> MainActivity.g_runstream_on == 1 && MainActivity.g_heartstream_on == 1 && MainActivity.g_tempstream_on == 1, 20);
		Host.waitFor(() -> MainActivity.steps == 1000 && MainActivity.cur_rate == 72 && MainActivity.cur_temp == 36.5f, 5);
		// the first reading counts no steps: there is no earlier total
		assertEquals(0, (int) MainActivity.realtimeSport.get(0));

		band.steps = 1040;
		band.rate = 200;
		Host.waitFor(() -> MainActivity.steps == 1040 && MainActivity.cur_rate == 150, 5);
		// 40 = 1040 − 1000, the rise since the previous total.
		assertTrue(MainActivity.realtimeSport.contains(40));
		band.rate = 20;
		Host.waitFor(() -> MainActivity.cur_rate == 50, 5);
		assertTrue(MainActivity.realtimeRate.contains(150));

		Host.waitFor(() -> MainActivity.realtimeTemp.size() == MainActivity.drawRange, 10);
		assertEquals(MainActivity.drawRange, MainActivity.realtimeSport.size());
		// Index 0 is still 36.5 because the band's temperature never changed.
		assertEquals(36.5f, MainActivity.realtimeTemp.get(0), 0);
	}
}
