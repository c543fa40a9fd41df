/*
 * Draws today's step count on a translucent SurfaceView kept above other views: a ring with the
 * steps and, once a baseline exists, total and since-baseline distance and calories, then a bar
 * chart of MainActivity.realtimeSport with a red line over the bar tops. A DrawThread started in
 * surfaceCreated calls drawRect about every 200 ms, and surfaceDestroyed stops it through a
 * lock-guarded state and waits for it to finish. Inputs come from MainActivity's static fields,
 * read afresh on each frame.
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

public class sport extends SurfaceView implements SurfaceHolder.Callback {

    private int width;
    private int height;
    /**
     * Recomputed each frame from the step counts; calory and distance cover the steps since the
     * baseline, and the all_ pair covers every step.
     */
    float calory=0, distance=0,all_calory=0,all_distance=0;


    private String imgPath = "";
    private Bitmap bmp;

    //SurfaceView主要使用下面绘图
    private Canvas canvas;

    // 可以控制其中画面的各种属性
    protected SurfaceHolder sh;


    /**
     * Loops while the state is RUN; on STOP it sets STOPED and exits, which surfaceDestroyed waits
     * for.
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



    public sport(Context context, AttributeSet attrs) {
        super (context, attrs);

        // 让surfaceview永远位于顶端
        // 需要设置它的zorder 才能实现不遮挡其他视图
        this.setZOrderOnTop(true);

        sh = this.getHolder();
        sh.setFormat(PixelFormat.TRANSLUCENT);
        sh.addCallback(this);
    }

    public void drawRect(){
        try {
            // A null canvas means the surface is not ready; finally then skips the unlock.
            canvas = sh.lockCanvas();
            if (canvas == null)
                return;
            this.width = canvas.getWidth();
            this.height = canvas.getHeight();

            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            // 画圆的坐标位置和半径大小 以及画笔
            float unit = this.height/36;

            float radius = (this.height*2/3 - this.height/12)/2;
            float yPos = this.height/24+radius;



            Paint p = new Paint();
            p.setAntiAlias(true);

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
            canvas.drawText(MainActivity.steps+"步",this.width/2, yPos,p);
            p.setTextSize(unit);
            p.setStrokeWidth(1);

            // The first frame with last_steps at 0 or less only stores the current count as the
            // baseline, and figures appear from the next frame. If steps is still 0, this repeats
            // every frame.
            if (MainActivity.last_steps>0){

                // Distance in km is steps/2/1000: with steps at 3000 and last_steps at 1000,
                // distance is 1.0 and all_distance is 1.5.
                distance = (MainActivity.steps - MainActivity.last_steps)/2.f;
                all_distance = MainActivity.steps/2.f;
                distance = distance/1000.f;
                all_distance = all_distance/1000.f;
                // Rounds to three decimals; Math.round returns an int, and the cast to float makes
                // the division by 1000 a float division.
                distance = (float)Math.round(distance * 1000) / 1000;
                all_distance = (float)Math.round(all_distance * 1000) / 1000;
                // An empty weight shows zero calories; a non-numeric one makes Float.valueOf
                // throw, which ends this frame in the catch block.
                if (MainActivity.usrWeight.equals("")){
                    calory = 0;
                    all_calory = 0;
                }else {
                    // Calories are weight times km times 1.036: a weight of 60 gives 62.16 for 1.0
                    // km and 93.24 for 1.5 km.
                    calory = (float) (Float.valueOf(MainActivity.usrWeight) * distance * 1.036);
                    all_calory = (float) (Float.valueOf(MainActivity.usrWeight) * all_distance * 1.036);
                    calory = (float)Math.round(calory * 1000) / 1000;
                    all_calory = (float)Math.round(all_calory * 1000) / 1000;
                }

                canvas.drawText("总计："+all_calory+"卡  "+all_distance+"公里",this.width/2, yPos + radius/2 - unit*1.5f,p);
                canvas.drawText("实时："+calory+"卡  "+distance+"公里",this.width/2, yPos + radius/2 ,p);
            }else
                MainActivity.last_steps = MainActivity.steps;

            //提醒用户是否和手表断开连接
            if (MainActivity.disconnected){
                canvas.drawText("断开连接，请退出重新登陆",32, 32 ,p);

            }else if (MainActivity.g_alreadylogin == 1){
                int step,x;

                double h_step, lt;
                // drawRange must be positive, or the division throws and the frame is dropped.
                step=this.width/MainActivity.drawRange;
                int m = this.width %MainActivity.drawRange;
                int h = this.height-32;


                // A value of 16 fills the chart area, which gives 13 px per unit at height 720.
                h_step = (this.height/3.0-32)/16;

                Paint p_sport = new Paint();
                p_sport.setColor(Color.DKGRAY);
                // Bars are 12 px narrower than a column, so 31 px for a step of 43.
                p_sport.setStrokeWidth(step-12);

                Paint p_sportline = new Paint();
                p_sportline.setColor(Color.RED);
                p_sportline.setStrokeWidth(2);

                Paint p_sporttxt = new Paint();

                p_sporttxt.setColor(Color.BLUE);
                p_sporttxt.setTextAlign(Paint.Align.CENTER);//设置文字样式，具体效果可以试效果而定。
                p_sporttxt.setTextSize(step/2);
                // The remainder m shifts every bar right so the columns end at the right edge:
                // width 1080 with drawRange 25 gives step 43, m 5, and bar 0 centred at x 26.
                x = step/2 + m;

                for(int i=0;i<MainActivity.realtimeSport.size();i++){

                    lt = MainActivity.realtimeSport.get(i) * h_step;
                    canvas.drawLine(i*step + x, h - (int)lt, i*step + x, h, p_sport);

                    // The value label sits half a chart height plus half a column above the bar
                    // top.
                    canvas.drawText(MainActivity.realtimeSport.get(i)+"",i*step + x, h - (int)lt- (this.height/3-32)/2 -step/2,p_sporttxt);
                    if (i>0){
                        double lt2 = MainActivity.realtimeSport.get(i-1)*h_step;
                        // Red segment from bar i-1 to bar i, raised half a chart height above the
                        // bar tops.
                        canvas.drawLine((i-1)*step + x, h - (int)lt2 - (this.height/3-32)/2, i*step + x, h - (int)lt - (this.height/3-32)/2, p_sportline);
                    }

                }



            }else{ // 未登录，提示未登录手环
                // Shown in the lower third when MainActivity.g_alreadylogin is not 1.
                canvas.drawText("未登录手环",this.width/2, this.height - this.height/3+this.height/6,p);
            }

        }
                catch (Exception e){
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

    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
        bmp = BitmapFactory.decodeFile(imgPath);
    }

    // 当生成这个surfaceview的时候启动画图线程
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        th = new DrawThread();
        // RUN is set before start, so the first state check does not see the initial STOP.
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
        // Waits in 10 ms steps for STOPED, so drawing has ended before the surface is released.
        while (th.getDrawThreadState() != DrawThread.DRAW_THREAD_STOPED) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }


    }
}
