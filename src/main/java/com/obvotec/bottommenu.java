/*
 * Bottom menu view that draws five labels across its width, the selected one in red, and reports
 * taps to a listener. The selection and the view to redraw live in static fields, so setIndicator
 * can move the highlight from any class without holding a view reference.
 */
package com.obvotec;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

// 底部菜单：0 主页，1 状态，2 历史，3 用户，4 设置
public class bottommenu extends View {

    private static final String[] items = {"主页", "状态", "历史", "用户", "设置"};

    private static int current = 0;
    /**
     * The most recently constructed instance; setIndicator redraws only this one.
     */
    private static bottommenu menu = null;

    private OnIndicateListener listener;

    public interface OnIndicateListener {
        void onIndicate(View v, int which);
    }

    public bottommenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        menu = this;
    }

    public void setOnIndicateListener(OnIndicateListener l) {
        listener = l;
    }

    public static void setIndicator(int which) {
        current = which;
        // postInvalidate also works when called off the UI thread.
        if (menu != null)
            menu.postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth() / items.length;
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setTextAlign(Paint.Align.CENTER);
        p.setTextSize(getHeight() / 3);
        for (int i = 0; i < items.length; i++) {
            p.setColor(i == current ? Color.RED : Color.BLACK);
            canvas.drawText(items[i], w * i + w / 2, getHeight() * 2 / 3, p);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Maps x to a slot: with width 500, x 260 gives 260 * 5 / 500 = 2, the history item.
            int which = (int) (event.getX() * items.length / getWidth());
            setIndicator(which);
            if (listener != null)
                listener.onIndicate(this, which);
        }
        // Returning true for every event, ACTION_DOWN included, is what lets the later ACTION_UP
        // arrive here.
        return true;
    }
}
