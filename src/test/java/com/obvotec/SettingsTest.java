/*
 * Tests that the settings screen sends user data, time, alarm and the call reminder to the band.
 * settings logs in, waits for the sync and opens the settings screen from the bottom menu. remind
 * sets the reminder box and submits it, and IncomingCallTest reuses both helpers. User data is
 * checked in the band's packet, in the saved userdata file, in usrName and as six more glyph
 * halves, and an empty sex field must send nothing. The time packet is decoded field by field, and
 * the reminder is kept as a file that exists only while the reminder is on.
 */
package com.obvotec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	// logged in and synced, the settings screen opened from the bottom menu
	static setup2 settings(Band band) {
		MainActivity main = Host.start(band);
		Host.login(band.address, "123456");
		Host.waitForSync();
		ScreensTest.touch(main, 4);
		return Host.open(setup2.class);
	}

	// the call reminder page's check box and its 提交
	static void remind(setup2 setup, boolean on) {
		setup.check_callin.setChecked(on);
		setup.phone_btn.performClick();
	}

	@Test
	public void userDataTimeAlarmAndCallReminderReachTheBand() throws Exception {
		Band band = new Band("AA:BB:CC:DD:EE:01", "123456");
		setup2 setup = settings(band);
		MainActivity main = Host.main.get();

		// user data
		setup.userset.performClick();
		setup.edit_name.setText("张三");
		setup.edit_sexual.setText("男");
		setup.edit_age.setText("30");
		setup.edit_height.setText("170");
		setup.edit_weight.setText("65");
		int glyphs = band.glyphs.size();
		setup.user_btn.performClick();
		// Age 30 sits in the low bits of the first byte beside its top bit, and height 170 fills
		// one byte. 130 is split across the last two bytes: 130 >> 3 = 16, and its low three bits
		// sit at the top of the fourth byte as 0x40.
		assertArrayEquals(new byte[] {(byte) (0x80 | 30), (byte) 170, 130 >> 3, (byte) (130 << 5)}, band.user);
		assertEquals("张三@男@30@170@65", new String(Files.readAllBytes(new File(main.getFilesDir(), "userdata").toPath())));
		assertEquals("张三", MainActivity.usrName);
		assertEquals(glyphs + 6, band.glyphs.size());
		assertEquals("姓名设置成功", ShadowToast.getTextOfLatestToast());
		// 张's glyph from the HZK16 font: its first two rows
		assertArrayEquals(new byte[] {0x09, 0x00, (byte) 0xFD, 0x08}, Arrays.copyOf(band.glyphs.get(glyphs), 4));

		// a harmless mistake is refused and nothing is sent
		band.user = null;
		setup.edit_sexual.setText("");
		setup.user_btn.performClick();
		assertEquals("请正确输入性别", ShadowToast.getTextOfLatestToast());
		// band.user was reset just before, so null shows that no user packet was sent.
		assertNull(band.user);
		assertEquals(glyphs + 6, band.glyphs.size());

		// time 09:15 and alarm 06:30, both pages open: each packet keeps its own time
		setup.clockset.performClick();
		setup.timePicker.setHour(9);
		setup.timePicker.setMinute(15);
		setup.alarmset.performClick();
		setup.alarmPicker.setHour(6);
		setup.alarmPicker.setMinute(30);
		setup.alarm_btn.performClick();
		assertEquals("闹钟设置成功", ShadowToast.getTextOfLatestToast());
		assertEquals(0x67, band.alarm[2]);
		assertEquals((byte) 0x80, band.alarm[3]);
		assertEquals(127, band.alarm[4]);

		band.time = null;
		setup.clock_btn.performClick();
		assertEquals("时间设置成功", ShadowToast.getTextOfLatestToast());
		// From the top bit down: year offset 6 bits, month 4, day 5, hour 5, minute 6. So 09:15
		// puts 9 in bits 12 to 16 and 15 in bits 6 to 11.
		int time = (band.time[0] & 0xff) << 24 | (band.time[1] & 0xff) << 16 | (band.time[2] & 0xff) << 8 | band.time[3] & 0xff;
		assertEquals(MainActivity.now_year, time >>> 26);
		assertEquals(MainActivity.now_month, (time >> 22) & 0x0f);
		assertEquals(MainActivity.now_day, (time >> 17) & 0x1f);
		assertEquals(9, (time >> 12) & 0x1f);
		assertEquals(15, (time >> 6) & 0x3f);

		// call reminder on and off
		File reminder = new File(main.getFilesDir(), "callin_73602");
		setup.phoneset.performClick();
		remind(setup, true);
		assertTrue(MainActivity.isReminder);
		assertTrue(reminder.exists());
		remind(setup, false);
		assertFalse(MainActivity.isReminder);
		assertFalse(reminder.exists());
	}
}
