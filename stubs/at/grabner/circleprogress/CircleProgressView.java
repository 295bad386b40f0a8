// Stand-in for at.grabner.circleprogress.CircleProgressView (not served by any registry): a ring
// whose arc shows value out of max, the percentage written in its middle; values change animated.
package at.grabner.circleprogress;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArc = new RectF();
    private final float mBarWidth;
    private float mValue = 0f;
    private float mMaxValue = 100f;
    private ValueAnimator mAnimator;

    public CircleProgressView(Context context) { this(context, null); }

    /**
     * The library's view reads its cpv_ XML attributes, such as bar width, colours and max value.
     * This stub passes attrs only to View and always uses a 10 dp bar and fixed colours.
     */
    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBarWidth = 10f * getResources().getDisplayMetrics().density;
    }

    public void setMaxValue(float maxValue) {
        mMaxValue = maxValue;
        invalidate();
    }

    /** Moves the shown value from one value to another over the given milliseconds. */
    public void setValueAnimated(float valueFrom, float valueTo, long animationDuration) {
        if (mAnimator != null) mAnimator.cancel();
        mAnimator = ValueAnimator.ofFloat(valueFrom, valueTo);
        mAnimator.setDuration(animationDuration);
        mAnimator.addUpdateListener(animation -> {
            mValue = (Float) animation.getAnimatedValue();
            invalidate();
        });
        mAnimator.start();
    }

    /** The stand-in never spins: it always shows its value. */
    public void stopSpinning() {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        if (size <= mBarWidth) return;
        float left = (getWidth() - size) / 2f + mBarWidth / 2f, top = (getHeight() - size) / 2f + mBarWidth / 2f;
        mArc.set(left, top, left + size - mBarWidth, top + size - mBarWidth);
        float fraction = mMaxValue > 0 ? Math.max(0f, Math.min(1f, mValue / mMaxValue)) : 0f;

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mBarWidth);
        mPaint.setColor(Color.rgb(221, 221, 221));
        canvas.drawArc(mArc, 0f, 360f, false, mPaint);
        mPaint.setColor(Color.rgb(30, 136, 229));
        canvas.drawArc(mArc, -90f, 360f * fraction, false, mPaint);

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.BLACK);
        mPaint.setTextSize(size / 5f);
        mPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(Math.round(fraction * 100) + "%", mArc.centerX(),
                mArc.centerY() - (mPaint.descent() + mPaint.ascent()) / 2f, mPaint);
    }
}
