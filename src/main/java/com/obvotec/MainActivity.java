/*
 * Runs the main tabbed screen and drives the link to a Bluetooth LE device through the bound
 * UartService, keeping nearly all shared state in public static fields that other screens and
 * worker threads read and write. onCreate resets the sync flags and history lists, loads the saved
 * user profile, binds the service, builds four message handlers around one shared Peripheral, and
 * starts two worker threads. RealTimeCaptureThread waits for g_alreadylogin, sends the clock and
 * user name to the device, then opens the sport and health streams. HistoryCapturer then requests
 * sport, rate and temperature history in that order, retrying each until its ok flag is set or the
 * link drops. Worker threads reach the UI only through g_mHandler.
 */
package com.obvotec;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.TabHost;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class MainActivity extends AppCompatActivity
{
	public final static String TAG = "73602";

	private static final int UART_PROFILE_CONNECTED = 20;
	private static final int UART_PROFILE_DISCONNECTED = 21;

	private BroadcastReceiverMgr mBroadcastReceiver;

	/**
	 * Static so the worker threads and other screens can write to the device; it stays null until
	 * onServiceConnected runs and is nulled again if the service goes away.
	 */
	public static UartService mService = null;

	/**
	 * Stream-open flags; HistoryCapturer starts requesting history only once the run, heart and
	 * temp flags are all nonzero.
	 */
	public static int g_runstream_on;
	public static int g_heartstream_on;
	public static int g_bloodstream_on;
	public static int g_sleepstream_on;
	public static int g_tempstream_on;

	public static int g_runstream_to;
	public static int g_heartstream_to;
	public static int g_bloodstream_to;
	public static int g_sleepstream_to;
	public static int g_tempstream_to;

	/**
	 * Gate for both worker threads: each polls every 500 ms until this becomes nonzero.
	 */
	public static int g_alreadylogin = 0;
	public static int g_alreadyconnected = 0;

	/**
	 * Set on GATT disconnect; the history loops check it after each attempt so they stop retrying
	 * instead of looping forever.
	 */
	public static boolean disconnected = false;

	/**
	 * Twenty bytes, the same size as every packet this class builds and writes.
	 */
	public static byte[] g_recvbuf;
	public static HealthMessageHandler g_healthmessagehandler = null;
	public static SecurityMessageHandler g_secutitymessagehandler = null;
	public static SportsMessageHandler g_sportmessagehandler = null;
	
	public static setup2MessageHandle g_setuphandler = null;

	/**
	 * Each becomes 1 when its history type has been received; HistoryCapturer keeps re-sending a
	 * request while its flag is 0.
	 */
	public static int sync_sport_ok;
	public static int sync_rate_ok;
	public static int sync_sleep_ok;
	public static int sync_temp_ok;

	/**
	 * Set to 1 by HistoryCapturer just before it waits; the wait ends when the value leaves 1 or
	 * after about 5 seconds.
	 */
	public static int sync_sport_state;
	public static int sync_rate_state;
	public static int sync_temp_state;

	public static String usrName = "";
	public static String usrSex = "";
	public static String usrAge = "";
	public static String usrID = "";
	public static String usrHeight = "";
	public static String usrWeight = "";

	public static int drawRange = 16;
	
	//here are 4 arrays to save the data
	public static ArrayList<Byte> his_sport;
	public static ArrayList<Byte> his_sleep;
	public static ArrayList<Byte> his_rate;
	public static ArrayList<Byte> his_temp;

	public static int loginState = 0;//0 unlogin,-1 failed,1 login success
	
	/**
	 * now_year holds the year minus 2016, the same offset sync_time packs into the device clock
	 * word.
	 */
	public static int now_year;
	public static int now_month;
	public static int now_day;

	public static boolean isReminder;
	
	public static int steps = 0;
	
	public static int last_steps = 0;

	public static int cur_rate = 0;
	
	public static float cur_temp = 0;
	
	public static int cur_blood = 0;

	public static ArrayList<Integer> realtimeSport;
	public static ArrayList<Integer> realtimeRate;
	public static ArrayList<Float> realtimeTemp;

	private ServiceConnection mServiceConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// Both this callback and its failure path run on the main thread; if initialize()
			// fails the activity closes before any thread can write.
			mService = ((UartService.LocalBinder) service).getService();
			Log.d(TAG, "onServiceConnected mService= " + mService);
			if (!mService.initialize())
			{
				Log.e(TAG, "Unable to initialize Bluetooth");
				finish();
			}
		}

		public void onServiceDisconnected(ComponentName name)
		{
			mService = null;
		}
	};
	private int mState = UART_PROFILE_DISCONNECTED;

	/**
	 * Lists the local broadcasts from UartService that UARTStatusChangeReceiver acts on; actions
	 * not matched in onReceive are delivered and ignored.
	 */
	private static IntentFilter makeGattUpdateIntentFilter()
	{
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(UartService.ACTION_GATT_CONNECTED);
		intentFilter.addAction(UartService.ACTION_GATT_DISCONNECTED);
		intentFilter.addAction(UartService.ACTION_GATT_SERVICES_DISCOVERED);
		intentFilter.addAction(UartService.ACTION_DATA_AVAILABLE);
		intentFilter.addAction(UartService.DEVICE_DOES_NOT_SUPPORT_UART);
		intentFilter.addAction(UartService.ACTION_DATA_WRITE);
		intentFilter.addAction(UartService.ACTION_DESCRIPTOR_WRITE);
		return intentFilter;
	}

	private void service_init()
	{
		// BIND_AUTO_CREATE starts the service if it is not running; mService is set later,
		// asynchronously, in onServiceConnected.
		bindService(new Intent(this, UartService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
		LocalBroadcastManager.getInstance(this).registerReceiver(UARTStatusChangeReceiver, makeGattUpdateIntentFilter());
	}

	private void showMessage(String msg)
	{
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Hands text to g_mHandler as message 1 so it is appended to Login.infoText on the main
	 * thread, letting any thread call this.
	 */
	private void show_info(String str)
	{
		Bundle data = new Bundle();
		Message msg = new Message();
		msg.what = 1;
		data.putCharSequence("text", str);
		msg.setData(data);
		g_mHandler.sendMessage(msg);
	}

	private String[] stringAnalytical(String strIn, char joinsign)
	{
		String aa[] = null;

		if (strIn.indexOf(joinsign) == -1)
		{
			aa = new String[1];
			aa[0] = strIn;
			return aa;
		}

		int join_num = 0;
		char allchar[] = strIn.toCharArray();
		int char_num = allchar.length;

		// Only separators at positions 1 to length-2 are counted, so a leading or trailing one
		// adds no slot; that matches the leading strip and the length check below.
		for (int i = 1; i < char_num - 1; i++)
		{
			if (allchar[i] == joinsign)
				join_num++;
		}

		aa = new String[join_num + 1];


		int ii = 0;
		int now_index;
		int old_index;
		String tmpstr;
		tmpstr = strIn;
		old_index = strIn.indexOf(joinsign);
		if (old_index == 0)
		{
			tmpstr = strIn.substring(old_index + 1);
		}

		if (tmpstr.indexOf(joinsign) == -1)
		{
			aa = new String[1];
			aa[0] = tmpstr;
		} else
		{
			while ((now_index = tmpstr.indexOf(joinsign)) != -1)
			{
				aa[ii] = tmpstr.substring(0, now_index);
				ii++;
				tmpstr = tmpstr.substring(now_index + 1);
				if (tmpstr.indexOf(joinsign) == -1 && tmpstr.length() > 0)
				{
					aa[ii] = tmpstr.substring(0);
					ii++;
				}
			}
		}
		return aa;
	}
	
	/**
	 * Returns 1 when the first five bytes are 0x33 followed by four zeros, else 0; buf must hold
	 * at least five bytes or indexing throws.
	 */
	int Isstandard_ack(byte[] buf)
	{
		if(buf[0] == 0x33 && buf[1] == 0x00 && buf[2] == 0x00 && buf[3] == 0x00 && buf[4] == 0x00)
			return 1;
		return 0;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// Alpha 60 out of 255 makes the background mostly transparent.
		findViewById(R.id.myMainActivity).getBackground().setAlpha(60);
		
		final TabHost tabHost = (TabHost) findViewById(R.id.myTabHost);

		sync_sport_ok = 0;
		sync_sleep_ok = 0;
		sync_rate_ok = 0;
		sync_temp_ok = 0;

		his_sleep = new ArrayList<Byte>();
		his_sport = new ArrayList<Byte>();
		his_rate = new ArrayList<Byte>();
		his_temp = new ArrayList<Byte>();

		Calendar calendar = Calendar .getInstance();
		// Calendar.MONTH is zero-based, hence the +1.
		now_year = calendar.get(Calendar.YEAR) - 2016;
		now_month = calendar.get(Calendar.MONTH) + 1;
		now_day = calendar.get(Calendar.DAY_OF_MONTH);

		sync_sport_state = 0;
		sync_temp_state = 0;
		sync_rate_state = 0;

		loginState = 0;
		// Only the presence of this file is checked, not its contents.
		File reminder = new File(getFilesDir(), "callin_73602");
		if (reminder.exists())
			isReminder = true;
		else
			isReminder = false;
		
		// Must run before the worker threads start, because sync_usrname sends usrName to the
		// device.
		readUserData();
		
		service_init();

		g_recvbuf = new byte[20];
		
		// One Peripheral instance is shared by all four handlers.
		Peripheral peripheral = new Peripheral();
		g_healthmessagehandler = new HealthMessageHandler(peripheral);
		g_secutitymessagehandler = new SecurityMessageHandler(peripheral);
		g_sportmessagehandler = new SportsMessageHandler(peripheral);
		g_setuphandler = new setup2MessageHandle(peripheral);

		realtimeSport = new ArrayList<Integer>();
		realtimeRate = new ArrayList<Integer>();
		realtimeTemp = new ArrayList<Float>();
		
		registerPhoneListener();
		
		tabHost.setup();
		tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator("运动").setContent(R.id.draw1));
		tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator("睡眠").setContent(R.id.draw2));
		tabHost.addTab(tabHost.newTabSpec("tab3").setIndicator("心率").setContent(R.id.draw3));
		tabHost.addTab(tabHost.newTabSpec("tab4").setIndicator("体温").setContent(R.id.draw4));
		tabHost.addTab(tabHost.newTabSpec("tab5").setIndicator("血压").setContent(R.id.draw5));
		
		history = new Intent(this, history.class);
		login = new Intent(this, Login.class);
		config = new Intent(this, setup2.class);
		status = new Intent(this, status.class);
		user = new Intent(this, user.class);
		
		// Indicator positions 1 to 4 open the status, history, user and setup screens; any other
		// value does nothing.
		bottommenu bottom_menu = (bottommenu) findViewById(R.id.indicator);
		bottom_menu.setOnIndicateListener(new bottommenu.OnIndicateListener()
		{
			public void onIndicate(View v, int which)
			{
				switch(which)
				{
					case 1:
					{
						startActivity(status);
						break;
					}
					case 2:
					{
						startActivity(history);
						break;
					}
					case 3:
					{
						startActivity(user);
						break;
					}
					case 4:
					{
						startActivity(config);
						break;
					}
				}
			};
		});
		
		// Both threads start here but block until login, so they may outlive a paused screen;
		// onDestroy interrupts them.
		realtimecapthread = new RealTimeCaptureThread();
		realtimecapthread.start();
		
		his_capturer = new HistoryCapturer();
		his_capturer.start();
	}

	private BroadcastReceiver UARTStatusChangeReceiver = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Connection setup is chained through these broadcasts: connect asks for service
			// discovery, and discovery completion enables TX notifications.
			if (action.equals(UartService.ACTION_GATT_CONNECTED))
			{
				mService.getSupportedGattServices();
				g_alreadyconnected = 1;
			}
			if (action.equals(UartService.ACTION_GATT_DISCONNECTED))
			{
				g_alreadyconnected = 0;
				disconnected = true;
			}
			if (action.equals(UartService.ACTION_GATT_SERVICES_DISCOVERED))
			{
				mService.enableTXNotification();
			}
			if (action.equals(UartService.ACTION_DATA_AVAILABLE))
			{
				final byte[] txValue = intent.getByteArrayExtra(UartService.EXTRA_DATA);
				// Login.infoText is static and used without a null check, so a data broadcast
				// assumes the Login screen has already set it.
				Login.infoText.append("BLE Receive Uart Data:" + Arrays.toString(txValue) + "\n");
			}

			if (action.equals(UartService.DEVICE_DOES_NOT_SUPPORT_UART))
			{
				mService.disconnect();
			}
		}
	};

	HistoryCapturer his_capturer = null;
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Stream closing comes first, while the service binding still exists.
		g_sportmessagehandler.closestream();
		g_healthmessagehandler.closestream();
		// 释放本页登记的接收者和线程；换屏重建时新页面还要用同一个串口服务，结束时才解绑
		LocalBroadcastManager.getInstance(this).unregisterReceiver(UARTStatusChangeReceiver);
		unregisterReceiver(mBroadcastReceiver);
		if (isFinishing())
			unbindService(mServiceConnection);
		realtimecapthread.interrupt();
		his_capturer.interrupt();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// loginState is reset to 0 in onCreate, so each new instance sends the user to Login
		// first; -1 means login failed and the screen closes.
		if (loginState == 0)
			startActivity(login);
		if (loginState == -1)
			finish();
	}

	Intent history, login, config, status, user;

	public static Handler g_mHandler;

	// each new activity instance replaces the shared handler
	{
		// A Handler built with no Looper binds to the creating thread, here the main thread, so
		// handleMessage can safely show toasts and touch views. Codes: 1 appends text, 10 reports
		// that sync finished, 100 reports a request timeout.
		g_mHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
					case 1:
					{
						String result = msg.getData().getString("text");
						Login.infoText.append(result);
						break;
					}
					case 10:
					{
						MainActivity.this.showMessage("手环数据同步完成");
						break;
					}
					case 100:
					{
						MainActivity.this.showMessage("请求超时");
						break;
					}
				}

				super.handleMessage(msg);
			}
		};
	}

	/********************		real time capture thread			*******************/
	RealTimeCaptureThread realtimecapthread = null;

	/**
	 * Runs one setup pass and ends; an interrupt during any of its own sleeps returns at once, but
	 * the waits inside sync_time and sync_usrname swallow interrupts.
	 */
	class RealTimeCaptureThread extends Thread
	{
		public void run()
		{
			while (g_alreadylogin == 0)
			{
				try
				{
					sleep(500);
				} catch (InterruptedException ignored)
				{
					return;
				}
			}

			// Clock first, then name, then the streams, each step waiting for its reply or timeout
			// before the next.
			sync_time();
			sync_usrname();

			g_sportmessagehandler.openstream();

			try
			{
				// Fixed 500 ms pauses separate the two stream-open requests.
				sleep(500);
			} catch (InterruptedException ignored)
			{
				return;
			}

			g_healthmessagehandler.openstream();

			try
			{
				sleep(500);
			} catch (InterruptedException ignored)
			{
				return;
			}
		}
	}

	/**
	 * Reads the whole "userdata" file, decodes it with the platform charset, splits it on '@', and
	 * assigns the pieces in order to name, sex, age, height and weight. Extra pieces are ignored;
	 * fields with no piece keep their previous values. If the file is absent nothing changes, and
	 * an IOException is only printed.
	 */
	public void readUserData()
	{
		File file = new File(this.getFilesDir(), "userdata");

		if (file.exists())
		{
			try (FileInputStream fin = new FileInputStream(file))
			{
				// available() is taken as the full file length, and a single read() fills the
				// buffer.
				byte [] buf = new byte[fin.available()];
				fin.read(buf);

				String str = new String (buf);

				int i = 0;
				String[] rst = stringAnalytical(str, '@');
				for(String tmp: rst)
				{
					if(i == 0)
						usrName = tmp;
					if(i == 1)
						usrSex = tmp;
					if(i == 2)
						usrAge = tmp;
					if(i == 3)
						usrHeight = tmp;
					if(i == 4)
						usrWeight = tmp;
					i++;
				}
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Registers BroadcastReceiverMgr for phone-state changes with the highest priority; onDestroy
	 * unregisters it.
	 */
	public void registerPhoneListener()
	{
		mBroadcastReceiver = new BroadcastReceiverMgr();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		intentFilter.setPriority(Integer.MAX_VALUE);
		this.registerReceiver(mBroadcastReceiver, intentFilter);
	}

	/**
	 * Packs the current time into one 32-bit word, big-endian in bytes 4 to 7 after a two-byte
	 * header. Bits: year-2016 from 26, month 1-12 from 22, day from 17, hour from 12, minute from
	 * 6, second in 0 to 5. Example: 2017-03-05 10:20:30 gives 0x04CAA51E, sent as 04 CA A5 1E. It
	 * then waits for setup2.info to change from "seting".
	 */
	public void sync_time()
	{
		int year, month, day, hour, minute;
		Calendar calendar = Calendar .getInstance();
		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH);
		day = calendar.get(Calendar.DAY_OF_MONTH);
		hour = calendar.get(Calendar.HOUR_OF_DAY);
		minute = calendar.get(Calendar.MINUTE);

		Time t = new Time();
		t.setToNow();
		int second = t.second;

		byte[] content = new byte[20];
		content[0] = (byte) 0x26;
		content[1] = (byte) 0x01;

		int b = (year - 2016) << 26 | (month + 1) << 22 | (day << 17) | (hour << 12) | (minute << 6) | (second & 0x3f);
		content[4] = (byte) ((b >> 24) & 0xff);
		content[5] = (byte) ((b >> 16) & 0xff);
		content[6] = (byte) ((b >> 8) & 0xff);
		content[7] = (byte) (b & 0xff);
		// The marker is set before the write so a reply that arrives at once is not lost.
		setup2.info = "seting";

		mService.writeRXCharacteristic(content);

		int timeout = 0;
		// Polls every 200 ms; after 26 polls, about 5.2 seconds, it stores the timeout text and
		// stops waiting.
		while (setup2.info.equals("seting"))
		{
			try
			{
				Thread.sleep(200);
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			timeout++;
			if(timeout > 25)
			{
				setup2.info = "初始化设置超时";
				break;
			}
		}
	}
	
	/**
	 * Sends up to three double-byte characters of usrName as 16x16 bitmaps, two 16-byte packets
	 * per character, each acknowledged through setup2.info. The name is skipped silently if it
	 * cannot be GBK-encoded, is longer than 6 bytes, or contains any byte that is not negative as
	 * a signed byte, so ASCII text is never sent.
	 */
	public void sync_usrname()
	{
		byte[] usrnamebytes = null;

		try
		{
			usrnamebytes = usrName.getBytes("gbk");
		}
		catch (Exception e)
		{
			return;
		}
		if (usrnamebytes == null)
			return;

		int usrnamelen;

		if (usrnamebytes.length > 6)
			return;
		else
			usrnamelen = usrnamebytes.length;

		for (int i = 0; i < usrnamelen; i++)
		{
			if (usrnamebytes[i] > 0)
				return;
		}

		// Zero-padded to six bytes so the loop below always reads three byte pairs, even for
		// shorter names.
		byte cname[] = new byte[6];

		System.arraycopy(usrnamebytes, 0, cname, 0, usrnamebytes.length);

		int len;
		byte[] buf;
		// The whole font resource is read into memory; if reading fails, no name packets are sent.
		try (InputStream ins = getResources().openRawResource(R.raw.hzk16))
		{
			len = ins.available();
			buf = new byte[len];
			ins.read(buf);
		} catch (Exception e)
		{
			e.printStackTrace();
			return;
		}

		byte[] buf2 = new byte[20];

		// buf2[1] starts at 0x0a and is incremented after each packet, so the six packets carry
		// 0x0a to 0x0f.
		buf2[0] = (byte) (0x3e);
		buf2[1] = (byte) (0x0a);

		for (int i = 0; i < 3; i++)
		{
			buf2[2] = (byte) (0x00);
			buf2[3] = (byte) (0x00);

			for(int k = 4; k < 20; k++)
				buf2[k] = (byte)(0x00);

			// 32-byte glyph of the GB2312 character in the HZK16 font
			int offset = 32 * ((cname[2 * i] - 161 + 256) * 94 + (cname[2 * i + 1] - 161 + 256));
			if (offset >= 0 && offset < len)
				System.arraycopy(buf, offset, buf2, 4, 16);
			mService.writeRXCharacteristic(buf2);
			setup2.info = "seting";

			int timeout = 0;
			while (setup2.info.equals("seting"))
			{
				try
				{
					Thread.sleep(200);
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				timeout++;
				if(timeout > 25)
				{
					setup2.info = "设置超时";
					break;
				}
			}
			// The failure text carries the decimal value of buf2[1], so it matches only for the
			// packet just sent; failure or timeout stops the remaining characters.
			if(setup2.info.equals("姓名设置失败"+(buf2[1]&0xff)) || setup2.info.equals("设置超时"))
			{
				break;
			}
			buf2[1]++;

			if (offset >= 0 && offset < len)
				System.arraycopy(buf, offset + 16, buf2, 4, 16);
			mService.writeRXCharacteristic(buf2);
			setup2.info = "seting";

			timeout = 0;
			while (setup2.info.equals("seting"))
			{
				try
				{
					Thread.sleep(200);
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				timeout++;
				if(timeout > 25)
				{
					setup2.info = "设置超时";
					break;
				}
			}
			if(setup2.info.equals("姓名设置失败"+(buf2[1]&0xff)) || setup2.info.equals("设置超时"))
			{
				break;
			}
			buf2[1]++;
		}
	}
	
	/**
	 * Loops until all three history types are received, then posts message 10 and ends. The link
	 * dropping ends it, and so does an interrupt during any of its sleeps. Each request is resent
	 * until its ok flag turns 1, with about a 5-second wait per try (101 polls of 50 ms); each
	 * timeout posts message 100.
	 */
	class HistoryCapturer extends Thread
	{
		public void run()
		{
			while (true)
			{
				while (g_alreadylogin == 0)
				{
					try
					{
						sleep(500);
					} catch (InterruptedException ignored)
					{
						return;
					}
				}

				// Blood and sleep stream flags are not part of this wait.
				while (g_runstream_on == 0 || g_heartstream_on == 0 || g_tempstream_on == 0)
				{				
					try
					{
						sleep(500);
					} catch (InterruptedException ignored)
					{
						return;
					}
				}

				while(sync_sport_ok == 0)
				{
					Message msg = new Message();
					byte[] buf = new byte[20];
					g_sportmessagehandler.contentBytes((byte)0x35, buf);
					// Byte 4 is set to 1 after contentBytes has filled the header, so it overrides
					// whatever the handler put there.
					buf[4] = 1;
					mService.writeRXCharacteristic(buf);
					
					sync_sport_state = 1;
					int timeoutcount = 0;
					while(sync_sport_state == 1)
					{
						try
						{
							sleep(50);
						} catch (InterruptedException ignored)
						{
							return;
						}
						timeoutcount++;
						if (timeoutcount > 100)
						{
							msg.what = 100;
							g_mHandler.sendMessage(msg);
							break;
						}
					}

					// Without this check a lost link would resend the request every few seconds
					// indefinitely.
					if(disconnected)
						break;
				}

				while(sync_rate_ok == 0)
				{
					Message msg = new Message();
					byte[] buf = new byte[20];
					g_healthmessagehandler.contentBytes((byte)0x43, buf);
					buf[4] = 1;
					mService.writeRXCharacteristic(buf);

					sync_rate_state = 1;
					int timeoutcount = 0;
					while(sync_rate_state == 1)
					{
						try
						{
							sleep(50);
						} catch (InterruptedException ignored)
						{
							return;
						}
						timeoutcount++;
						if (timeoutcount > 100)
						{
							msg.what = 100;
							g_mHandler.sendMessage(msg);
							break;
						}
					}

					if(disconnected)
						break;
				}

				while(sync_temp_ok == 0)
				{
					Message msg = new Message();
					byte[] buf = new byte[20];
					g_healthmessagehandler.contentBytes((byte)0x46, buf);
					buf[4] = 1;
					mService.writeRXCharacteristic(buf);

					sync_temp_state = 1;
					int timeoutcount = 0;
					while(sync_temp_state == 1)
					{
						try
						{
							sleep(50);
						} catch (InterruptedException ignored)
						{
							return;
						}
						timeoutcount++;
						if (timeoutcount > 100)
						{
							msg.what = 100;
							g_mHandler.sendMessage(msg);
							break;
						}
					}

					if(disconnected)
						break;
				}
				// If any flag is still 0 and the link is up, the outer loop starts over from the
				// login and stream waits.
				if(sync_sport_ok == 1 && sync_rate_ok == 1 && sync_temp_ok == 1)
				{
					Message msg = new Message();
					msg.what = 10;
					g_mHandler.sendMessage(msg);
					return;
				}

				if(disconnected)
					return;
			}
		}
	}
}
