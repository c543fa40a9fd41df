/*
 * Runs a login screen that binds the app to one BLE wristband by its device address and login
 * number. On start it reads a saved pair from a private file and, if one is found, scans at once;
 * otherwise the user types the pair and taps scan, which saves it. Timer threads (scan stop,
 * connect poll, login poll) send coded messages to mHandler. The handler updates the UI on the
 * main thread and chains the steps: device found, connect through MainActivity.mService, send the
 * login packet, then poll MainActivity's flags. Success stores the ID and sets
 * MainActivity.loginState to 1, and quitting sets it to -1.
 */
package com.obvotec;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is its own scan callback: startScan passes it to startLeScan and stopLeScan, so
 * results arrive in onLeScan.
 */
public class Login extends AppCompatActivity implements BluetoothAdapter.LeScanCallback{

    /**
     * Request code sent with the system enable-Bluetooth intent in enableBle.
     */
    private static final int REQUEST_ENABLE_BLUETOOTH = 1001;

    BluetoothAdapter mBLEAdapter;
    /**
     * Devices seen in the current scan, kept in a synchronized list because onLeScan adds to it
     * while the stop-scan timer thread reads it.
     */
    List<BluetoothDevice> mBLEList;

    /**
     * Target address, taken from the config file or the ID field; startScan's timer compares it to
     * each scanned address with exact, case-sensitive equality, so it must be set before that
     * timer fires.
     */
    String BleDeviceID;
    /**
     * Starts empty so the login packet and status texts have a value even when the file held no
     * second piece.
     */
    String BleDeviceLoginNum = "";

    Button login_btn;
    Button default_btn;
    Button quit_btn;
    EditText DeviceIDText;
    EditText LoginDeviceText;
    public static TextView infoText;

    /**
     * True only after a scan missed the device; it lets a tap on infoText start a new scan.
     */
    boolean neadRefresh;
    /**
     * Set once a scan found the device, so a login-button tap then connects.
     */
    boolean canLogin;
    /**
     * Whether a config file was found at startup; while false, every login-button tap rewrites the
     * file from the two fields.
     */
    boolean ConfigExist;

    Timer stopScanTimer;
    Timer connecttimer;
    Timer longintimer;

    /**
     * Poll counters written by the timer threads; each is reset to 0 when its poll ends, so a
     * later attempt counts from zero.
     */
    int try_times = 0;
    int login_times = 0;

    /**
     * Stored by the stop-scan timer on an address match and read only after message 1 has enabled
     * login.
     */
    BluetoothDevice myBleDevice;

    // Splits the string at each separator, ignoring a leading separator
    private String[] stringAnalytical(String fullString, char separator) {
        // With no separator at all, the whole string is the only piece.
        if (fullString.indexOf(separator) == -1) {
            String[] return_str = {fullString};
            return return_str;
        } else {
            char[] fullchar = fullString.toCharArray();
            int len = fullchar.length;
            int countChar = 0;
            // Counting skips the first and last characters, because a leading separator is
            // stripped and a trailing one adds no piece; e.g. "@a@b@" counts one separator, sizes
            // the array for two and yields {"a", "b"}.
            for (int index = 1; index < len - 1; index++) {
                if (fullchar[index] == separator){
                    countChar ++;
                }
            }

            String[] return_str = new String[countChar + 1];
            String s = fullString;
            int i = 0;
            int nowPosition = s.indexOf(separator);
            if (nowPosition == 0) {
                s = s.substring(nowPosition + 1);
            }
            // E.g. "@abc" becomes "abc" and is returned alone.
            if (s.indexOf(separator) == -1){
                String[] return_str1 = {s};
                return return_str1;
            }
            while (true) {
                nowPosition = s.indexOf(separator);
                if (nowPosition == -1){
                    break;
                }
                return_str[i++] = s.substring(0, nowPosition);
                s = s.substring(nowPosition + 1);
                // The last piece is added only when no separator remains and it is not empty, so
                // "X@1234" gives {"X", "1234"}, while "a@@b" keeps an empty middle piece: {"a",
                // "", "b"}.
                if (s.indexOf(separator) == -1 && s.length() > 0){
                    return_str[i++] = s.substring(0);
                }
            }
            return return_str;
        }
    }

    boolean chectConfigureFile() {
        // The file sits in the app's private files directory and holds "deviceID@loginNumber", as
        // written by writeConfigFile.
        File pairingOldFile = new File(getFilesDir(), "configure");
        if (pairingOldFile.exists()) {
            try {
                FileInputStream fis = new FileInputStream(pairingOldFile);
                byte[] buffer = new byte[fis.available()];
                fis.read(buffer);
                String oldID = new String(buffer);
                fis.close();
                String[] getID = stringAnalytical(oldID, '@');

                int infoID = 0;

                // Only the first two pieces are used: piece 0 fills the ID field and BleDeviceID,
                // and piece 1 fills the login-number field and BleDeviceLoginNum; any further
                // pieces are ignored.
                for (String ID_Str : getID) {
                    if (infoID == 0) {
                        DeviceIDText.setText(ID_Str);
                        BleDeviceID = ID_Str;
                    }
                    if (infoID == 1) {
                        LoginDeviceText.setText(ID_Str);
                        BleDeviceLoginNum = ID_Str;
                    }
                    infoID++;
                }
            } catch (IOException e) {
                // A read failure is only logged; the method still returns true because the file
                // exists.
                e.printStackTrace();
            }
        } else {
            return false;
        }

        return true;
    }

    void writeConfigFile() {
        // Both fields are copied into the values used by scanning and login before saving, so the
        // scan matches the typed ID even if the write fails; e.g. "X" and "1234" are saved as
        // "X@1234".
        BleDeviceID = DeviceIDText.getText().toString();
        BleDeviceLoginNum = LoginDeviceText.getText().toString();
        String loginInfo = BleDeviceID + "@" + BleDeviceLoginNum;

        File pairingOldFile = new File(getFilesDir(), "configure");
        if (!pairingOldFile.exists()) {
            try {
                pairingOldFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        //将文件写入
        try {
            // FileOutputStream truncates the file, so it holds only the latest pair.
            FileOutputStream output = new FileOutputStream(pairingOldFile);
            output.write(loginInfo.getBytes());
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    void delConfigFile() {
        File filenameFile1 = new File(getFilesDir(),
                "configure");
        if (filenameFile1.exists()) {
            // With the file gone, the next start shows the entry prompt instead of scanning at
            // once.
            filenameFile1.delete();
        }
    }

    /**
     * Created on the main thread with the activity, so messages from the timer threads and the
     * scan callback are handled here, where views may be changed. Codes: 1 device found, 2 not
     * found, 3 new device seen, 4 connect timeout, 5 connected, 6 logged in, 7 login timeout.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                String infoStr = "设备名称：健康手环\n登录序列号：" + BleDeviceLoginNum + "\n设备地址：" + BleDeviceID + "\n";
                infoText.setText(infoStr);
                neadRefresh = false;
                // The new button text switches the login button's click from scanning to
                // connecting.
                login_btn.setText("登录手环");
                DeviceIDText.setEnabled(false);
                LoginDeviceText.setEnabled(false);
                login_btn.setEnabled(true);
                default_btn.setEnabled(true);
                quit_btn.setEnabled(true);
                canLogin = true;
            } else if (msg.what == 2) {
                String infoStr = "未找到登录序列号" + BleDeviceLoginNum + "的手环，点击刷新" + "\n";
                infoText.setText(infoStr);
                // neadRefresh makes infoText tappable for a rescan, and canLogin false keeps the
                // login button from connecting.
                neadRefresh = true;
                canLogin = false;
                login_btn.setEnabled(true);
                default_btn.setEnabled(true);
                quit_btn.setEnabled(true);
            } else if (msg.what == 3) {
                Toast.makeText(getApplicationContext(), "发现设备", Toast.LENGTH_SHORT).show();
            } else if (msg.what == 4) {
                infoText.setText("连接手环失败，请重试\n");
                login_btn.setEnabled(true);
                default_btn.setEnabled(true);
                quit_btn.setEnabled(true);
            } else if (msg.what == 5) {
                infoText.setText("连接手环成功，尝试登录手环......\n");
                // The packet is sent only if the connected flag is still 1 when this message runs.
                if (MainActivity.g_alreadyconnected == 1) {
                    // Login packet: two header bytes, login number from offset 4
                    byte[] data = new byte[20];
                    // getBytes uses the platform default charset; at most 16 bytes fit from offset
                    // 4, while bytes 2 and 3 and any unused tail stay zero. E.g. "1234" fills
                    // offsets 4 to 7.
                    byte[] loginNum = BleDeviceLoginNum.getBytes();
                    data[0] = (byte) 0x3E;
                    data[1] = (byte) 0x23;
                    for (int kk = 0; kk < loginNum.length && kk + 4 < data.length; kk++) {
                        data[kk + 4] = loginNum[kk];
                    }
                    MainActivity.mService.writeRXCharacteristic(data);

                    // 只留最新的登录计时器；计时器结束时只取消它自己
                    if (longintimer != null)
                        longintimer.cancel();
                    final Timer timer = longintimer = new Timer();
                    // Polls MainActivity.g_alreadylogin every 100 ms from the first run;
                    // login_times reaches 201 on the tick at 20 seconds, which reports failure
                    // with code 7.
                    longintimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if (MainActivity.g_alreadylogin == 1) {
                                Message message1 = new Message();
                                message1.what = 6;
                                mHandler.sendMessage(message1);
                                timer.cancel();
                                longintimer = null;
                                login_times = 0;
                            } else {
                                login_times++;
                                if (login_times > 200) {
                                    Message message2 = new Message();
                                    message2.what = 7;
                                    mHandler.sendMessage(message2);
                                    timer.cancel();
                                    longintimer = null;
                                    login_times = 0;
                                    return;
                                }
                            }
                        }
                    }, 0, 100);
                }
            } else if (msg.what == 6) {
                infoText.setText("登录手环成功\n");
                // The device ID becomes MainActivity.usrID and loginState becomes 1 before the
                // activity closes.
                MainActivity.usrID = BleDeviceID;
                MainActivity.loginState = 1;

                finish();
            } else if (msg.what == 7) {
                infoText.setText("登录手环失败，请检查登录码是否正确\n");
                login_btn.setEnabled(true);
                default_btn.setEnabled(true);
                quit_btn.setEnabled(true);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login);

        DeviceIDText = (EditText) findViewById(R.id.editText7);
        View loginView = findViewById(R.id.loginmain);
        // An alpha of 60 out of 255 leaves the background mostly transparent.
        loginView.getBackground().setAlpha(60);
        LoginDeviceText = (EditText) findViewById(R.id.editText8);

        login_btn = (Button) findViewById(R.id.button9);
        default_btn = (Button) findViewById(R.id.button);
        quit_btn = (Button) findViewById(R.id.button10);
        infoText = (TextView) findViewById(R.id.textView27);
        infoText.setMovementMethod(new ScrollingMovementMethod());

        mBLEAdapter = BluetoothAdapter.getDefaultAdapter();
        mBLEList = Collections.synchronizedList(new ArrayList<BluetoothDevice>());

        quit_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Setting loginState to -1 tells MainActivity the login was abandoned; since back
                // is ignored, this and a successful login are the only ways out.
                MainActivity.loginState = -1;
            }
        });

        login_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While no config file was loaded, each tap first saves the fields, which also
                // sets BleDeviceID for the scan that follows.
                if (!ConfigExist)
                    writeConfigFile();
                // The button's text is its mode: "扫描手环" scans, and after message 1 changes the
                // text, a tap connects only if canLogin is true.
                if ("扫描手环".equals(login_btn.getText().toString())) {
                    infoText.setText("正在扫描手环......\n");
                    DeviceIDText.setEnabled(false);
                    LoginDeviceText.setEnabled(false);
                    login_btn.setEnabled(false);
                    default_btn.setEnabled(false);
                    quit_btn.setEnabled(false);
                    startScan();
                } else if (canLogin) {
                    // myBleDevice is set here, because canLogin only becomes true after the scan
                    // has stored it.
                    MainActivity.mService.connect(myBleDevice.getAddress());
                    infoText.setText("正在连接手环:" + myBleDevice.getAddress() + "请稍候......\n");
                    // 再次点击时只留最新的连接计时器；计时器结束时只取消它自己
                    if (connecttimer != null)
                        connecttimer.cancel();
                    final Timer timer = connecttimer = new Timer();
                    // Polls g_alreadyconnected every 100 ms; once it is connected, the task waits
                    // one second on the timer thread before sending code 5, and after 201 misses,
                    // about 20 seconds, it sends code 4.
                    connecttimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if (MainActivity.g_alreadyconnected == 1) {
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {

                                }
                                Message message1 = new Message();
                                message1.what = 5;
                                mHandler.sendMessage(message1);
                                timer.cancel();
                                connecttimer = null;
                                try_times = 0;
                            } else {
                                try_times++;
                                if (try_times > 200) {
                                    Message message2 = new Message();
                                    message2.what = 4;
                                    mHandler.sendMessage(message2);
                                    timer.cancel();
                                    connecttimer = null;
                                    try_times = 0;
                                    return;
                                }
                            }
                        }
                    }, 0, 100);
                }
            }
        });

        default_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the saved pair and returns to manual entry; ConfigExist false makes the
                // next login tap save the new values.
                delConfigFile();
                infoText.setText("请输入验证信息\n");
                login_btn.setText("扫描手环");
                DeviceIDText.setEnabled(true);
                LoginDeviceText.setEnabled(true);
                neadRefresh = false;
                ConfigExist = false;
            }
        });

        infoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the status text rescans only after a failed scan.
                if (neadRefresh == true) {
                    infoText.setText("正在扫描手环......\n");
                    login_btn.setEnabled(false);
                    default_btn.setEnabled(false);
                    quit_btn.setEnabled(false);
                    startScan();
                }
            }
        });

        neadRefresh = false;
        canLogin = false;

        enableBle();

        // With a saved pair the scan starts right away, with all controls locked until message 1
        // or 2 re-enables them.
        ConfigExist = chectConfigureFile();
        if (!ConfigExist) {
            infoText.setText("请输入验证信息");
            login_btn.setText("扫描手环");
        } else {
            infoText.setText("正在扫描手环......\n");
            DeviceIDText.setEnabled(false);
            LoginDeviceText.setEnabled(false);
            login_btn.setEnabled(false);
            default_btn.setEnabled(false);
            quit_btn.setEnabled(false);
            startScan();
        }
    }

    public void enableBle() {
        // enable() starts turning the adapter on and returns false only on an immediate failure;
        // only in that case is the user asked through the system dialog.
        if (!mBLEAdapter.enable()) {
            Intent enableBleIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBleIntent, REQUEST_ENABLE_BLUETOOTH);
        }
    }

    @Override
    public void onLeScan(BluetoothDevice bluetoothDevice, int i, byte[] bytes) {
        // 扫描时同一设备的广播会反复到来：每个设备只记一次、提示一次
        if (mBLEList.contains(bluetoothDevice))
            return;
        mBLEList.add(bluetoothDevice);
        Message message3 = new Message();
        message3.what = 3;
        mHandler.sendMessage(message3);
    }

    public void startScan() {
        // Each scan starts from an empty list, so a device seen in an earlier scan is listed and
        // announced again.
        mBLEList.clear();
        mBLEAdapter.startLeScan(Login.this);
        // A pending stop timer from an earlier scan is cancelled, so only the newest scan's timer
        // stops scanning and reports.
        if (stopScanTimer != null) {
            stopScanTimer.cancel();
        }
        stopScanTimer = new Timer();
        // After 20 seconds the scan stops; the first listed device whose address equals
        // BleDeviceID becomes myBleDevice and code 1 is sent, and if none matches, code 2 is sent.
        stopScanTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message message1 = new Message();
                mBLEAdapter.stopLeScan(Login.this);
                for (int i = 0; i < mBLEList.size(); i++) {
                    BluetoothDevice device_tmp = mBLEList.get(i);
                    if (BleDeviceID.equals(device_tmp.getAddress())) {
                        myBleDevice = device_tmp;
                        message1.what = 1;
                        mHandler.sendMessage(message1);
                        return;
                    }
                }
                message1.what = 2;
                mHandler.sendMessage(message1);
            }
        }, 20 * 1000);
    }

    /**
     * Back presses are ignored, so the screen closes only through quit or a successful login, both
     * of which set MainActivity.loginState.
     */
    @Override
    public void onBackPressed() {
    }
}
