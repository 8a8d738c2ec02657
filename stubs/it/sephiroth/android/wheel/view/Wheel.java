/*
 * Stand-in for the outside it.sephiroth.android.wheel library, which no package registry serves.
 * It holds only what the app calls: a horizontal wheel whose value a drag changes, one full width
 * per 1.0 (shown as speed 10), reported to an OnScrollListener, with a short vibration at each new
 * tick when vibration is enabled. The layout listener hears each change of its layout.
 */
package it.sephiroth.android.wheel.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class Wheel extends View {

    public interface OnScrollListener {
        void onScrollStarted(Wheel view, float value, int roundValue);

        void onScroll(Wheel view, float value, int roundValue);

        void onScrollFinished(Wheel view, float value, int roundValue);
    }

    public interface OnLayoutListener {
        void onLayout(View view);
    }

    private static final int TICKS = 10;
    private final Paint mPaint = new Paint();
    private float mValue;
    private float mDownX;
    private float mDownValue;
    private boolean mVibrationEnabled;
    private OnScrollListener mScrollListener;
    private OnLayoutListener mLayoutListener;

    public Wheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(0xFFBDBDBD);
        mPaint.setStrokeWidth(2);
    }

    /**
     * Moves at once. An animated move is reported to the scroll listener as a scroll, since the
     * callers act on where a scroll finishes.
     */
    public void setValue(float value, boolean animate) {
        if (animate && mScrollListener != null) {
            mScrollListener.onScrollStarted(this, mValue, getRoundValue());
            mValue = value;
            mScrollListener.onScroll(this, mValue, getRoundValue());
            mScrollListener.onScrollFinished(this, mValue, getRoundValue());
        }
        mValue = value;
        invalidate();
    }

    public float getValue() {
        return mValue;
    }

    private int getRoundValue() {
        return Math.round(mValue * TICKS);
    }

    public void setOnScrollListener(OnScrollListener listener) {
        mScrollListener = listener;
    }

    public void setOnLayoutListener(OnLayoutListener listener) {
        mLayoutListener = listener;
    }

    public void setVibrationEnabled(boolean enabled) {
        mVibrationEnabled = enabled;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed && mLayoutListener != null) {
            mLayoutListener.onLayout(this);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownValue = mValue;
                if (mScrollListener != null) {
                    mScrollListener.onScrollStarted(this, mValue, getRoundValue());
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                int lastRoundValue = getRoundValue();
                float value = mDownValue + (event.getX() - mDownX) / Math.max(1, getWidth());
                mValue = Math.max(-1F, Math.min(1F, value));
                invalidate();
                if (mVibrationEnabled && getRoundValue() != lastRoundValue) {
                    ((Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(10);
                }
                if (mScrollListener != null) {
                    mScrollListener.onScroll(this, mValue, getRoundValue());
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mScrollListener != null) {
                    mScrollListener.onScrollFinished(this, mValue, getRoundValue());
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float tickWidth = getWidth() / (float) TICKS;
        float offset = (mValue * getWidth()) % tickWidth;
        for (int i = -1; i <= TICKS + 1; i++) {
            float x = i * tickWidth - offset;
            canvas.drawLine(x, getHeight() / 4F, x, getHeight() * 3 / 4F, mPaint);
        }
    }
}
