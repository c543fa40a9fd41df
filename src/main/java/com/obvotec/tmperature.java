/*
 * Draws body temperature on a translucent SurfaceView kept above other views: a ring with
 * MainActivity.cur_temp and the average of MainActivity.realtimeTemp, then a bar chart of those
 * readings with a red line over the bar tops. surfaceCreated starts a DrawThread that calls
 * drawRect about every 200 ms; surfaceDestroyed sets its lock-guarded state to STOP and waits
 * until the thread reports STOPED. clearDraw is a separate way to blank the surface.
 */
package com.obvotec;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.concurrent.locks.ReentrantLock;

public class tmperature extends SurfaceView implements SurfaceHolder.Callback {

    private int width;
    private int height;


    private String imgPath = "";

    //SurfaceView主要使用下面绘图
    private Canvas canvas;

    // 可以控制其中画面的各种属性
    protected SurfaceHolder sh;


    /**
     * Redraws while the state is RUN; on STOP it records STOPED and leaves, which releases
     * surfaceDestroyed.
     */
    class DrawThread extends Thread {

        // 线程状态的静态变量标识
        static final int DRAW_THREAD_STOP = 0;
        static final int DRAW_THREAD_RUN = 1;
        static final int DRAW_THREAD_STOPED = 2;

        private ReentrantLock lock = new ReentrantLock();
        private int threadState = DRAW_THREAD_STOP;

        public int getDrawThreadState() {
            lock.lock();
            int ret = threadState;
            lock.unlock();
            return ret;
        }

        public void setDrawThreadState(int t) {
            lock.lock();
            threadState = t;
            lock.unlock();
        }

        public void run() {
            // 根据线程状态循环
            while (true) {
                // 控制线程两次绘图的间隔时间
                try {
                    // Frame interval; interrupts are ignored because only the state ends the loop.
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                }
                // 当线程状态为运行态时控制画面更新
                if (getDrawThreadState() == DRAW_THREAD_RUN) {
                    drawRect();
                }
                // 当线程状态为停止态时退出
                else if (getDrawThreadState() == DRAW_THREAD_STOP) {
                    setDrawThreadState(DRAW_THREAD_STOPED);
                    break;
                }
            }

            // 此时线程状态应为停止态
        }
    }

    DrawThread th = null;



    public tmperature(Context context, AttributeSet attrs) {
        super (context, attrs);

        // 让surfaceview永远位于顶端
        // 需要设置它的zorder 才能实现不遮挡其他视图
        this.setZOrderOnTop(true);

        sh = this.getHolder();
        sh.setFormat(PixelFormat.TRANSLUCENT);
        sh.addCallback(this);
    }

    /**
     * Expects the surface to exist, since the canvas from lockCanvas is used without a null test.
     */
    void clearDraw(){
        Canvas canvas = sh.lockCanvas();
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        sh.unlockCanvasAndPost(canvas);
    }

    public void drawRect(){
        try {
            canvas = sh.lockCanvas();
            // Null while the surface is not ready; finally then skips the unlock.
            if (canvas == null)
                return;
            this.width = canvas.getWidth();
            this.height = canvas.getHeight();

            // 画圆的坐标位置和半径大小 以及画笔
            float unit = this.height/36;
            // For height 720: unit is 20, radius is 210 and the centre yPos is 240.
            float radius = (this.height*2/3 - this.height/12)/2;
            float yPos = this.height/24+radius;
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);



            Paint p = new Paint();
            p.setAntiAlias(true);
            p.setColor(Color.BLUE);
            p.setStrokeWidth(1);
            p.setTextSize(unit*3-unit*1.5f);

            // 通过Arc画圆
            p.setTextAlign(Paint.Align.CENTER);//设置文字样式，具体效果可以试效果而定。
            RectF oval = new RectF(this.width/2-radius, yPos- radius, this.width/2+radius, yPos + radius);
            p.setStyle(Paint.Style.STROKE);//空心
            p.setStrokeWidth(2);
            p.setColor(Color.DKGRAY);
            // 绘制圆形
            canvas.drawArc(oval, 0, 360, false, p);
            p.setColor(Color.BLACK);
            p.setStyle(Paint.Style.FILL);
            canvas.drawText("今天",this.width/2, yPos  -radius/2 ,p);
            p.setTextSize(unit*3);
            p.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(MainActivity.cur_temp+"度",this.width/2, yPos ,p);
            p.setTextSize(unit);
            p.setStrokeWidth(1);
            // 平均：实时体温的平均
            float sum = 0;
            for (int i = 0; i < MainActivity.realtimeTemp.size(); i++)
                sum += MainActivity.realtimeTemp.get(i);
            // max(1, size) makes an empty list show 0 instead of NaN. The average is rounded to
            // one decimal, so readings of 36.5 and 37.0 average 36.75 and show as 36.8.
            canvas.drawText("平均："+Math.round(sum / Math.max(1, MainActivity.realtimeTemp.size()) * 10) / 10f + "度",this.width/2, yPos + radius/2 ,p);

            //提醒用户是否和手表断开连接
            if (MainActivity.disconnected){
                canvas.drawText("断开连接，请退出重新登陆",this.width/2, this.height - this.height/3+this.height/6,p);
            }else if (MainActivity.g_alreadylogin == 1){
                int step,x;


                double h_step, lt;
                // drawRange must be positive, or the division throws and the frame ends in the
                // catch block; m shifts the bars right so the columns end at the right edge.
                step=this.width/MainActivity.drawRange;
                int m = this.width %MainActivity.drawRange;
                int h = this.height-32;
                // A value of 120 fills the chart area: at height 720 the scale is (240-32)/120,
                // about 1.73 px per unit, so 36.5 gives a 63 px bar.
                h_step = (this.height/3.0-32)/120;

                Paint p_tmerature = new Paint();
                p_tmerature.setColor(Color.DKGRAY);
                // Bars are 12 px narrower than their column.
                p_tmerature.setStrokeWidth(step-12);

                Paint p_tmeraturele = new Paint();
                p_tmeraturele.setColor(Color.RED);
                p_tmeraturele.setStrokeWidth(2);

                Paint p_tmeraturetxt = new Paint();
                p_tmeraturetxt.setColor(Color.BLUE);
                p_tmeraturetxt.setTextAlign(Paint.Align.CENTER);//设置文字样式，具体效果可以试效果而定。
                p_tmeraturetxt.setTextSize(step/2);
                x = step/2 +m;

                for(int i=0;i<MainActivity.realtimeTemp.size();i++){

                    lt = MainActivity.realtimeTemp.get(i) * h_step;
                    canvas.drawLine(i*step + x, h - (int)lt, i*step + x, h, p_tmerature);

                    // The label truncates to one decimal, so 36.87 shows as 36.8; it sits half a
                    // chart height plus half a column above the bar.
                    canvas.drawText((int)(MainActivity.realtimeTemp.get(i)*10.f)/10f+"",i*step + x, h - (int)lt-(this.height/3-32)/2-step/2,p_tmeraturetxt);
                    if (i>0){
                        double lt2 = Math.abs(MainActivity.realtimeTemp.get(i-1))*h_step;
                        // Red segment between the tops of bars i-1 and i, raised by
                        // (height/3-32)/2.
                        canvas.drawLine((i-1)*step + x, h - (int)lt2 - (this.height/3-32)/2, i*step + x, h - (int)lt - (this.height/3-32)/2, p_tmeraturele);
                    }

                }

            }else{
                // Shown when MainActivity.g_alreadylogin is not 1.
                canvas.drawText("未登录手环",this.width/2, this.height - this.height/3+this.height/6,p);
            }

        }
                catch (Exception e){
            // An exception ends only this frame; finally still posts the canvas.
            e.printStackTrace();
        } finally {
            if(canvas != null){
                sh.unlockCanvasAndPost(canvas);
            }
        }
    }

    public String getImgPath() {
        return imgPath;
    }

    public void parseYearMonDay(byte[] tempdata, int[] YearMonDay){

        int  tempInt;

        // The two bytes are joined big-endian; the 0x7E00 mask below removes the short cast's sign
        // extension.
        tempInt =  (short)((tempdata[0]&0xff)<<8  | (tempdata[1]&0xff));


        // Bits 9-14 hold years after 2000, bits 5-8 the month and bits 0-4 the day; with an even
        // first byte, 0x6F as the second byte gives month 3, day 15.
        int year = (tempInt & 0x7E00) >> 9;
        year += 2000;
        int month = (tempInt & 0x01E0) >> 5;
        int day = (tempInt & 0x001F);

        YearMonDay[0] = year;
        YearMonDay[1] = month;
        YearMonDay[2] = day;
    }
    // 当生成这个surfaceview的时候启动画图线程
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        th = new DrawThread();
        // RUN is set before start, so the first check does not see the initial STOP.
        th.setDrawThreadState(DrawThread.DRAW_THREAD_RUN);
        th.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

    }

            /*这里最容易忽视问题是需要在surfaceview消除时通知停止绘图线程
             * 否则容易出现APP非正常结束无法关闭canvas报错
             * 这里要增加一个线程状态变量的同步锁保持刷新*/

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // 当surfaceview销毁时先停止线程
        th.setDrawThreadState(DrawThread.DRAW_THREAD_STOP);
        // Polls in 10 ms steps until the thread reports STOPED, which keeps drawing off a
        // destroyed surface.
        while (th.getDrawThreadState() != DrawThread.DRAW_THREAD_STOPED) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }
}
