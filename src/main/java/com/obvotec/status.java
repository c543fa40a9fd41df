/*
 * Shows the status screen with the config layout's background at alpha 60 of 255; button4 opens
 * the bluetooth activity, and pressing Back also resets the bottom menu indicator to 0.
 */
package com.obvotec;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

public class status extends AppCompatActivity {

    Button btn;
    Intent bt;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.status);
        findViewById(R.id.configlayout).getBackground().setAlpha(60);
        btn = (Button)findViewById(R.id.button4);
        // The intent is built once and reused on every click.
        bt = new Intent(status.this, bluetooth.class);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(bt);
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        bottommenu.setIndicator(0);
    }
}
