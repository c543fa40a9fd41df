/*
 * Lets the user pick a query mode from a two-entry spinner and a date from a calendar, then opens
 * Query. The button works only when MainActivity's three sync flags are all nonzero; otherwise it
 * shows a toast. On a click, the spinner position goes to mwd and the date to y/m/d, all public
 * statics left for other code to read. y = 0 marks "no date picked", and in that case today's date
 * is used.
 */
package com.obvotec;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.CalendarView.OnDateChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class history extends AppCompatActivity{
    private List<String> list = new ArrayList<String>();
    private ArrayAdapter<String> adapter;
    private TextView myTextView;
    private Spinner mySpinner;
    Button btn;
    CalendarView calView;
    Intent query;
    Long date;
    /**
     * Spinner position at the last accepted click: 0 or 1, in the order of the list entries.
     */
    public static int mwd;
    /**
     * y = 0 is the "no date chosen" marker checked on click.
     */
    public static int y=0;
    public static int m=0;
    public static int d=0;
    @Override
    public void onBackPressed(){

        super.onBackPressed();
        bottommenu.setIndicator(0);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history);

        // Alpha 60 of 255 makes the background mostly transparent.
        findViewById(R.id.historylayout).getBackground().setAlpha(60);  //0~255透明度值

        // Two fixed labels; their positions 0 and 1 become mwd.
        list.add("\u67e5\u8be2\u5355\u5929\u6570\u636e");
        list.add("\u67e5\u8be2\u672c\u6708\u6570\u636e");

        mySpinner = (Spinner)findViewById(R.id.spinner);
        calView = (CalendarView) findViewById(R.id.calendarView);
        adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, list);
        //设置下拉列表的风格
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mySpinner.setAdapter(adapter);
        mySpinner.setVisibility(View.VISIBLE);
        //让Spinner组件显示出来
        mySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

            // Selection is not acted on here; the position is read from the spinner when the
            // button is pressed.
            @Override
            public void onItemSelected(AdapterView<?> parent,
                                       View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        btn = (Button)findViewById(R.id.helthAnaBtn);
        // 本次未选日期时分析日历显示的当天，而不是以前选过的日期
        y = 0;
        // Built once and reused for every click.
        query = new Intent(this, Query.class);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // All three sync flags must be nonzero before the query opens.
                if(MainActivity.sync_sport_ok!=0&&MainActivity.sync_temp_ok!=0&&MainActivity.sync_rate_ok!=0) {
                    mwd = mySpinner.getSelectedItemPosition();
                    // Calendar.MONTH is zero-based, hence the +1; for example, March gives 2, so m
                    // becomes 3.
                    if (y == 0) {
                        Calendar cd = Calendar.getInstance();
                        y = cd.get(Calendar.YEAR);
                        m = cd.get(Calendar.MONTH) + 1;
                        d = cd.get(Calendar.DAY_OF_MONTH);
                    }
                    startActivity(query);
                }else{
                    // Shown while any sync flag is still 0.
                    Toast.makeText(getApplicationContext(),"\u6b63\u5728\u540c\u6b65\u624b\u73af\u6570\u636e\uff0c\u8bf7\u7a0d\u5019\u518d\u8bd5",Toast.LENGTH_SHORT).show();
                }
            }
        });
        // This fires only when the user changes the date, so an untouched calendar leaves y at 0
        // and the click falls back to today.
        calView.setOnDateChangeListener(new OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView calendarView, int year, int month, int dayOfMonth) {
                y=year;
                m=month+1;
                d=dayOfMonth;
            }
        });




    }


}
