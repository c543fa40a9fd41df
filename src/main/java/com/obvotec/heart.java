/*
 * Draws a heart-rate panel on a transparent surface from a background thread, about every 200 ms.
 * Each frame shows a ring with the current rate and the integer average of
 * MainActivity.realtimeRate. Below that it shows a status text or a bar chart of those rates
 * joined by a red line. All data comes from MainActivity static fields, read fresh on each frame.
 * surfaceCreated starts a DrawThread, and surfaceDestroyed requests a stop and waits until the
 * thread reports it has stopped, so drawRect never runs after the surface is gone. The thread
 * state is shared between the UI thread and the draw thread under a lock.
 */
package com.obvotec;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;

import java.util.concurrent.locks.ReentrantLock;

public class heart extends SurfaceView implements Callback {

    protected SurfaceHolder sh;
    private Canvas canvas;
    private int width, height;
    DrawThread th = null; //声明一个画图的线程
    private Bitmap bmp; //声明一个Bitmap对象
    private String imgPath = ""; // 图片路径

    public heart(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Keeps the surface above the window; with the translucent format set below, cleared
        // pixels let the views behind show through.
        setZOrderOnTop(true);

        // 获取句柄
        sh = this.getHolder();

        //设置surface为透明
        sh.setFormat(PixelFormat.TRANSLUCENT);

        // SurfaceHolder加入回调接口
        sh.addCallback(this);

    }

    /*
     * 画心跳率脉冲曲线
     */
    public void drawRect() {
        try {
            // lockCanvas returns null while the surface is not ready; that frame is skipped, and
            // finally does not unlock.
            canvas = sh.lockCanvas();
            if (canvas != null) {

                width = canvas.getWidth();
                // Sizes below use integer division before becoming float. For example, height 720
                // gives unit 20, radius (480-60)/2 = 210 and centerY 30+210 = 240, so the ring
                // spans y 30 to 450.
                height = canvas.getHeight();

                // 字号单位
                float unit = height/36;

                // 圆的半径
                float radius = (height*2/3 - height/12)/2;

                // 圆心的y坐标
                float centerY = height/24 + radius;


                // 其实canvas新画的内容不会擦除上一次canvas画的内容，所以需要删除上一次的图
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                // 创建画笔
                Paint p = new Paint();
                // 去锯齿
                p.setAntiAlias(true);
                // 设置画笔的颜色
                p.setColor(Color.BLUE);

                // 设置画笔宽度
                p.setStrokeWidth(1);

                p.setTextSize((float)(unit*1.5));

                p.setTextAlign(Paint.Align.CENTER);

                //画一个圆
                RectF r2 = new RectF();
                // The ring's bounding square is centred horizontally on the view.
                r2.left = width/2 - radius;//左上角x
                r2.top = centerY - radius;//左上角y
                r2.right = width/2 + radius;//右下角x
                r2.bottom = centerY + radius;//右下角y

                //设置画笔的样式为Stroke：空心
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(2); //设置空心边框的宽度
                p.setColor(Color.DKGRAY);//设置空心边框的颜色
                // A 360-degree arc without the centre, in stroke style, draws a full ring.
                canvas.drawArc(r2, 0, 360, false, p);

                //画心率的数值

                //标题文本
                p.setColor(Color.BLACK);
                //设置画笔的样式为实心
                p.setStyle(Paint.Style.FILL);
                // A fixed label is drawn half a radius above the centre.
                canvas.drawText("\u4eca\u5929", width/2, centerY-(radius/2), p);

                //画当前心率
                p.setTextSize(3*unit);
                p.setTextAlign(Paint.Align.CENTER);
                // The current rate is drawn at three units, with its baseline on the ring's centre
                // line.
                canvas.drawText(""+MainActivity.cur_rate, width/2 , centerY, p);

                p.setTextSize(unit);
                p.setStrokeWidth(1);

                // 画平均值：实时心率的平均
                int sum = 0;
                for (int i = 0; i < MainActivity.realtimeRate.size(); i++)
                    sum += MainActivity.realtimeRate.get(i);
                // Integer average; Math.max(1, size) shows 0 for an empty list instead of dividing
                // by zero. For example, rates 70, 75 and 81 sum to 226 and show 75.
                canvas.drawText("\u5e73\u5747\uff1a" + sum / Math.max(1, MainActivity.realtimeRate.size()), width/2, (centerY+(radius/2)), p);

                int index = 0;

                // A disconnect takes precedence over the login state. Status texts sit at five
                // sixths of the height, for example 720-240+120 = 600.
                if(MainActivity.disconnected) {
                    // 显示断开连接提示
                    canvas.drawText("\u65ad\u5f00\u8fde\u63a5\uff0c\u8bf7\u9000\u51fa\u91cd\u65b0\u767b\u9646", width / 2, (height - height/3 + height/6), p);
                } else if(MainActivity.g_alreadylogin == 1) {


                    // Each of drawRange slots gets width/drawRange pixels, and the remainder is
                    // pushed to the left. A drawRange of 0 throws ArithmeticException, which the
                    // catch below swallows. For example, width 1000 and range 24 give xRange 41,
                    // add_len 16 and startBottom 36.
                    int hb_range = MainActivity.drawRange;

                    // 每根柱子占的宽度
                    int xRange = width /hb_range;

                    // 平分后剩余的宽度
                    int add_len = width%hb_range;

                    Paint p2 = new Paint();

                    // 设置画笔的颜色
                    p2.setColor(Color.DKGRAY);
                    // Each bar is 12 px narrower than its slot, which leaves gaps between bars.
                    p2.setStrokeWidth(xRange - 12 ); //设置画笔的宽度（柱状的宽度）

                    Paint p2_1 = new Paint();

                    // 设置画笔的颜色
                    p2_1.setColor(Color.RED);
                    p2_1.setStrokeWidth(2); //设置画笔的宽度（折线的宽度）

                    Paint p2_2 = new Paint();
                    p2_2.setColor(Color.BLUE);

                    p2_2.setTextAlign(Paint.Align.CENTER);
                    // Value labels are half a slot tall.
                    p2_2.setTextSize(xRange / 2);

                    // 柱子的底部位置
                    int end = height - 32;

                    // Scales rates 0 to 360 into the bottom third, less 32 px. For example, at
                    // height 720, mul is about 0.578, so a rate of 90 gives a 52 px bar rising
                    // from end = 688.
                    double mul = (((double) height / 3.0) - 32) / 360;

                    // Half a slot is added so that each bar sits in the middle of its slot.
                    int startBottom = add_len + xRange / 2;

                    // 折线和数值相对柱顶的偏移
                    int lineOffset = (height / 3 - 32) / 2;

                    // The red line is drawn lineOffset above the bar tops, and the value label
                    // half a slot above that line. For example, height 720 gives lineOffset
                    // (240-32)/2 = 104.
                    for (index = 0; index < MainActivity.realtimeRate.size(); index++) {
                        canvas.drawLine(xRange * index + startBottom, end - (int) (MainActivity.realtimeRate.get(index) * mul),
                                xRange * index + startBottom, end, p2);

                        // 画心率数值
                        canvas.drawText(MainActivity.realtimeRate.get(index)+"", xRange * index + startBottom, end - (int) (MainActivity.realtimeRate.get(index) * mul) - lineOffset - (xRange / 2) , p2_2);

                        // A segment needs the previous point, so segments start at index 1.
                        if (index > 0) {
                            canvas.drawLine(xRange * (index - 1) + startBottom, end - (int) (MainActivity.realtimeRate.get(index - 1) * mul) - lineOffset,
                                    xRange * index + startBottom, end - (int) (MainActivity.realtimeRate.get(index) * mul) - lineOffset, p2_1);
                        }


                    }



                } else {
                    // 显示提示信息
                    canvas.drawText("\u672a\u767b\u5f55\u624b\u73af", width / 2, (height - height/3 + height/6), p);
                }


            }
        } catch (Exception e) {
            // A failed frame is only logged; finally still posts whatever was drawn.
            e.printStackTrace();
        } finally {
            // Unlocks only a canvas that was actually locked; posting shows the frame.
            if (canvas != null)
                sh.unlockCanvasAndPost(canvas);
        }

    }
    /**
     * A new thread is started on each surface creation because a finished Thread cannot be
     * restarted.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        th = new DrawThread();
        th.setDrawThreadState(DrawThread.DRAW_THREAD_RUN);
        th.start();
    }

    /**
     * Nothing to do here, because drawRect reads the canvas size on every frame.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
    }

    /**
     * Blocks the calling thread, polling every 10 ms, until run sees STOP. That can take up to one
     * 200 ms sleep plus one draw.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        th.setDrawThreadState(DrawThread.DRAW_THREAD_STOP);
        while (DrawThread.DRAW_THREAD_STOPED != th.getDrawThreadState())
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

    }



    /**
     * Lifecycle: RUN draws; STOP is a request from outside; STOPED is the thread's acknowledgement
     * just before it exits.
     */
    class DrawThread extends Thread {
        private int threadState = 0;
        /**
         * Guards threadState, which is written by the UI thread and read by the draw thread.
         */
        private ReentrantLock lock = new ReentrantLock();


        static final int DRAW_THREAD_STOP = 0;
        static final int DRAW_THREAD_RUN = 1;
        static final int DRAW_THREAD_STOPED = 2;

        public int getDrawThreadState() {
            int temp;
            lock.lock();
            temp = threadState;
            lock.unlock();
            return temp;
        }

        public void run() {

            while (true) {


                try {
                    // A 200 ms pause gives about five frames a second; interrupts are ignored.
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                }


                // The state is read twice; if it changes between the reads, the loop simply runs
                // another cycle.
                if (getDrawThreadState() == DRAW_THREAD_RUN) {

                    drawRect();

                } else if (getDrawThreadState() == DRAW_THREAD_STOP) {
                    // Acknowledges the stop so that surfaceDestroyed can return.
                    setDrawThreadState(DRAW_THREAD_STOPED);
                    return;
                }

            }
        }

        public void setDrawThreadState(int state) {

            lock.lock();
            threadState = state;
            lock.unlock();
        }
    }

    public String getImgPath() {
        return imgPath;
    }

    /**
     * Decodes the file into bmp each time a path is set; BitmapFactory yields null when the file
     * cannot be decoded.
     */
    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
        bmp = BitmapFactory.decodeFile(imgPath);
    }
}
