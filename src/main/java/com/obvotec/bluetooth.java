/*
 * Shows the band address from MainActivity.usrID and whether MainActivity.g_alreadyconnected is 1;
 * the text is set once in onCreate, so later changes show only when the screen is reopened.
 */
package com.obvotec;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

public class bluetooth extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bluetooth);
        TextView info = (TextView) findViewById(R.id.bluetoothinfo);
        info.setText("手环地址：" + MainActivity.usrID + "\n"
                + (MainActivity.g_alreadyconnected == 1 ? "已连接" : "未连接") + "\n");
    }
}
