/*
 * Unit tests of packet rules that need no band: the data header, the end of a history page, the
 * acceptance of a stream request, giving up on a stream no band answers, splitting and joining a
 * long packet, and the health status grades. packet builds a 20-byte reply with the command in
 * byte 1 and records written big-endian from byte 4, the layout the history handlers read. The
 * handlers append to MainActivity's shared static lists, so each test starts with fresh ones.
 */
package com.obvotec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Before
	public void freshLists() {
		// Replaced rather than cleared, so bytes left by another test cannot change the counts.
		MainActivity.his_sport = new ArrayList<>();
		MainActivity.his_sleep = new ArrayList<>();
		MainActivity.his_rate = new ArrayList<>();
		MainActivity.his_temp = new ArrayList<>();
	}

	static byte[] packet(int cmd, int... records) {
		byte[] packet = new byte[20];
		packet[1] = (byte) cmd;
		// k = 0 takes bits 24 to 31 and k = 3 bits 0 to 7, so record 0x12345678 is written as 12
		// 34 56 78.
		for (int i = 0; i < records.length; i++)
			for (int k = 0; k < 4; k++)
				packet[4 + i * 4 + k] = (byte) (records[i] >> (24 - 8 * k));
		return packet;
	}

	@Test
	public void dataHeaderPacksCommandPartsAndSubCommand() {
		assertEquals(0x20, MessageHandler.getDataHeader(1));
		assertEquals(0x22, MessageHandler.getDataHeader(2));
		assertEquals(0x21, MessageHandler.getDataHeader(1, (byte) 1));
		assertEquals(0x47, MessageHandler.getDataHeader((byte) 2, 4, (byte) 1));
	}

	@Test
	public void aHistoryPageEndsAtTheFirstRecordWithoutDate() {
		int r = Band.record(2026, 12, 10, 8, 500);
		SportsMessageHandler sports = new SportsMessageHandler(new Peripheral());
		MainActivity.sync_sport_ok = 0;
		MainActivity.sync_sport_state = 1;
		sports.handleMessage(packet(0x35, r, r, r, r));
		// Four full records make 16 bytes and none is empty, so the sync is not marked done, but
		// the sport state is reset to 0 anyway.
		assertEquals(16, MainActivity.his_sport.size());
		assertEquals(0, MainActivity.sync_sport_ok);
		assertEquals(0, MainActivity.sync_sport_state);

		// a record with only a value is empty too, and what follows it is not kept
		sports.handleMessage(packet(0x35, r, 0xfff, r, r));
		// Only the first record is kept: 16 + 4 = 20, because 0xfff shifted right by 12 is 0.
		assertEquals(20, MainActivity.his_sport.size());
		assertEquals(1, MainActivity.sync_sport_ok);

		MainActivity.sync_sleep_ok = 0;
		sports.handleMessage(packet(0x36, r, r));
		// Two records fill 8 bytes, and the zero bytes after them end the page.
		assertEquals(8, MainActivity.his_sleep.size());
		assertEquals(1, MainActivity.sync_sleep_ok);

		MainActivity.sync_rate_ok = 0;
		// A page of zeros adds nothing and ends the heart rate history at once.
		new HealthMessageHandler(new Peripheral()).handleMessage(packet(0x43));
		assertEquals(0, MainActivity.his_rate.size());
		assertEquals(1, MainActivity.sync_rate_ok);
	}

	@Test
	public void aStreamIsOnOnlyWhenTheBandAccepts() {
		SportsMessageHandler sports = new SportsMessageHandler(new Peripheral());
		MainActivity.g_runstream_to = 1;
		MainActivity.g_runstream_on = 0;
		byte[] refused = packet(0x33);
		refused[4] = 1;
		// A non-zero status byte is a refusal, so g_runstream_on stays 0 even though 1 was
		// requested.
		sports.handleMessage(refused);
		assertEquals(0, MainActivity.g_runstream_on);
		sports.handleMessage(packet(0x33));
		assertEquals(1, MainActivity.g_runstream_on);
	}

	@Test
	public void aStreamRequestThatTheBandNeverAnswersGivesUp() throws Exception {
		// a service with no band: the requests go nowhere
		MainActivity.mService = Robolectric.setupService(UartService.class);
		MainActivity.g_healthmessagehandler = new HealthMessageHandler(new Peripheral());
		MainActivity.g_alreadylogin = 1;
		MainActivity.g_runstream_on = 0;
		Thread opening = new Thread(() -> {
			new SportsMessageHandler(new Peripheral()).openstream();
			MainActivity.g_healthmessagehandler.openstream();
		});
		opening.setDaemon(true);
		opening.start();
		// Both openstream calls must return within the 30-second join, with no stream turned on.
		opening.join(30000);
		assertFalse(opening.isAlive());
		assertEquals(0, MainActivity.g_runstream_on + MainActivity.g_heartstream_on + MainActivity.g_tempstream_on);
	}

	@Test
	public void aPacketLongerThanOneNotificationIsJoinedWhole() {
		byte[] data = new byte[200];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) i;
		L1packet sent = new L1packet();
		sent.format(data);
		L1packet received = new L1packet();
		// Feeds the formatted packet back in 20-byte pieces, with the last one shorter, until fill
		// reports it complete.
		for (int i = 0; received.m_complete == 0; i += 20)
			received.fill(Arrays.copyOfRange(sent.m_packet, i, Math.min(i + 20, sent.m_length)));
		assertArrayEquals(sent.m_packet, received.m_packet);
	}

	/**
	 * Fills the sport list for type 0, or the sleep list for any other type, with r[3] records per
	 * array and the hour cycling through 0 to 23. QueryView then grades the fixed day of the view,
	 * as a day when mwd is 0 and as its month when mwd is 1. The view's year is stored as an
	 * offset from 2016.
	 */
	static int status(int type, int mwd, int[]... records) {
		ArrayList<Byte> his = type == 0 ? MainActivity.his_sport : MainActivity.his_sleep;
		his.clear();
		for (int[] r : records)
			for (int i = 0; i < r[3]; i++)
				for (byte b : packet(0, Band.record(r[0], r[1], r[2], i % 24, r[4])))
					his.add(b);
		QueryView view = new QueryView(RuntimeEnvironment.getApplication(), null);
		history.mwd = mwd;
		view.showType = type;
		view.year = 2026 - 2016;
		view.month = 12;
		view.day = 10;
		view.refresh();
		return QueryView.helthStatus;
	}

	@Test
	public void healthStatusFollowsTheDayOrTheMonthsAverage() {
		// {year, month, day, records, value}: steps a record, or a quarter hour of sleep
		assertEquals(1, status(0, 0, new int[] {2026, 12, 10, 4, 2500}));
		// Day view: 4 × 2500 = 10000 steps grade 1. 2 × 2500 = 5000 grade 2, because records of
		// another day are left out. 4999 grades 3, because the same day a year earlier does not
		// count.
		assertEquals(2, status(0, 0, new int[] {2026, 12, 10, 2, 2500}, new int[] {2026, 12, 11, 8, 2500}));
		assertEquals(3, status(0, 0, new int[] {2026, 12, 10, 1, 4999}, new int[] {2025, 12, 10, 4, 2500}));
		// Sleep by quarter hours: 32 grade 1, 24 with value 2 grade 2, and 23 grade 3, because the
		// other month's 32 are left out.
		assertEquals(1, status(2, 0, new int[] {2026, 12, 10, 32, 1}));
		assertEquals(2, status(2, 0, new int[] {2026, 12, 10, 24, 2}));
		assertEquals(3, status(2, 0, new int[] {2026, 12, 10, 23, 1}, new int[] {2026, 11, 10, 32, 1}));
		// month: the average of the days that have records
		assertEquals(1, status(0, 1, new int[] {2026, 12, 10, 4, 3000}, new int[] {2026, 12, 20, 4, 2000}));
		// Steps average (12000 + 8000) / 2 = 10000, grade 1. Sleep averages (32 + 20) / 2 = 26
		// quarter hours, grade 2.
		assertEquals(2, status(2, 1, new int[] {2026, 12, 1, 32, 1}, new int[] {2026, 12, 2, 20, 1}));
	}
}
