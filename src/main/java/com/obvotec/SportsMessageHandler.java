/*
 * Handles the band's sport packets. It builds request headers for the realtime step stream and the
 * step history, and on each reply it updates the step state that MainActivity keeps in static
 * fields. setstream sends an on or off request, then polls g_runstream_on until the band's
 * acknowledgement, handled in handleMessage, copies g_runstream_to into it. Realtime replies turn
 * the band's running total into one increment per reading, kept in a list capped at drawRange.
 * History replies append whole 4-byte records and flag the end of a sync.
 */
package com.obvotec;

import java.util.ArrayList;

public class SportsMessageHandler extends MessageHandler{

	static final byte RUN_REALTIME_REQ = 0x33;
	static final byte RUN_HIS_REQ = 0x35;

	static final byte RUN_HIS_RESPONSE = 0x35;
	static final byte SLEEP_HIS_RESPONSE = 0x36;
	static final byte RUN_REALTIME_RESPONSE = 0x37;

	// 数据流打开后的第一次读数：之前没有总步数可比
	private boolean firstReading;

	public SportsMessageHandler(Peripheral owner) {
		super(owner);
	}

	@Override
	public void contentBytes(byte cmd, byte[] message)
	{
		// Byte 1 carries the command. Byte 0 gets a header only for the two request commands; any
		// other command leaves byte 0 as the caller filled it.
		message[1] = cmd;
		switch(cmd)
		{
			case RUN_REALTIME_REQ:
			case RUN_HIS_REQ:
				message[0] = getDataHeader(1);
				break;
		}
	}

	// 把一页（4条）历史记录存入list，遇到空记录返回true：历史结束
	static boolean addHistoryPage(byte[] message, ArrayList<Byte> list)
	{
		for (int i = 0; i < 4; i++) {
			// Records start at byte 4 and take four big-endian bytes each, so a 20-byte packet
			// holds records at offsets 4, 8, 12 and 16.
			int offset = 4 + i * 4;
			int temp = (message[offset] & 0xff) << 24 | (message[offset + 1] & 0xff) << 16
					| (message[offset + 2] & 0xff) << 8 | message[offset + 3] & 0xff;

			// A record without data marks the end of the history
			if ((temp >> 12) == 0)
				return true;
			for (int k = 0; k < 4; k++)
				list.add(message[offset + k]);
		}
		return false;
	}

	@Override
	public void handleMessage(byte[] message)
	{
		switch(message[1])
		{
			case RUN_REALTIME_RESPONSE: {
				// Little-endian total steps of today
				int total = (message[7] & 0xff) << 24 | (message[6] & 0xff) << 16
						| (message[5] & 0xff) << 8 | message[4] & 0xff;
				// Example: a previous total of 1000 and a new total of 1040 give 40. The first
				// reading after the stream opens adds 0 instead.
				int added = firstReading ? 0 : total - MainActivity.steps;
				firstReading = false;
				MainActivity.steps = total;
				if(MainActivity.realtimeSport.size()>=MainActivity.drawRange)
					MainActivity.realtimeSport.remove(0);
				MainActivity.realtimeSport.add(added);
				break;
			}

			case RUN_HIS_RESPONSE: {
				if (addHistoryPage(message, MainActivity.his_sport))
					MainActivity.sync_sport_ok = 1;
				MainActivity.sync_sport_state = 0;
				break;
			}

			case SLEEP_HIS_RESPONSE: {
				if (addHistoryPage(message, MainActivity.his_sleep))
					MainActivity.sync_sleep_ok = 1;
				break;
			}

			case RUN_REALTIME_REQ: {
				// A zero status byte is the band's acceptance. Any other value leaves
				// g_runstream_on as it was, so the polling in setstream keeps waiting.
				if(message[4] == 0)
				{
					MainActivity.g_runstream_on	=	MainActivity.g_runstream_to;
					firstReading = true;
				}
				break;
			}
		}
	}

	// 打开(1)或关闭(0)运动数据流，等待手环应答：最多5秒，线程被中断时不再等待
	void setstream(int on)
	{
		if(MainActivity.g_alreadylogin == 1)
		{
			byte[]	message=new byte[20];

			contentBytes(RUN_REALTIME_REQ, message);

			message[4]	=	(byte) on;

			MainActivity.g_runstream_to	=	on;

			MainActivity.mService.writeRXCharacteristic(message);

			// Up to 25 waits of 200 ms each, five seconds in all. The loop ends early once the
			// response handler sets g_runstream_on to the requested value.
			for(int i = 0; MainActivity.g_runstream_on != on && i < 25; i++)
			{
				try {
					Thread.sleep(200);
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}

	public void openstream()
	{
		setstream(1);
	}

	public void closestream()
	{
		setstream(0);
	}
}
