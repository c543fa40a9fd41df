/*
 * Builds a settings screen with five sections (user, clock, alarm, phone, reminder) and sends most
 * of their values to a connected device as 20-byte packets through
 * MainActivity.mService.writeRXCharacteristic. Each section has a header row holding an icon and a
 * label, and clicking a header shows or hides its page. Opening a page first closes any open page
 * below it, then removes and re-adds the lower headers so the page sits right under its own
 * header. Submit handlers set the shared static info to "seting", write a packet, and poll info
 * until another thread replaces it or about 5.2 seconds pass. User data and the call-reminder
 * choice are also kept in MainActivity statics and in files in the app's files directory.
 */
package com.obvotec;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

public class setup2 extends AppCompatActivity {
	//用户设置
	Button user_btn;
	TextView userset;
	TextView user_name;
	TextView user_sexual;
	TextView user_age;
	TextView user_height;
	TextView user_weight;
	EditText edit_name;
	EditText edit_sexual;
	EditText edit_age;
	EditText  edit_height;
	EditText edit_weight;
	LinearLayout user_set_layout;
	LinearLayout user_set_layout_line1;
	LinearLayout user_set_layout_line2;
	LinearLayout user_set_layout_line3;
	LinearLayout user_set_layout_line4;
	LinearLayout user_set_layout_line5;
	ImageView img_user;
	LinearLayout layout_user;

	//时间设置
	LinearLayout date_set_line;

	TextView clockset;
	LinearLayout layout_clock;
	ImageView img_clock;

	TextView alarmset;
	LinearLayout layout_alarm;
	ImageView img_alarm;

	TextView phoneset;
	LinearLayout layout_phone;
	ImageView img_phone;

	TextView msgset;
	LinearLayout layout_msg;
	ImageView img_msg;

	Button alarm_btn;
	Button phone_btn;
	Button msg_btn;
	Button clock_btn;

	/**
	 * Each flag is true while its section's page is hidden, so the next header click adds the
	 * page. False means the page is on screen.
	 */
	boolean is_add_user_page;
	boolean is_add_dateset_page;
	boolean is_add_alarm_page;
	boolean is_add_msg_page;
	boolean is_add_phone_set_page;

	LinearLayout layout;

	DatePicker datePicker;
	TimePicker timePicker;
	ScrollView dateScrollView;
	TimePicker alarmPicker;
	TimePicker msgPicker;
	CheckBox check_callin;
	CheckBox check_msg;

	/**
	 * Date and time read by clock_btn. The picker listeners and the clock header click overwrite
	 * them, and after those updates mon holds 1–12.
	 */
	int yea;
	int mon;
	int day;
	int hour;
	int minute;
	//闹钟的日期和时间：与时间设置分开，两页同时打开时互不覆盖
	int alarm_yea, alarm_mon, alarm_day, alarm_hour, alarm_minute;
	/**
	 * Polling loops treat the value "seting" as still waiting. Any other value ends the wait and
	 * is shown to the user as the result.
	 */
	public static volatile String info;//提示信息，由蓝牙回调线程写入
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setup2);
		// An alpha of 60 out of 255 leaves the layout background mostly transparent.
		findViewById(R.id.setup2layout).getBackground().setAlpha(60);
		layout = (LinearLayout) findViewById(R.id.setup2layout);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout_user = new LinearLayout(this);
		layout_clock = new LinearLayout(this);
		layout_alarm = new LinearLayout(this);
		layout_phone = new LinearLayout(this);
		layout_msg = new LinearLayout(this);
		layout_user.setOrientation(LinearLayout.HORIZONTAL);
		layout_clock.setOrientation(LinearLayout.HORIZONTAL);
		layout_alarm.setOrientation(LinearLayout.HORIZONTAL);
		layout_phone.setOrientation(LinearLayout.HORIZONTAL);
		layout_msg.setOrientation(LinearLayout.HORIZONTAL);
		userset = new TextView(this);
		img_user = new ImageView(this);
		clockset = new TextView(this);
		img_clock = new ImageView(this);
		alarmset = new TextView(this);
		img_alarm = new ImageView(this);
		phoneset = new TextView(this);
		img_phone = new ImageView(this);
		msgset = new TextView(this);
		img_msg = new ImageView(this);

		userset.setText("    用户设置");
		userset.setTextSize(20);
		userset.setGravity(Gravity.CENTER);
		img_user.setImageDrawable(getResources().getDrawable(R.drawable.man));
		// Headers are appended in the fixed order user, clock, alarm, phone, reminder. The open
		// handlers below rely on this order when they take the lower rows off and put them back.
		add_userset();
		clockset.setText("    时间设置");
		clockset.setTextSize(20);
		clockset.setGravity(Gravity.CENTER);
		img_clock.setImageDrawable(getResources().getDrawable(R.drawable.clock));

		add_clock();
		alarmset.setText("    闹钟设置");
		alarmset.setTextSize(20);
		alarmset.setGravity(Gravity.CENTER);
		img_alarm.setImageDrawable(getResources().getDrawable(R.drawable.alarm));

		add_alarm();
		phoneset.setText("    电话设置");
		phoneset.setTextSize(20);
		phoneset.setGravity(Gravity.CENTER);
		img_phone.setImageDrawable(getResources().getDrawable(R.drawable.phone));

		add_phone();
		msgset.setText("    提醒设置");
		msgset.setTextSize(20);
		msgset.setGravity(Gravity.CENTER);
		img_msg.setImageDrawable(getResources().getDrawable(R.drawable.alarm));

		add_msg();
		// Must run before user_btn gets its listener below, because it creates user_btn and the
		// edit fields.
		init_user_set();
		is_add_user_page = true;
		// To open the user page, any open section below is closed through its own header click and
		// all four lower headers are removed. The page is then added and the headers re-added, so
		// the page lands between the user header and the clock header.
		userset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(is_add_user_page){
					if(!is_add_dateset_page){
						clockset.callOnClick();
					}
					if(!is_add_alarm_page) {
						alarmset.callOnClick();
					}
					if(!is_add_phone_set_page) {
						phoneset.callOnClick();
					}
					if(!is_add_msg_page) {
						msgset.callOnClick();
					}
					remove_clock();
					remove_alarm();
					remove_phone();
					remove_msg();
					add_user_set_page();
					add_clock();
					add_alarm();
					add_phone();
					add_msg();
					is_add_user_page = false;
				}else{
					remove_user_set_page();
					is_add_user_page = true;
				}
			}
		});
		// Validates the form and sends the packed user settings. Only after the device answers
		// with the success text does it save the form and send the name as font bitmaps, in up to
		// six packets.
		user_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//检测输入有效性
				byte [] gbk;
				try{
					String str = edit_name.getText().toString();
					// GBK encodes each Chinese character as two bytes, so the 6-byte limit below
					// allows at most three characters.
					gbk = str.getBytes("gbk");
				}catch (Exception e){
					Toast.makeText(getApplicationContext(), "姓名转UTF-8出错", Toast.LENGTH_SHORT).show();
					return;
				}
				if(gbk==null||gbk.length==0||gbk.length>6)
				{
					Toast.makeText(getApplicationContext(), "姓名不能为空或大于3个汉字"+gbk.length, Toast.LENGTH_SHORT).show();
					return;
				}
				for(int i=0;i<gbk.length;i++){
					// A byte with its high bit clear reads as positive. Any such byte, for example
					// an ASCII letter or digit, rejects the name, so only characters whose two
					// bytes are both 0x80 or higher pass.
					if(gbk[i]>0){
						Toast.makeText(getApplicationContext(), "姓名请输入中文"+gbk.length, Toast.LENGTH_SHORT).show();
						return;
					}
				}
				int usr_sex=0;
				int usr_age=0;
				int usr_height=0;
				int usr_weight=0;
				if(TextUtils.isEmpty(edit_sexual.getText()))
				{
					Toast.makeText(getApplicationContext(), "请正确输入性别", Toast.LENGTH_SHORT).show();
					return;
				}
				String str = edit_sexual.getText().toString();
				if(str.equals("男")||str.equals("女")) {
					// Sex is sent as a single bit: 1 for 男, 0 for 女.
					if(str.equals("男")){ usr_sex = 1;}
					else{ usr_sex = 0; }
				}else{
					Toast.makeText(getApplicationContext(), "请正确输入性别", Toast.LENGTH_SHORT).show();
					return;
				}
				if(TextUtils.isEmpty(edit_age.getText()))
				{
					Toast.makeText(getApplicationContext(), "请正确输入年龄", Toast.LENGTH_SHORT).show();
					return;
				}
				str = edit_age.getText().toString();
				// The age text may have at most three characters. The value is then clamped to
				// 0..127 to fit the 7 bits it gets in dat[0].
				if(str.length()>3){
					Toast.makeText(getApplicationContext(), "请正确输入年龄", Toast.LENGTH_SHORT).show();
					return;
				}
				usr_age = Integer.valueOf(str);
				usr_age = usr_age<0?0:usr_age;
				usr_age = usr_age>127?127:usr_age;
				if(TextUtils.isEmpty(edit_height.getText()))
				{
					Toast.makeText(getApplicationContext(), "请正确输入身高", Toast.LENGTH_SHORT).show();
					return;
				}
				str = edit_height.getText().toString();
				if(str.length()>3){
					Toast.makeText(getApplicationContext(), "请正确输入身高", Toast.LENGTH_SHORT).show();
					return;
				}
				// Height is sent in half-centimetre units and clamped to 9 bits (0..511), so 175
				// becomes 350.
				usr_height = (int)(2.0*Float.parseFloat(str));
				usr_height = usr_height<0?0:usr_height;
				usr_height = usr_height>511?511:usr_height;
				if(TextUtils.isEmpty(edit_weight.getText()))
				{
					Toast.makeText(getApplicationContext(), "请正确输入体重", Toast.LENGTH_SHORT).show();
					return;
				}
				str = edit_weight.getText().toString();
				if(str.length()>3){
					Toast.makeText(getApplicationContext(), "请正确输入体重", Toast.LENGTH_SHORT).show();
					return;
				}
				// Weight is likewise sent in half-kilogram units and clamped to 10 bits (0..1023),
				// so 70 becomes 140.
				usr_weight = (int)(2.0*Float.parseFloat(str));
				usr_weight = usr_weight<0?0:usr_weight;
				usr_weight = usr_weight>1023?1023:usr_weight;

				// Packet layout: byte 0 is command 0x26, byte 1 is sub-command 5, bytes 2–3 stay
				// zero and the payload starts at byte 4.
				byte[] sendData = new byte[20];
				//数据
				byte[] dat = new byte[5];
				//发送设置
				sendData[0] = (byte)0x26;
				sendData[1] = 5;
				// dat[0] holds sex in bit 7 and age in bits 0–6. dat[1] holds height bits 8–1.
				// dat[2] holds height bit 0 in bit 7 and weight bits 9–3 in bits 0–6. dat[3] holds
				// weight bits 2–0 in bits 7–5. Example: male, 30, 175 cm, 70 kg gives 0x9E, 0xAF,
				// 0x11, 0x80.
				dat[0] = (byte)((usr_sex<<7&0x80)|(0)|(usr_age&0x7f));
				dat[1] = (byte)((usr_height>>1)&0xff);
				dat[2] = (byte)((usr_height<<7&0x80)|(0)|(usr_weight>>3));
				dat[3] = (byte)((usr_weight<<5&0xe0)|(0));
				System.arraycopy(dat, 0, sendData, 4, dat.length);
				// info is set to the waiting value before the write, so a reply that arrives right
				// after the write is not overwritten.
				info = "seting";
				MainActivity.mService.writeRXCharacteristic(sendData);
				int i=0;
				// Polls every 200 ms. After 26 sleeps (about 5.2 s) with no reply, the result
				// becomes the timeout text.
				while(info.equals("seting"))
				{
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					i++;
					if (i > 25) {
						info = "设置超时";
						break;
					}
				}
				//提示
				Toast.makeText(getApplicationContext(), info, Toast.LENGTH_SHORT).show();
				// Only the exact success reply continues. Any other reply, or the timeout, stops
				// here after its toast, so nothing is saved and no name packets go out.
				if(!info.equals("用户设置成功")) return;


				//发送姓名

				//写文件
				writeUserData();

				// The form has been saved at this point, even if the name packets below fail. gbk
				// is copied into a zero-filled 6-byte buffer, so a name shorter than three
				// characters leaves zero bytes in the unused glyph slots.
				byte[] gbk_7;
				//复制6个字节(3个汉字)
				gbk_7 = new byte[6];
				System.arraycopy(gbk, 0, gbk_7, 0, gbk.length);

				//读取字库
				int fontdata_length;
				byte[] fontdata;
				// The whole raw font resource is read into memory, with available() taken as its
				// length and a single read() filling the array.
				try (InputStream inStream = getResources().openRawResource(R.raw.hzk16)) {
					fontdata_length = inStream.available();
					fontdata = new byte[fontdata_length];
					inStream.read(fontdata);
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), "读取字库出错", Toast.LENGTH_SHORT).show();
					return;
				}
				//发送消息
				sendData = new byte[20];
				// Name packets use command 0x3E with a sequence byte that starts at 0x0A. The byte
				// rises by one per packet, so the six packets carry 10 through 15.
				sendData[0] = (byte)0x3E;
				sendData[1] = (byte)0x0A;
				int start=0;

				for(int write_time=0;write_time<3;write_time++) {
					// Payload bytes are cleared each round, so a glyph whose offset falls outside
					// the font data goes out as zeros.
					for(i=4;i<20;i++) {
						sendData[i]=0x00;
					}
					// 字模在字库中的偏移：每个汉字32字节
					start = ((gbk_7[write_time * 2] - 0xa1 + 0x100) * 94 + (gbk_7[write_time * 2 + 1] - 0xa1 + 0x100)) * 32;
					if (start >= 0 && start < fontdata_length)
						System.arraycopy(fontdata, start, sendData, 4, 16);
					// Each 32-byte glyph is split over two packets: bytes 0–15 of the glyph first,
					// then bytes 16–31.
					MainActivity.mService.writeRXCharacteristic(sendData);//发送前16个字节

					info = "seting";
					i=0;
					while(info.equals("seting"))
					{
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						i++;
						if (i > 25) {
							info = "设置超时";
							break;
						}
					}
					//提示
					if(info.equals("姓名设置失败"+((sendData[1]&0x0ff))) || info.equals("设置超时"))
					{
						Toast.makeText(getApplicationContext(), info, Toast.LENGTH_SHORT).show();
						return;
					}

					// The increment comes after the check, so the check above compares against the
					// packet just sent.
					sendData[1]++;
					if (start >= 0 && start < fontdata_length)
						System.arraycopy(fontdata, start + 16, sendData, 4, 16);
					MainActivity.mService.writeRXCharacteristic(sendData);//发送后16个字节

					info = "seting";
					i=0;
					while(info.equals("seting"))
					{
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						i++;
						if (i > 25) {
							info = "设置超时";
							break;
						}
					}

					//提示
					if(info.equals("姓名设置失败"+((sendData[1]&0x0ff))) || info.equals("设置超时")){
						Toast.makeText(getApplicationContext(), info, Toast.LENGTH_SHORT).show();
						return;
					}
					sendData[1]++;
				}

				// After all six packets, the last reply received is shown.
				Toast.makeText(getApplicationContext(), info, Toast.LENGTH_SHORT).show();
			}
			});
		// Creates clock_btn and both pickers, which the listener attached below needs.
		init_dateset_page();
		is_add_dateset_page = true;
		// Opening the clock page refreshes the date fields from the current time, with the month
		// converted to 1–12. It leaves an open user page in place, because that page sits above
		// the clock header.
		clockset.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(is_add_dateset_page){
					if(!is_add_alarm_page) {
						alarmset.callOnClick();
					}
					if(!is_add_phone_set_page) {
						phoneset.callOnClick();
					}
					if(!is_add_msg_page) {
						msgset.callOnClick();
					}
					Calendar c = Calendar.getInstance();
					yea = c.get(Calendar.YEAR);
					mon = c.get(Calendar.MONTH) + 1;
					day = c.get(Calendar.DAY_OF_MONTH);
					hour = c.get(Calendar.HOUR_OF_DAY);
					minute = c.get(Calendar.MINUTE);
					remove_alarm();
					remove_phone();
					remove_msg();
					add_dataset_page();
					add_alarm();
					add_phone();
					add_msg();
					is_add_dateset_page=false;
				}else{
					remove_dataset_page();
					is_add_dateset_page=true;
				}
			}
		});
		// Packs the chosen date and time, plus the current second, into one 32-bit big-endian
		// word. Bits 26–31 hold year minus 2016, 22–25 month, 17–21 day, 12–16 hour, 6–11 minute
		// and 0–5 second. Example: year offset 1 and month 12 put 0x04 | 0x03 = 0x07 into
		// sendData[4].
		clock_btn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				byte[] sendData = new byte[20];
				//发送设置：年月日+时分秒
				sendData[0]=(byte)0x26;
				sendData[1]=1;
				Time time=new Time();
				time.setToNow();
				int sec = time.second;
				int n,n1,n2,n3,n4;
				n = yea-2016;
				n1 = n<<26 | mon<<22 | day<<17 | hour<<12 | minute<<6 | sec&0x3f;
				n2 = n1>>24&0xff;
				n3 = n1>>16&0xff;
				n4 = n1>>8&0xff;
				sendData[4] = (byte)n2;
				sendData[5] = (byte)n3;
				sendData[6] = (byte)n4;
				sendData[7] = (byte)(n1&0xff);

				info = "seting";
				MainActivity.mService.writeRXCharacteristic(sendData);
				int i=0;
				while(info.equals("seting"))
				{
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					i++;
					if (i > 25) {
						info = "设置超时";
						break;
					}
				}

				//提示
				Toast.makeText(getApplicationContext(), info, Toast.LENGTH_SHORT).show();
			}
		});
		is_add_alarm_page = true;
		// The alarm picker and its button are created once. The page methods only attach them to
		// layout and detach them.
		alarmPicker = new TimePicker(this);
		alarm_btn = new Button(this);alarm_btn.setText("提交");
		// Opening the alarm page captures today's date into the alarm_ fields. Submit later
		// replaces only hour and minute from the picker, so the alarm carries the date on which
		// the page was opened.
		alarmset.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(is_add_alarm_page){
					if(!is_add_phone_set_page) {
						phoneset.callOnClick();
					}
					if(!is_add_msg_page) {
						msgset.callOnClick();
					}
					Calendar c = Calendar.getInstance();
					alarm_yea = c.get(Calendar.YEAR);
					alarm_mon = c.get(Calendar.MONTH) + 1;
					alarm_day = c.get(Calendar.DAY_OF_MONTH);
					alarm_hour = c.get(Calendar.HOUR_OF_DAY);
					alarm_minute = c.get(Calendar.MINUTE);
					remove_phone();
					remove_msg();
					add_alarm_set_page();
					add_phone();
					add_msg();
					is_add_alarm_page=false;
				}else{
					remove_alarm_set_page();
					is_add_alarm_page=true;
				}
			}
		});

		alarm_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				byte[] sendData = new byte[20];
				int n1,n2,n3,n4;
				//闹钟时间取自alarmPicker
				alarm_hour = alarmPicker.getHour();
				alarm_minute = alarmPicker.getMinute();
				//发送设置：年月日+时分
				sendData[0] = (byte)0x3C;
				sendData[1] = 2;
				// Byte 4 holds the low 6 bits of the full year, then month bits 3–2. Byte 5 holds
				// month bits 1–0, day in bits 5–1 and hour bit 4. Byte 6 holds hour bits 3–0 and
				// minute bits 5–2. Byte 7 holds minute bits 1–0 in bits 7–6. Example: month 12,
				// day 31, 23:59 gives byte 5 = 0x3F, byte 6 = 0x7E, byte 7 = 0xC0.
				n1 = ((alarm_yea<<2)&0xfc) | ((alarm_mon>>2)&0x03);
				n2 = ((alarm_mon<<6)&0xff) | ((alarm_day<<1)&0xff) | ((alarm_hour>>4)&0xff);
				n3 = ((alarm_hour<<4)&0xff) | ((alarm_minute>>2)&0xff);
				n4 = ((alarm_minute<<6)&0xff);
				sendData[4] = (byte)n1;
				sendData[5] = (byte)n2;
				sendData[6] = (byte)n3;
				sendData[7] = (byte)n4;
				// Byte 8 is a 7-bit mask, and 127 sets all seven bits.
				sendData[8] = 127;  //星期：全响
				info = "seting";
				MainActivity.mService.writeRXCharacteristic(sendData);
				int i=0;
				while(info.equals("seting"))
				{
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					i++;
					if (i > 25) {
						info = "设置闹钟超时";
						break;
					}
				}

				//提示
				Toast.makeText(getApplicationContext(), info, Toast.LENGTH_SHORT).show();
			}
		});

		is_add_phone_set_page = true;
		check_callin = new CheckBox(this);
		check_callin.setText("手机来电提醒");
		check_msg = new CheckBox(this);
		check_msg.setText("手机短信提醒");
		// check_msg is shown disabled, so only the call-in choice can be changed here.
		check_msg.setEnabled(false);
		phone_btn = new Button(this);phone_btn.setText("提交");

		phoneset.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(is_add_phone_set_page){
					if(!is_add_msg_page) {
						msgset.callOnClick();
					}
					remove_msg();
					add_phone_set_page();
					add_msg();
					is_add_phone_set_page=false;
				}else{
					remove_phone_set_page();
					is_add_phone_set_page=true;
				}
			}
		});

		// The call-in choice is stored in two places: the presence of the marker file and
		// MainActivity.isReminder. No packet is sent, and the success toast appears even if the
		// file call failed.
		phone_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//写文件
				if(check_callin.isChecked()){
					createCheckCalliinFile();
					MainActivity.isReminder = true;
				}else{
					delCheckCalliinFile();
					MainActivity.isReminder = false;
				}

				//提示
				Toast.makeText(getApplicationContext(), "设置成功", Toast.LENGTH_SHORT).show();
			}
		});

		is_add_msg_page = true;
		msgPicker = new TimePicker(this);
		msg_btn = new Button(this);msg_btn.setText("提交");
		// The reminder section is the last one, so opening its page needs no headers moved or
		// other pages closed.
		msgset.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(is_add_msg_page){
					add_msg_set_page();
					is_add_msg_page=false;
				}else{
					remove_msg_set_page();
					is_add_msg_page=true;
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		bottommenu.setIndicator(0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Builds the user page widgets once, and the page methods only attach and detach them, so
	 * typed values survive closing the page. Length filters allow name 16, sex 8, age 2, height 3
	 * and weight 3 characters. readUserData at the end fills the fields from MainActivity.
	 */
	public void init_user_set(){
		user_set_layout = new LinearLayout(this);
		user_set_layout_line1 = new LinearLayout(this);
		user_set_layout_line2 = new LinearLayout(this);
		user_set_layout_line3 = new LinearLayout(this);
		user_set_layout_line4 = new LinearLayout(this);
		user_set_layout_line5 = new LinearLayout(this);
		user_set_layout.setOrientation(LinearLayout.VERTICAL);
		user_set_layout_line1.setOrientation(LinearLayout.HORIZONTAL);
		user_set_layout_line2.setOrientation(LinearLayout.HORIZONTAL);
		user_set_layout_line3.setOrientation(LinearLayout.HORIZONTAL);
		user_set_layout_line4.setOrientation(LinearLayout.HORIZONTAL);
		user_set_layout_line5.setOrientation(LinearLayout.HORIZONTAL);
		user_name = new TextView(this);
		user_name.setText("            姓 名:        ");
		user_sexual = new TextView(this);
		user_sexual.setText("            性 别:        ");
		user_age = new TextView(this);
		user_age.setText("            年 龄:        ");
		user_height = new TextView(this);
		user_height.setText("            身 高(CM):");
		user_weight = new TextView(this);
		user_weight.setText("            体 重(KG):");
		edit_name = new EditText(this);
		InputFilter[] filters = {new InputFilter.LengthFilter(16)};
		edit_name.setFilters(filters);
		edit_sexual = new EditText(this);
		InputFilter[] f= {new InputFilter.LengthFilter(8)};
		edit_sexual.setFilters(f);
		edit_age = new EditText(this);
		InputFilter[] f2= {new InputFilter.LengthFilter(2)};
		edit_age.setFilters(f2);
		edit_age.setInputType(InputType.TYPE_CLASS_NUMBER);
		edit_height = new EditText(this);
		InputFilter[] f3= {new InputFilter.LengthFilter(3)};
		edit_height.setFilters(f3);
		edit_height.setInputType(InputType.TYPE_CLASS_NUMBER);
		edit_weight = new EditText(this);
		InputFilter[] f4= {new InputFilter.LengthFilter(3)};
		edit_weight.setFilters(f4);
		edit_weight.setInputType(InputType.TYPE_CLASS_NUMBER);
		user_btn = new Button(this);
		user_btn.setText("提交");
		readUserData();
	}

	/**
	 * Creates the date and time pickers and their containers once. The picker listeners write
	 * straight into yea, mon (converted to 1–12), day, hour and minute, which clock_btn reads.
	 */
	public void init_dateset_page() {
		Calendar c = Calendar.getInstance();
		yea = c.get(Calendar.YEAR);
		mon = c.get(Calendar.MONTH);
		day = c.get(Calendar.DAY_OF_MONTH);
		hour = c.get(Calendar.HOUR);
		minute = c.get(Calendar.MINUTE);
		datePicker = new DatePicker(this);
		datePicker.setSpinnersShown(true);
		datePicker.setCalendarViewShown(false);
		timePicker = new TimePicker(this);
		timePicker.setIs24HourView(true);
		clock_btn = new Button(this);
		clock_btn.setText("提交");
		datePicker.init(yea,mon,day, new DatePicker.OnDateChangedListener(){
			@Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				yea=year;
				mon=monthOfYear+1;
				day=dayOfMonth;
			}
		});
		timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int min) {
				hour=hourOfDay;
				minute=min;
			}
		});
		date_set_line = new LinearLayout(this);
		date_set_line.setOrientation(LinearLayout.VERTICAL);
		dateScrollView = new ScrollView(this);
	}

	/**
	 * Detaches views in the reverse order of add_dataset_page. ViewGroup.removeView ignores views
	 * that are not children, so calling this with the page already closed changes nothing but the
	 * colour.
	 */
	public void remove_dataset_page(){
		date_set_line.removeView(clock_btn);
		date_set_line.removeView(timePicker);
		date_set_line.removeView(datePicker);
		dateScrollView.removeView(date_set_line);
		layout.removeView(dateScrollView);
		clockset.setTextColor(0xff000000);
	}

	/**
	 * A header label turns red (0xffff0000) while its page is open, and each remove method sets it
	 * back to black.
	 */
	public void add_dataset_page(){
		layout.addView(dateScrollView);
		dateScrollView.addView(date_set_line);
		date_set_line.addView(datePicker);
		date_set_line.addView(timePicker);
		date_set_line.addView(clock_btn);
		clockset.setTextColor(0xffff0000);
	}

	public void add_alarm_set_page(){
		layout.addView(alarmPicker);
		layout.addView(alarm_btn);
		alarmset.setTextColor(0xffff0000);
	}

	public void remove_alarm_set_page(){
		layout.removeView(alarmPicker);
		layout.removeView(alarm_btn);
		alarmset.setTextColor(0xff000000);
	}

	/**
	 * The box is ticked when the marker file exists but never unticked here, so an unticked state
	 * depends on the box's own prior value.
	 */
	public void add_phone_set_page(){
		layout.addView(check_callin);
		layout.addView(check_msg);
		layout.addView(phone_btn);
		File checkCallInFile=new File(getFilesDir(),"callin_73602");
		if(checkCallInFile.exists()){
			check_callin.setChecked(true);
		}
		phoneset.setTextColor(0xffff0000);
	}

	public void remove_phone_set_page(){
		layout.removeView(check_callin);
		layout.removeView(check_msg);
		layout.removeView(phone_btn);
		phoneset.setTextColor(0xff000000);
	}

	public void add_msg_set_page(){
		layout.addView(msgPicker);
		layout.addView(msg_btn);
		msgset.setTextColor(0xffff0000);
	}

	public void remove_msg_set_page(){
		layout.removeView(msgPicker);
		layout.removeView(msg_btn);
		msgset.setTextColor(0xff000000);
	}

	/**
	 * Nests five label/field rows in user_set_layout. user_btn is added directly to layout after
	 * that container, which is why remove_user_set_page removes it from layout.
	 */
	public void add_user_set_page(){
		layout.addView(user_set_layout);
		user_set_layout.addView(user_set_layout_line1);
		user_set_layout.addView(user_set_layout_line2);
		user_set_layout.addView(user_set_layout_line3);
		user_set_layout.addView(user_set_layout_line4);
		user_set_layout.addView(user_set_layout_line5);
		user_set_layout_line1.addView(user_name);
		user_set_layout_line1.addView(edit_name);
		user_set_layout_line2.addView(user_sexual);
		user_set_layout_line2.addView(edit_sexual);
		user_set_layout_line3.addView(user_age);
		user_set_layout_line3.addView(edit_age);
		user_set_layout_line4.addView(user_height);
		user_set_layout_line4.addView(edit_height);
		user_set_layout_line5.addView(user_weight);
		user_set_layout_line5.addView(edit_weight);
		layout.addView(user_btn);
		userset.setTextColor(0xffff0000);
	}

	/**
	 * Header rows always go to the end of layout, which is why the open handlers take the lower
	 * headers off before adding a page and put them back afterwards.
	 */
	public void add_userset(){
		layout.addView(layout_user);
		layout_user.addView(img_user);
		layout_user.addView(userset);
	}

	public void add_clock(){
		layout.addView(layout_clock);
		layout_clock.addView(img_clock);
		layout_clock.addView(clockset);
	}

	public void add_alarm(){
		layout.addView(layout_alarm);
		layout_alarm.addView(img_alarm);
		layout_alarm.addView(alarmset);
	}

	public void add_phone(){
		layout.addView(layout_phone);
		layout_phone.addView(img_phone);
		layout_phone.addView(phoneset);
	}

	public void add_msg(){
		layout.addView(layout_msg);
		layout_msg.addView(img_msg);
		layout_msg.addView(msgset);
	}


	public void remove_user_set_page(){
		user_set_layout_line1.removeView(user_name);
		user_set_layout_line1.removeView(edit_name);
		user_set_layout_line2.removeView(user_sexual);
		user_set_layout_line2.removeView(edit_sexual);
		user_set_layout_line3.removeView(user_age);
		user_set_layout_line3.removeView(edit_age);
		user_set_layout_line4.removeView(user_height);
		user_set_layout_line4.removeView(edit_height);
		user_set_layout_line5.removeView(user_weight);
		user_set_layout_line5.removeView(edit_weight);
		layout.removeView(user_btn);
		user_set_layout.removeView(user_set_layout_line1);
		user_set_layout.removeView(user_set_layout_line2);
		user_set_layout.removeView(user_set_layout_line3);
		user_set_layout.removeView(user_set_layout_line4);
		user_set_layout.removeView(user_set_layout_line5);
		layout.removeView(user_set_layout);
		userset.setTextColor(0xff000000);
	}

	public void remove_userset(){
		layout_user.removeView(img_user);
		layout_user.removeView(userset);
		layout.removeView(layout_user);
	}

	public void remove_clock(){
		layout_clock.removeView(img_clock);
		layout_clock.removeView(clockset);
		layout.removeView(layout_clock);
	}

	public void remove_alarm(){
		layout_alarm.removeView(img_alarm);
		layout_alarm.removeView(alarmset);
		layout.removeView(layout_alarm);
	}

	public void remove_phone(){
		layout_phone.removeView(img_phone);
		layout_phone.removeView(phoneset);
		layout.removeView(layout_phone);
	}

	public void remove_msg(){
		layout_msg.removeView(img_msg);
		layout_msg.removeView(msgset);
		layout.removeView(layout_msg);
	}

	/**
	 * The empty file's presence in the app files directory is the stored call-in setting. An error
	 * while creating it is only printed.
	 */
	public void createCheckCalliinFile() {
		File checkCallInFile=new File(getFilesDir(),"callin_73602");
		if(checkCallInFile.exists()){
			return;
		}
		try {
			checkCallInFile.createNewFile(); //create checkCallInFile
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void delCheckCalliinFile(){
		File checkCallInFile=new File(getFilesDir(),"callin_73602");
		if(checkCallInFile.exists()){
			checkCallInFile.delete();
		}
	}

	private String[] stringAnalytical(String str, char cc){
		String[] data = null;
		int rank = 0;
		if(str.indexOf(cc)!=-1){
			//计算字段数
			char [] chart = str.toCharArray();
			int chartlen = chart.length;
			for(int i=1; i<chartlen-1;i++ ){
				if(chart[i]==cc){
					rank++;
				}
			}
			rank++;
			data = new String[rank];

			int p = 0;
			if (str.indexOf(cc) == 0) {
				str = str.substring(str.indexOf(cc) + 1);
				if (str.indexOf(cc) == -1) {
					data[p] = str;
					return data;
				}
			}
			while (str.indexOf(cc) != -1) {
				data[p++] = str.substring(0, str.indexOf(cc));
				str = str.substring(str.indexOf(cc) + 1);
				if ((str.indexOf(cc) == -1) && (str.length() > 0)) {
					data[p++] = str.substring(0);
				}
			}
		}else{
			data = new String[1];
			data[0] = str;
		}
		return data;
	}

	/**
	 * Copies the cached strings from MainActivity into the fields. writeUserData keeps those
	 * statics up to date.
	 */
	public void readUserData(){
		edit_name.setText(MainActivity.usrName);
		edit_sexual.setText(MainActivity.usrSex);
		edit_age.setText(MainActivity.usrAge);
		edit_height.setText(MainActivity.usrHeight);
		edit_weight.setText(MainActivity.usrWeight);
	}

	/**
	 * Joins the five raw field texts with '@' into one line such as name@sex@30@175@70 and updates
	 * the MainActivity copies. It then overwrites the userdata file: FileOutputStream without
	 * append truncates it, and getBytes() uses the platform default charset.
	 */
	public void writeUserData(){
		String usrName_str=edit_name.getText().toString();
		String usrSex_str=edit_sexual.getText().toString();
		String usrAge_str=edit_age.getText().toString();
		String usrHeight_str=edit_height.getText().toString();
		String usrWeight_str=edit_weight.getText().toString();
		String str = usrName_str+"@"+usrSex_str+"@"+usrAge_str+"@"+usrHeight_str+"@"+usrWeight_str;

		//设置变量
		MainActivity.usrName = usrName_str;
		MainActivity.usrSex = usrSex_str;
		MainActivity.usrWeight = usrWeight_str;
		MainActivity.usrHeight = usrHeight_str;
		MainActivity.usrAge = usrAge_str;

		//写文件
		File file=new File(getFilesDir(),"userdata");
		if(!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		try {
			FileOutputStream fileOutputStream = new FileOutputStream(file);
			fileOutputStream.write(str.getBytes());//write 内容
			fileOutputStream.close();
		}
		catch (IOException e){
			e.printStackTrace();
		}
	}
}
