/*
 * Draws a one-day sleep summary on a translucent SurfaceView kept above other views: a ring with
 * total and deep-sleep hours, then an hourly bar chart with a red line over the bar tops.
 * surfaceCreated starts a DrawThread that calls drawRect about every 200 ms, and surfaceDestroyed
 * stops it through a lock-guarded state. On chart frames drawRect calls getOneDaySleep, which
 * decodes the 4-byte records in MainActivity.his_sleep into oneDaySleep and the two totals.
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
import android.view.SurfaceView;

import java.util.concurrent.locks.ReentrantLock;

public class sleep extends SurfaceView implements SurfaceHolder.Callback {

    private int width;
    private int height;
    int boundTop,boundLeft,boundRight,boundBottom;

    /**
     * Per-hour sums of the duration fields of matching records, slots 0 to 23.
     */
    public int[] oneDaySleep;
    public int deep_sleep;
    public int all_sleep;




    private String imgPath = "";
    private Bitmap bmp;

    //SurfaceView主要使用下面绘图
    private Canvas canvas;

    // 可以控制其中画面的各种属性
    protected SurfaceHolder sh;

    int objcnt;


    /**
     * The state moves from RUN to STOP in surfaceDestroyed, then from STOP to STOPED in this
     * thread as it exits, which tells the UI thread that drawing has ended.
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
                    // The pause sets the frame rate; an interrupt only cuts it short, since only
                    // the state ends the loop.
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


    public sleep(Context context, AttributeSet attrs) {
        super (context, attrs);

        // 让surfaceview永远位于顶端
        // 需要设置它的zorder 才能实现不遮挡其他视图
        this.setZOrderOnTop(true);

        sh = this.getHolder();
        sh.setFormat(PixelFormat.TRANSLUCENT);
        sh.addCallback(this);

        oneDaySleep = new int[24];
    }

    public void drawRect(){
        try{
            //锁定canvas
            canvas = sh.lockCanvas();
            // lockCanvas returns null while the surface is not ready; the finally block then skips
            // the unlock.
            if (canvas==null)
                return;

            this.width = canvas.getWidth();
            this.height = canvas.getHeight();

            // 画圆的坐标位置和半径大小 以及画笔

            float unit = this.height/36;
            // Integer arithmetic: for height 720, unit is 20, radius is (480-60)/2 = 210 and yPos
            // is 240, so the ring spans y 30 to 450.
            float radius = (this.height*2/3 - this.height/12)/2;
            float yPos = this.height/24+radius;


            // CLEAR wipes the last frame to transparent rather than painting over it.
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
            // Both totals hold whatever the last getOneDaySleep call left; that call runs later in
            // this method and only on synced frames, so this text trails the chart by one frame.
            // Integer division: 10 records show as 2.
            canvas.drawText(all_sleep/4 + "小时",this.width/2, yPos ,p);
            p.setTextSize(unit);
            p.setStrokeWidth(1);
            canvas.drawText("深睡"+ deep_sleep/4 + "小时",this.width/2, yPos + radius/2 ,p);




            //提醒用户是否和手表断开连接
            if (MainActivity.disconnected){
                canvas.drawText("断开连接，请退出重新登陆",32, 32 ,p);
            }else if (MainActivity.sync_sleep_ok == 1){

                // 画睡眠曲线
                int step=this.width/24;
                int h = this.height-32;
                // Pixels per value, so that 16 fills the chart: for height 720, h is 688 and
                // h_step is (240-32)/16 = 13, so a value of 5 draws a 65 px bar.
                double h_step = (this.height/3.0-32)/16;
                Paint p_sleep = new Paint();
                p_sleep.setColor(Color.DKGRAY);
                p_sleep.setStrokeWidth(step-8);

                Paint p_sleeplinedeep = new Paint();
                p_sleeplinedeep.setColor(Color.RED);
                p_sleeplinedeep.setStrokeWidth(2);

                Paint p_sleeplinedeepTxt = new Paint();
                p_sleeplinedeepTxt.setColor(Color.BLUE);
                p_sleeplinedeepTxt.setTextAlign(Paint.Align.CENTER);//设置文字样式，具体效果可以试效果而定。
                p_sleeplinedeepTxt.setTextSize(step/2);

                int x = step/2;
                getOneDaySleep(MainActivity.now_year, MainActivity.now_month, MainActivity.now_day);
                for(int i=0;i<24;i++){


                        int lt = (int) (oneDaySleep[i]*h_step);
                        canvas.drawLine(i*step + x, h - lt, i*step + x, h, p_sleep);

                    if (i>0){
                        int lt2 = (int) (oneDaySleep[i-1]*h_step);
                        // Joins the tops of bars i-1 and i, raised by (height/3-32)/2, which is
                        // 104 px at height 720.
                        canvas.drawLine((i-1)*step + x, h - lt2 - (this.height/3-32)/2, i*step + x, h - lt - (this.height/3-32)/2, p_sleeplinedeep);
                    }
                }
            }else{ // 睡眠数据尚未同步完成，提示正在同步
                canvas.drawText("正在同步手环睡眠数据，请稍候",this.width/2, this.height - this.height/3+this.height/6,p);
            }

        } catch (Exception e){
            // An exception drops the rest of this frame but not the thread; finally still posts
            // the canvas.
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

    /**
     * Reads his_sleep four entries per record, so its size must be a multiple of four. It zeroes
     * and refills the outputs on each call, so records are never counted twice.
     */
    public void getOneDaySleep(int year, int month, int day){

        int i, j;
        /**
         * 睡眠数据：年 4 bit | 月 4 bit | 日 5 bit | 小时 5 bit | 未用 2 bit | 睡眠时间 12 bit
         */
        int len = 4;// 每条睡眠数据长度
        byte[] sleepdata = new byte[len];//存储每条睡眠数据
        int sleep_year;//年
        int sleep_mon;//月
        int sleep_day;//日
        int sleep_hour;//小时
        int sleep_duration;//睡眠时间

        //把一整天的睡眠数据赋值为0
        for (i=0;i < 24;i++){
            oneDaySleep[i] = 0;
        }
        deep_sleep = 0;
        all_sleep = 0;

        for (j=0; j < MainActivity.his_sleep.size();) {
            int k = 0;
            i = 0;
            while (k < len) {
                sleepdata[i] = MainActivity.his_sleep.get(j).byteValue();
                i++;
                k += 1;
                j += 1;
            }

            int  tempInt;

            // Big-endian join; the 0xff masks stop negative bytes from sign-extending. Bytes 0x12
            // 0x3A 0x40 0x02 give 0x123A4002, which decodes below as year 1, month 2, day 7, hour
            // 9 and duration 2.
            tempInt =  (0xff&sleepdata[0])<<24 | (0xff&sleepdata[1])<<16 | (0xff&sleepdata[2])<<8 | (0xff&sleepdata[3]);

            // The unsigned shift keeps the 4-bit year non-negative when bit 31 is set.
            sleep_year = (tempInt & 0xF0000000) >>> 28;
            sleep_mon = (tempInt & 0x0F000000) >> 24;
            sleep_day = (tempInt & 0x00F80000) >> 19;
            sleep_hour = (tempInt & 0x0007C000) >> 14;
            sleep_duration = (tempInt & 0x00000FFF);

            if (sleep_year==year && sleep_mon==month && sleep_day==day){
                oneDaySleep[sleep_hour]=oneDaySleep[sleep_hour]+sleep_duration;
                // Deep sleep counts records whose duration is exactly 2; all_sleep counts every
                // matching record.
                if (sleep_duration == 2)
                    deep_sleep++;
                all_sleep++;
            }

        }

    }

    public void parseYearMonDay(byte[] sleepdata, int[] YearMonDay){

        int  tempInt;

        // The short cast sign-extends when bit 15 is set, but no mask below keeps bit 15 or
        // higher, so the results are unchanged.
        tempInt =  (short)((sleepdata[0]&0xff)<<8  | (sleepdata[1]&0xff));


        // Bits 9-14 hold years after 2000, bits 5-8 the month and bits 0-4 the day: with an even
        // first byte, 0x6F as the second byte gives month 3, day 15.
        int year = (tempInt & 0x7E00) >> 9;
        year += 2000;
        int month = (tempInt & 0x01E0) >> 5;
        int day = (tempInt & 0x001F);

        YearMonDay[0] = year;
        YearMonDay[1] = month;
        YearMonDay[2] = day;
    }

    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
        bmp = BitmapFactory.decodeFile(imgPath);
    }

    // 当生成这个surfaceview的时候启动画图线程
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        deep_sleep = 0;
        all_sleep = 0;
        th = new DrawThread();
        // Set before start, so the thread's first check sees RUN and not the initial STOP.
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
        // Polls every 10 ms until the thread reports STOPED, so no frame is drawn once the surface
        // is gone.
        while (th.getDrawThreadState() != DrawThread.DRAW_THREAD_STOPED) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }


    }
}
