/*
 * Draws a bar chart from one history list held by MainActivity: one bar per hour of a day, or per
 * day of a month when history.mwd is 1. refresh picks the list by showType and decodes its records
 * into per-bar sums and counts, then requests a redraw. value and onDraw read those arrays, so
 * nothing is drawn until refresh has run.
 */
package com.obvotec;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

// 健康分析图：某天每小时（或某月每天）的历史数据
public class QueryView extends View {

    public int showType;//0 运动，1 心率，2 睡眠，3 体温，4 血压
    public int year;//年份减去2016
    public int month;
    public int day;

    /**
     * Static, so every view shares it; only refresh for steps or sleep sets it, and other types
     * leave the last value.
     */
    public static int helthStatus;//1 良好，2 正常，3 不足

    private int[] sums;
    private int[] counts;

    public QueryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // 每一柱的值：步数，睡眠小时数（每条记录一刻钟），心率、体温取平均
    float value(int i) {
        if (showType == 0)
            return sums[i];
        if (showType == 2)
            return counts[i] / 4f;
        float v = counts[i] == 0 ? 0 : sums[i] / (float) counts[i];
        // Temperature averages are in tenths: a sum of 1095 over 3 records gives 36.5.
        return showType == 3 ? v / 10 : v;
    }

    // 统计历史记录，计算健康状态并重画
    public void refresh() {
        ArrayList<Byte> his = MainActivity.his_rate;
        if (showType == 0)
            his = MainActivity.his_sport;
        if (showType == 2)
            his = MainActivity.his_sleep;
        if (showType == 3)
            his = MainActivity.his_temp;
        boolean monthly = history.mwd == 1;
        sums = new int[monthly ? 31 : 24];
        counts = new int[sums.length];

        /**
         * 历史数据：年 4 bit | 月 4 bit | 日 5 bit | 小时 5 bit | 未用 2 bit | 数值 12 bit
         */
        for (int j = 0; j + 3 < his.size(); j += 4) {
            // Masking with 0xff keeps a negative byte from sign-extending over the higher bits;
            // four bytes form one big-endian record.
            int record = (his.get(j) & 0xff) << 24 | (his.get(j + 1) & 0xff) << 16
                    | (his.get(j + 2) & 0xff) << 8 | his.get(j + 3) & 0xff;
            int rec_day = (record >> 19) & 0x1f;
            if ((record >>> 28) != year || ((record >> 24) & 0x0f) != month || (!monthly && rec_day != day))
                continue;
            // Monthly bars are indexed by day minus one and daily bars by hour, so day 12 goes to
            // 11 and hour 9 to 9.
            int i = monthly ? rec_day - 1 : (record >> 14) & 0x1f;
            sums[i] += record & 0xfff;
            counts[i]++;
        }

        // 按月时取有记录的日子的平均
        float amount = 0;
        int days = 0;
        for (int i = 0; i < sums.length; i++) {
            amount += value(i);
            if (counts[i] > 0)
                days++;
        }
        // Sleep on three recorded days of 8, 6 and 7 hours sums to 21 and averages 7, which rates
        // 2.
        if (monthly && days > 0)
            amount /= days;
        if (showType == 0)
            helthStatus = amount >= 10000 ? 1 : amount >= 5000 ? 2 : 3;
        if (showType == 2)
            helthStatus = amount >= 8 ? 1 : amount >= 6 ? 2 : 3;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (sums == null)
            return;
        // Starting at 1 avoids division by zero and stops tiny values filling the height.
        float max = 1;
        for (int i = 0; i < sums.length; i++)
            max = Math.max(max, value(i));
        float w = getWidth() / (float) sums.length;
        int h = getHeight() - 32;
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setTextAlign(Paint.Align.CENTER);
        p.setTextSize(w / 2);
        for (int i = 0; i < sums.length; i++) {
            p.setColor(Color.BLACK);
            canvas.drawText("" + (history.mwd == 1 ? i + 1 : i), i * w + w / 2, getHeight() - 8, p);
            if (counts[i] == 0)
                continue;
            // Bars rise at most h minus 32 pixels, leaving room above the tallest for its label.
            float top = h - value(i) / max * (h - 32);
            p.setColor(Color.DKGRAY);
            canvas.drawRect(i * w + 2, top, (i + 1) * w - 2, h, p);
            p.setColor(Color.BLUE);
            canvas.drawText("" + Math.round(value(i) * 10) / 10f, i * w + w / 2, top - 4, p);
        }
    }
}
