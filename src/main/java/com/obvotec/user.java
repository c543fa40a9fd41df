/*
 * Shows the stored user's name, sex, age, height, weight and band address from MainActivity in one
 * text block.
 */
package com.obvotec;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

public class user extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user);
        TextView info = (TextView) findViewById(R.id.userinfo);
        info.setText("姓名：" + MainActivity.usrName + "\n性别：" + MainActivity.usrSex
                + "\n年龄：" + MainActivity.usrAge + "\n身高：" + MainActivity.usrHeight
                + "\n体重：" + MainActivity.usrWeight + "\n手环地址：" + MainActivity.usrID + "\n");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Leaving this screen goes back to the main screen, so the menu highlight is reset to item
        // 0.
        bottommenu.setIndicator(0);
    }
}
