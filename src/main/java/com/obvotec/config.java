/*
 * Shows the R.layout.config screen and adds no behavior beyond inflating that layout.
 */
package com.obvotec;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class config extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config);
    }
}
