/*
 * Draws a circular progress ring: a grey outer band, a white track, and a red arc that sweeps
 * clockwise from the top. setPosition turns a value into a target angle. The handler then moves
 * the drawn angle one degree per 20 ms tick and invalidates on each tick. drawFrame queues the
 * next tick while the two angles differ, so drawing and ticking alternate until they meet.
 */
package com.ixbelia.soundbox.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

public class ViewCirclePercent extends View {

    final float BEGIN_ANGLE = 0.0f;
    final float END_ANGLE = 360.0f;
    /**
     * Set once the first draw has computed the geometry. Later size changes keep the first
     * measurements.
     */
    private boolean mDisp = false;
    private int mViewWidth = 0;//总宽度
    private int mViewHeight = 0;//总高度
    private int mBgRadius = 0;//背景园半径
    private float mX0 = 0;//圆心坐标X
    private float mY0 = 0;//圆心坐标Y
    private int mDialWidth = 0;//刻度线宽度
    private RectF mDialRectF = null;//弧形绘图区域
    private float mCurAngle = 0.0f;//当前角度
    private float mTarAngle = 0.0f;//目标角度
    private final int MESSAGE_INVALIDATE = 0x200;
    private int mMaxValue = 100;
    private int mCurValue = 0;

    public void setMaxValue(int max) {
        mMaxValue = max;
    }

    public void setPosition(int value, boolean direct) {
        mCurValue = value;
        // Float division: max 100 with value 25 gives 90 degrees, and max 3 with value 1 gives
        // 120.
        mTarAngle = END_ANGLE * mCurValue / mMaxValue;
        if (direct) {
            // The tick sees no step left to take, so the jump is drawn here.
            mCurAngle = mTarAngle;
            invalidate();
        }
        // Removing before sending keeps at most one tick queued, so repeated calls don't speed up
        // the animation.
        mHandler.removeMessages(MESSAGE_INVALIDATE);
        mHandler.sendEmptyMessageDelayed(MESSAGE_INVALIDATE, 20);
    }

    private Paint mPaint;//画刷组

    public ViewCirclePercent(Context context) {
        super(context);
        init();
    }

    public ViewCirclePercent(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ViewCirclePercent(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    //初始化组件
    private void init() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
    }

    //绘图
    protected void onDraw(Canvas canvas) {
        drawFrame(canvas);  //绘制框架图
    }

    //绘制框架图
    private void drawFrame(Canvas canvas) {
        if (!mDisp) {
            mViewWidth = getWidth();
            mViewHeight = getHeight();
            //各类坐标的获取与计算：
            mX0 = mViewWidth / 2;
            mY0 = mViewHeight / 2;
            // For a 200 by 300 view, 200*9/10/2 gives radius 90 and ring width 10. The arc
            // rectangle then spans 80 each way from the centre.
            mBgRadius = (Math.min(mViewWidth, mViewHeight) * 9 / 10) / 2;
            mDialWidth = mBgRadius / 9;
            mDialRectF = new RectF(
                    mX0 - (mBgRadius - mDialWidth), mY0 - (mBgRadius - mDialWidth),
                    mX0 + (mBgRadius - mDialWidth), mY0 + (mBgRadius - mDialWidth));
            mDisp = true;
        }
        //绘制总背景圆
        mPaint.setAlpha(255);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(0xFFB4B4B4);
        // Strokes are centred on the circle, so this band sticks out 2 pixels past the white track
        // on each side and leaves a grey rim.
        mPaint.setStrokeWidth(mDialWidth + 4);
        canvas.drawCircle(mX0, mY0, (mBgRadius - mDialWidth), mPaint);

        //绘制底环
        mPaint.setColor(0xFFFFFFFF);
        mPaint.setStrokeWidth(mDialWidth);
        canvas.drawCircle(mX0, mY0, (mBgRadius - mDialWidth), mPaint);

        //绘制总进度条
        mPaint.setAlpha(255);
        mPaint.setStyle(Paint.Style.STROKE);
        //变化角度的进度
        mPaint.setColor(0xFFF9635B);
        mPaint.setStrokeWidth(mDialWidth);
        // Starting at -90 puts zero at the top, because drawArc measures from the three o'clock
        // position.
        canvas.drawArc(mDialRectF, BEGIN_ANGLE - 90, mCurAngle, false, mPaint);
        if (mCurAngle != mTarAngle) {
            if (mHandler != null) {
                mHandler.removeMessages(MESSAGE_INVALIDATE);
                mHandler.sendEmptyMessageDelayed(MESSAGE_INVALIDATE, 20);
            }
        }
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_INVALIDATE:
                    // Steps one degree and clamps at the target, so from 89 towards 89.5 it stops
                    // at 89.5 rather than 90. Going from 0 to 90 takes 90 ticks, about 1.8
                    // seconds.
                    if (mCurAngle > mTarAngle)
                    {
                        mCurAngle--;
                        if (mCurAngle < mTarAngle) {
                            mCurAngle = mTarAngle;
                        }
                        invalidate();
                    } else if (mCurAngle < mTarAngle) {
                        mCurAngle++;
                        if (mCurAngle > mTarAngle) {
                            mCurAngle = mTarAngle;
                        }
                        invalidate();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Maps a percent to degrees, independent of mMaxValue and the current position; 50 gives 180.
     */
    public float getAngle(int percent) {
        float angle = 0.0f;
        angle = BEGIN_ANGLE + END_ANGLE * percent / 100;
        return angle;
    }

    public boolean isReady() {
        return mDisp;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops pending ticks so that nothing keeps invalidating a view that is no longer
        // attached.
        mHandler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }
}
