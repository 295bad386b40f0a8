// Stand-in for MPAndroidChart's LineChart (3.0.x API, not served by any registry): a view that draws
// the lines of the data sets it is given over their axes, with grid, limit lines and labels.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;
import java.util.List;

public class LineChart extends View {
    private final Legend mLegend = new Legend();
    private Description mDescription = new Description();
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    private LineData mData;
    private float mVisibleXRangeMaximum = Float.MAX_VALUE;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final DecimalFormat mValueFormat = new DecimalFormat("0.#");

    public LineChart(Context context) { super(context); }
    public LineChart(Context context, AttributeSet attrs) { super(context, attrs); }
    public LineChart(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    // The stand-in has no touch gestures (drag, scale, zoom, highlight): these keep them off.
    public void setDragEnabled(boolean enabled) {}
    public void setScaleEnabled(boolean enabled) {}
    public void setPinchZoom(boolean enabled) {}
    public void setDoubleTapToZoomEnabled(boolean enabled) {}
    public void setHighlightPerDragEnabled(boolean enabled) {}
    public void setHighlightPerTapEnabled(boolean enabled) {}

    public Legend getLegend() { return mLegend; }
    public Description getDescription() { return mDescription; }
    public void setDescription(Description description) { mDescription = description; }
    public XAxis getXAxis() { return mXAxis; }
    public YAxis getAxisLeft() { return mAxisLeft; }
    public YAxis getAxisRight() { return mAxisRight; }
    public ViewPortHandler getViewPortHandler() { return mViewPortHandler; }

    /** At most this many x units are shown, from the axis minimum on. */
    public void setVisibleXRangeMaximum(float range) { mVisibleXRangeMaximum = range; }

    public LineData getData() { return mData; }

    public void setData(LineData data) {
        mData = data;
        notifyDataSetChanged();
    }

    /** Takes in the data's ranges and the axes' settings again. */
    public void notifyDataSetChanged() {
        boolean hasData = mData != null && mData.getEntryCount() > 0;
        mXAxis.calculate(hasData ? mData.getXMin() : 0f, hasData ? mData.getXMax() : 1f);
        mAxisLeft.calculate(hasData ? mData.getYMin() : 0f, hasData ? mData.getYMax() : 1f);
        mAxisRight.calculate(hasData ? mData.getYMin() : 0f, hasData ? mData.getYMax() : 1f);
        calculateOffsets();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        notifyDataSetChanged();
    }

    private float dp(float value) { return value * getResources().getDisplayMetrics().density; }

    private float xMin() { return mXAxis.getAxisMinimum(); }
    private float xMax() { return Math.min(mXAxis.getAxisMaximum(), mXAxis.getAxisMinimum() + mVisibleXRangeMaximum); }

    private boolean showsLabels(AxisBase axis) { return axis.isEnabled() && axis.isDrawLabelsEnabled(); }

    private void textPaint(AxisBase axis) {
        mPaint.reset();
        mPaint.setAntiAlias(true);
        mPaint.setTextSize(dp(axis.getTextSize()));
        mPaint.setColor(axis.getTextColor());
        mPaint.setTypeface(axis.getTypeface());
    }

    private float widestLabel(YAxis axis) {
        textPaint(axis);
        float widest = 0f;
        for (float v : axis.labelPositions(axis.getAxisMinimum(), axis.getAxisMaximum()))
            widest = Math.max(widest, mPaint.measureText(axis.formatLabel(v)));
        return widest;
    }

    /** The content is the view less a margin and the room the axis labels take. */
    private void calculateOffsets() {
        // The margin is 10dp here, while the library keeps a minimum offset of 15dp and also makes
        // room for the legend.
        float margin = dp(10f), gap = dp(5f);
        float left = margin, top = margin, right = margin, bottom = margin;
        if (showsLabels(mAxisLeft)) left += widestLabel(mAxisLeft) + gap;
        if (showsLabels(mAxisRight)) right += widestLabel(mAxisRight) + gap;
        if (showsLabels(mXAxis)) {
            textPaint(mXAxis);
            float height = mPaint.descent() - mPaint.ascent() + gap;
            if (mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) bottom += height; else top += height;
        }
        mViewPortHandler.getContentRect().set(left, top, Math.max(left, getWidth() - right), Math.max(top, getHeight() - bottom));
    }

    private float px(float x) {
        RectF c = mViewPortHandler.getContentRect();
        return c.left + (x - xMin()) / (xMax() - xMin()) * c.width();
    }

    private float py(float y, YAxis axis) {
        RectF c = mViewPortHandler.getContentRect();
        return c.bottom - (y - axis.getAxisMinimum()) / (axis.getAxisMaximum() - axis.getAxisMinimum()) * c.height();
    }

    private void linePaint(int color, float widthDp) {
        mPaint.reset();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(color);
        mPaint.setStrokeWidth(dp(widthDp));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        calculateOffsets();
        RectF c = mViewPortHandler.getContentRect();
        if (c.width() <= 0 || c.height() <= 0) return;

        // With null data the library draws only its no-data text and stops; this stub still draws
        // the grid, axes and labels.
        drawGrid(canvas, mXAxis, true);
        drawGrid(canvas, mAxisLeft, false);
        drawGrid(canvas, mAxisRight, false);
        drawLimitLines(canvas, mAxisLeft);
        drawLimitLines(canvas, mAxisRight);

        // Axis lines
        if (mXAxis.isEnabled()) {
            float y = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM ? c.bottom : c.top;
            linePaint(mXAxis.getAxisLineColor(), mXAxis.getAxisLineWidth());
            canvas.drawLine(c.left, y, c.right, y, mPaint);
        }
        if (mAxisLeft.isEnabled()) {
            linePaint(mAxisLeft.getAxisLineColor(), mAxisLeft.getAxisLineWidth());
            canvas.drawLine(c.left, c.top, c.left, c.bottom, mPaint);
        }
        if (mAxisRight.isEnabled()) {
            linePaint(mAxisRight.getAxisLineColor(), mAxisRight.getAxisLineWidth());
            canvas.drawLine(c.right, c.top, c.right, c.bottom, mPaint);
        }

        if (mData != null)
            for (LineDataSet set : mData.getDataSets()) drawDataSet(canvas, set);

        drawLabels(canvas);

        if (mDescription.isEnabled() && mDescription.getText() != null && !mDescription.getText().isEmpty()) {
            textPaint(mXAxis);
            mPaint.setTextSize(dp(mDescription.getTextSize()));
            mPaint.setColor(mDescription.getTextColor());
            mPaint.setTypeface(mDescription.getTypeface());
            mPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(mDescription.getText(), getWidth() - dp(10f), getHeight() - dp(10f), mPaint);
        }
    }

    private void drawGrid(Canvas canvas, AxisBase axis, boolean vertical) {
        if (!axis.isEnabled() || !axis.isDrawGridLinesEnabled()) return;
        RectF c = mViewPortHandler.getContentRect();
        linePaint(axis.getGridColor(), 1f);
        mPaint.setPathEffect(axis.getGridDashPathEffect(dp(1f)));
        mPath.reset();
        if (vertical) {
            for (float v : axis.labelPositions(xMin(), xMax())) {
                mPath.moveTo(px(v), c.top);
                mPath.lineTo(px(v), c.bottom);
            }
        } else {
            YAxis y = (YAxis) axis;
            for (float v : y.labelPositions(y.getAxisMinimum(), y.getAxisMaximum())) {
                mPath.moveTo(c.left, py(v, y));
                mPath.lineTo(c.right, py(v, y));
            }
        }
        canvas.drawPath(mPath, mPaint);
    }

    private void drawLimitLines(Canvas canvas, YAxis axis) {
        if (!axis.isEnabled()) return;
        RectF c = mViewPortHandler.getContentRect();
        for (LimitLine line : axis.getLimitLines()) {
            if (!line.isEnabled()) continue;
            linePaint(line.getLineColor(), line.getLineWidth());
            float y = py(line.getLimit(), axis);
            canvas.drawLine(c.left, y, c.right, y, mPaint);
        }
    }

    private void drawDataSet(Canvas canvas, LineDataSet set) {
        List<Entry> values = set.getValues();
        if (values.isEmpty()) return;
        RectF c = mViewPortHandler.getContentRect();
        float reach = dp(set.getCircleRadius());
        canvas.save();
        canvas.clipRect(c.left - reach, 0, c.right + reach, getHeight());

        linePaint(set.getColor(), set.getLineWidth());
        mPath.reset();
        for (int i = 0; i < values.size(); i++) {
            Entry e = values.get(i);
            // Every set is plotted against the left axis here; the library uses each set's axis
            // dependency, which is left by default.
            if (i == 0) mPath.moveTo(px(e.getX()), py(e.getY(), mAxisLeft));
            else mPath.lineTo(px(e.getX()), py(e.getY(), mAxisLeft));
        }
        canvas.drawPath(mPath, mPaint);

        mPaint.reset();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        for (Entry e : values) {
            if (e.getX() < xMin() || e.getX() > xMax()) continue;
            float x = px(e.getX()), y = py(e.getY(), mAxisLeft);
            mPaint.setColor(set.getCircleColor());
            canvas.drawCircle(x, y, dp(set.getCircleRadius()), mPaint);
            if (set.isDrawCircleHoleEnabled()) {
                mPaint.setColor(set.getCircleHoleColor());
                canvas.drawCircle(x, y, dp(set.getCircleHoleRadius()), mPaint);
            }
        }

        if (set.isDrawValuesEnabled()) {
            mPaint.setColor(set.getColor());
            mPaint.setTextSize(dp(9f));
            mPaint.setTextAlign(Paint.Align.CENTER);
            for (Entry e : values) {
                if (e.getX() < xMin() || e.getX() > xMax()) continue;
                canvas.drawText(mValueFormat.format(e.getY()), px(e.getX()),
                        py(e.getY(), mAxisLeft) - dp(set.getCircleRadius()) - dp(3f), mPaint);
            }
        }
        canvas.restore();
    }

    private void drawLabels(Canvas canvas) {
        RectF c = mViewPortHandler.getContentRect();
        float gap = dp(5f);
        // The x labels name the points: with none there is nothing to name.
        if (showsLabels(mXAxis) && mData != null && mData.getEntryCount() > 0) {
            textPaint(mXAxis);
            mPaint.setTextAlign(Paint.Align.CENTER);
            boolean bottom = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
            float baseline = bottom ? c.bottom + gap - mPaint.ascent() : c.top - gap - mPaint.descent();
            for (float v : mXAxis.labelPositions(xMin(), xMax())) {
                String label = mXAxis.formatLabel(v);
                // Kept inside the view at its edges.
                float half = mPaint.measureText(label) / 2f;
                // This stub always clamps labels inside the view, whereas the library does so for
                // the first and last labels only after setAvoidFirstLastClipping(true).
                canvas.drawText(label, Math.max(half, Math.min(getWidth() - half, px(v))), baseline, mPaint);
            }
        }
        YAxis[] axes = { mAxisLeft, mAxisRight };
        for (YAxis axis : axes) {
            if (!showsLabels(axis)) continue;
            textPaint(axis);
            boolean left = axis == mAxisLeft;
            mPaint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
            float x = left ? c.left - gap : c.right + gap;
            float centre = (mPaint.descent() + mPaint.ascent()) / 2f;
            for (float v : axis.labelPositions(axis.getAxisMinimum(), axis.getAxisMaximum()))
                canvas.drawText(axis.formatLabel(v), x, py(v, axis) - centre, mPaint);
        }
    }
}
