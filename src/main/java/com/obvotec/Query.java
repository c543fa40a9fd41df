/*
 * Shows a chart of health data for the date held in history's static fields, with a spinner
 * choosing among five measures: exercise, heart rate, sleep, temperature and blood pressure. Each
 * selection copies the spinner position and date into QueryView and refreshes it. It then rewrites
 * the TextView below with a date heading and advice lines. For exercise and sleep the advice
 * follows QueryView.helthStatus, which is read only after refresh() is called; the other three
 * measures show fixed text.
 */
package com.obvotec;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class Query extends AppCompatActivity {

    /**
     * The listener writes showType, year, month and day straight into this view's fields before
     * calling refresh().
     */
    QueryView chart_view;

    private ArrayAdapter<String> adapter;
    private Spinner mySpinner;
    /**
     * Spinner labels; their positions 0 to 4 are the showType values tested in the listener, so
     * reordering or inserting entries changes which branch each label reaches.
     */
    private List<String> list = new ArrayList<String>();
    /**
     * Despite its name this TextView holds the date heading plus the advice lines, not just a
     * date.
     */
    TextView date;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.query);
        View view1=findViewById(R.id.querylayout);
        // Alpha is on a 0–255 scale, so 60 leaves the background mostly transparent, about 24%
        // opaque.
        view1.getBackground().setAlpha(60);
        chart_view=(QueryView)findViewById(R.id.chartview);
        date = (TextView)findViewById(R.id.anaAdvice);
        list.add("运动");
        list.add("心率");
        list.add("睡眠");
        list.add("体温");
        list.add("血压");
        mySpinner = (Spinner) findViewById(R.id.typespinner);
        // The adapter fills the closed spinner from the list; the dropdown layout set next is used
        // for the open list.
        adapter = new ArrayAdapter<>(Query.this,
                android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mySpinner.setAdapter(adapter);
        mySpinner.setVisibility(View.VISIBLE);
        // Android calls this for the initial selection too, so the first entry's chart and text
        // appear without user action; it runs again on each change.
        mySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int showType,
                                       long id) {
                // The spinner position becomes the chart type directly, matching the list order
                // above.
                chart_view.showType=showType;

                // Year is passed as an offset from 2016, e.g. a history.y of 2017 gives 1; month
                // and day pass through unchanged.
                chart_view.year=history.y-2016;    //根据查询条件设置图中坐标
                chart_view.month=history.m;
                chart_view.day=history.d;
                chart_view.refresh();
                // Centered gravity stays only if no branch below runs, e.g. showType 0 with a
                // helthStatus outside 1–3, in which case the text from the previous selection also
                // stays.
                date.setGravity(Gravity.CENTER);
                // Exercise: the advice wording depends on helthStatus 1 (good), 2 (normal) or 3
                // (too little), while the heading is built the same way in each case.
                if(showType==0){
                    switch(QueryView.helthStatus){
                        case 1:
                            // An mwd of 0 gives a year-month-day heading such as 2017年5月3日; any
                            // other value drops the day.
                            if(history.mwd == 0){
                                date.setText("" + history.y + "年" + history.m + "月" + history.d + "日");
                            }
                            else{
                                date.setText(""+history.y+"年"+history.m+"月");}
                                // Because of the brace placement, this line and the appends run
                                // after the if/else in both cases, so they follow either heading.
                                date.setGravity(Gravity.TOP|Gravity.LEFT);
                                date.append("\n");
                                date.append("\n");
                                // setText above cleared the view, so these appends build two blank
                                // lines, then the exercise, sleep and health lines in that fixed
                                // order.
                                date.append("运动建议：运动状况良好，请继续保持");date.append("\n");
                                date.append("睡眠建议：");date.append("\n");
                                date.append("健康建议：");
                            break;
                        case 2:
                            if(history.mwd == 0){
                                date.setText("" + history.y + "年" + history.m + "月" + history.d + "日");
                            }
                            else{
                                date.setText(""+history.y+"年"+history.m+"月");}
                                date.setGravity(Gravity.TOP|Gravity.LEFT);
                                date.append("\n");
                                date.append("\n");
                                date.append("运动建议：运动状况正常，请适当加强运动量");date.append("\n");
                                date.append("睡眠建议：");date.append("\n");
                                date.append("健康建议：");
                            break;
                        case 3:
                            if(history.mwd == 0){
                                date.setText("" + history.y + "年" + history.m + "月" + history.d + "日");
                            }
                            else{
                                date.setText(""+history.y+"年"+history.m+"月");}
                                date.setGravity(Gravity.TOP|Gravity.LEFT);
                                date.append("\n");
                                date.append("\n");
                                date.append("运动建议：运动量过少，需要加强锻炼");date.append("\n");
                                date.append("睡眠建议：");date.append("\n");
                                date.append("健康建议：");
                            break;
                    }
                }
                // Sleep: same layout as exercise, but helthStatus now picks the sleep advice (1
                // good, 2 normal, 3 too little) and the exercise line is left empty.
                if(showType==2){
                    switch(QueryView.helthStatus){
                        case 1:
                            if(history.mwd == 0){
                                date.setText("" + history.y + "年" + history.m + "月" + history.d + "日");
                            }
                            else{
                                date.setText(""+history.y+"年"+history.m+"月");}
                                date.setGravity(Gravity.TOP|Gravity.LEFT);
                                date.append("\n");
                                date.append("\n");
                                date.append("运动建议：");date.append("\n");
                                date.append("睡眠建议：睡眠状况良好，请继续保持");date.append("\n");
                                date.append("健康建议：");
                            break;
                        case 2:
                            if(history.mwd == 0){
                                date.setText("" + history.y + "年" + history.m + "月" + history.d + "日");
                            }
                            else{
                                date.setText(""+history.y+"年"+history.m+"月");}
                                date.setGravity(Gravity.TOP|Gravity.LEFT);
                                date.append("\n");
                                date.append("\n");
                                date.append("运动建议：");date.append("\n");
                                date.append("睡眠建议：睡眠状况正常，可适当增加睡眠时间");date.append("\n");
                                date.append("健康建议：");
                            break;
                        case 3:
                            if(history.mwd == 0){
                                date.setText("" + history.y + "年" + history.m + "月" + history.d + "日");
                            }
                            else{
                                date.setText(""+history.y+"年"+history.m+"月");}
                                date.setGravity(Gravity.TOP|Gravity.LEFT);
                                date.append("\n");
                                date.append("\n");
                                date.append("运动建议：");date.append("\n");
                                date.append("睡眠建议：睡眠时间过少，需要增加睡眠时间");date.append("\n");
                                date.append("健康建议：");
                            break;
                    }
                }
                // Heart rate ignores helthStatus and always reports a normal heart rate on the
                // health advice line.
                if(showType==1) {
                    if (history.mwd == 0) {
                        date.setText("" + history.y + "年" + history.m + "月" + history.d + "日");
                    }else{
                        date.setText(""+history.y+"年"+history.m+"月");
                    }
                    date.setGravity(Gravity.TOP|Gravity.LEFT);
                    date.append("\n");
                    date.append("\n");
                    date.append("运动建议：");date.append("\n");
                    date.append("睡眠建议：");date.append("\n");
                    date.append("健康建议：心率正常");
                }
                // Temperature likewise shows fixed text, reporting a normal temperature.
                if(showType==3){
                    if (history.mwd == 0) {
                        date.setText("" + history.y + "年" + history.m + "月" + history.d + "日");
                    }else{
                        date.setText(""+history.y+"年"+history.m+"月");
                    }
                    date.setGravity(Gravity.TOP|Gravity.LEFT);
                    date.append("\n");
                    date.append("\n");
                    date.append("运动建议：");date.append("\n");
                    date.append("睡眠建议：");date.append("\n");
                    date.append("健康建议：体温正常");
                }
                // Blood pressure, the last entry, also shows fixed text, so each of the five
                // positions has a branch.
                if(showType==4){
                    if (history.mwd == 0) {
                        date.setText("" + history.y + "年" + history.m + "月" + history.d + "日");
                    }else{
                        date.setText(""+history.y+"年"+history.m+"月");
                    }
                    date.setGravity(Gravity.TOP|Gravity.LEFT);
                    date.append("\n");
                    date.append("\n");
                    date.append("运动建议：");date.append("\n");
                    date.append("睡眠建议：");date.append("\n");
                    date.append("健康建议：血压正常");
                }
            }

            // Left empty: the chart and the text keep whatever the last selection set.
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });
    }


}
