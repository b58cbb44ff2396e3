package com.evvetia.library.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.evvetia.library.R;

/**
 * A ring filled clockwise from the top by value/max, with the value and its unit in the middle.
 */
public class CircleProgressView extends View {
    /**
     * Draws the filled arc; without it only the empty ring shows.
     */
    public boolean drawPercent = true;
    /**
     * Leaves the middle empty.
     */
    public boolean hideValue = false;
    /**
     * The whole drawing is turned by this many degrees around the centre.
     */
    public float rotationDegrees = 0;

    private double mMaxValue = 100;
    private double mValue = 0;
    private boolean mShowUnit = false;
    private boolean mShowPercentAsAutoValue = true;
    private CircleFormatter mFormatter;
    private float mFraction = 0;
    private ValueAnimator mAnimator;

    private Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF mOval = new RectF();

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setColor(getResources().getColor(R.color.main_grey_light));
        mArcPaint.setStyle(Paint.Style.STROKE);
        mArcPaint.setStrokeCap(Paint.Cap.ROUND);
        mArcPaint.setColor(getResources().getColor(R.color.main));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setColor(getResources().getColor(R.color.main));
    }

    /**
     * Shows the formatter's unit under the value.
     */
    public void setShowUnit(boolean showUnit) {
        mShowUnit = showUnit;
        invalidate();
    }

    /**
     * When true (the default) the middle shows the percentage; when false, the formatter's value.
     */
    public void setShowPercentAsAutoValue(boolean showPercent) {
        mShowPercentAsAutoValue = showPercent;
        invalidate();
    }

    public void setCircleFormatter(CircleFormatter formatter) {
        mFormatter = formatter;
    }

    /**
     * A max of 0 or less leaves the ring empty.
     */
    public void setMaxValue(double maxValue) {
        mMaxValue = maxValue;
        setFraction(getTargetFraction(), false);
    }

    /**
     * The formatter, if set, is asked for the texts of this value while drawing: callers set the
     * formatter up before the views it touches exist.
     */
    public void setValue(double value, boolean animate) {
        mValue = value;
        setFraction(getTargetFraction(), animate);
    }

    private float getTargetFraction() {
        return mMaxValue > 0 ? (float) Math.max(0, Math.min(1, mValue / mMaxValue)) : 0;
    }

    private void setFraction(float fraction, boolean animate) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        if (animate) {
            mAnimator = ValueAnimator.ofFloat(mFraction, fraction);
            mAnimator.setDuration(1000);
            mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    mFraction = (Float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            mAnimator.start();
        } else {
            mFraction = fraction;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 12;
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        canvas.save();
        canvas.rotate(rotationDegrees, cx, cy);

        mRingPaint.setStrokeWidth(stroke);
        mArcPaint.setStrokeWidth(stroke);
        float radius = (size - stroke) / 2;
        mOval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawArc(mOval, 0, 360, false, mRingPaint);
        if (drawPercent) {
            canvas.drawArc(mOval, -90, 360 * mFraction, false, mArcPaint);
        }

        CircleFormat format = mFormatter != null ? mFormatter.getFormat(mValue) : new CircleFormat();
        if (!hideValue) {
            String value = mShowPercentAsAutoValue ? Math.round(getTargetFraction() * 100) + "%" : format.value;
            String unit = mShowPercentAsAutoValue ? null : format.unit;
            float valueSize = size / 4;
            mTextPaint.setTextSize(valueSize);
            canvas.drawText(value == null ? "" : value, cx, cy + valueSize / 3, mTextPaint);
            if (mShowUnit && unit != null) {
                mTextPaint.setTextSize(valueSize / 2);
                canvas.drawText(unit, cx, cy + valueSize, mTextPaint);
            }
        }
        canvas.restore();
    }

    /**
     * The texts shown in the middle.
     */
    public static class CircleFormat {
        public String value;
        public String unit;
    }

    public interface CircleFormatter {
        CircleFormat getFormat(double value);
    }
}
