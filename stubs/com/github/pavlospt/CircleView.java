// Stand-in for com.github.pavlospt.CircleView (not served by any registry): a filled circle with a
// coloured ring, the ring's colour set by the caller.
package com.github.pavlospt;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CircleView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mStrokeWidth;
    private int mFillColor = Color.WHITE;
    private int mStrokeColor = Color.DKGRAY;

    public CircleView(Context context) { this(context, null); }

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The ring width is fixed at 5dp and XML attributes are ignored here, while the library's
        // CircleView reads them and also draws a title and subtitle.
        mStrokeWidth = 5f * getResources().getDisplayMetrics().density;
    }

    public int getFillColor() { return mFillColor; }

    public int getStrokeColor() { return mStrokeColor; }

    public void setStrokeColor(int color) {
        mStrokeColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float radius = Math.min(cx, cy) - mStrokeWidth / 2f;
        if (radius <= 0) return;
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mFillColor);
        canvas.drawCircle(cx, cy, radius, mPaint);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mStrokeWidth);
        mPaint.setColor(mStrokeColor);
        canvas.drawCircle(cx, cy, radius, mPaint);
    }
}
