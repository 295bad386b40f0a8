// Stand-in for MPAndroidChart's AxisBase (3.0.x API): an axis's range, its labels and grid lines,
// its line and its limit lines, as the chart draws them.
package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.DashPathEffect;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public abstract class AxisBase extends ComponentBase {
    private float mCustomMin, mCustomMax;
    private boolean mHasCustomMin, mHasCustomMax;
    private float mMin = 0f, mMax = 1f;
    private int mLabelCount = 6;
    private boolean mForceLabels;
    private boolean mDrawLabels = true;
    private boolean mDrawGridLines = true;
    private int mGridColor = Color.GRAY;
    private float[] mGridDash;
    private int mAxisLineColor = Color.GRAY;
    private float mAxisLineWidth = 1f; // dp
    private final List<LimitLine> mLimitLines = new ArrayList<>();
    private IAxisValueFormatter mValueFormatter;
    private final DecimalFormat mDefaultFormat = new DecimalFormat("0.#");

    public void setAxisMinimum(float min) { mCustomMin = min; mHasCustomMin = true; }
    public void setAxisMaximum(float max) { mCustomMax = max; mHasCustomMax = true; }

    /** Fixes the range shown: the limits that were set, else the data's. */
    public void calculate(float dataMin, float dataMax) {
        mMin = mHasCustomMin ? mCustomMin : dataMin;
        mMax = mHasCustomMax ? mCustomMax : dataMax;
        if (mMax <= mMin) mMax = mMin + 1f;
    }

    public float getAxisMinimum() { return mMin; }
    public float getAxisMaximum() { return mMax; }

    /** With force, exactly count labels spread evenly over the range; else round steps, about count of them. */
    public void setLabelCount(int count, boolean force) {
        mLabelCount = Math.max(2, count);
        mForceLabels = force;
    }

    /** The values between min and max that get a label and a grid line. */
    public List<Float> labelPositions(float min, float max) {
        List<Float> positions = new ArrayList<>();
        float range = max - min;
        if (range <= 0f) return positions;
        if (mForceLabels) {
            for (int i = 0; i < mLabelCount; i++) positions.add(min + i * range / (mLabelCount - 1));
            return positions;
        }
        double raw = range / mLabelCount;
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double r = raw / magnitude;
        double step = (r <= 1 ? 1 : r <= 2 ? 2 : r <= 5 ? 5 : 10) * magnitude;
        for (double v = Math.ceil(min / step) * step; v <= max + step * 1e-4; v += step) positions.add((float) v);
        return positions;
    }

    public void setDrawLabels(boolean enabled) { mDrawLabels = enabled; }
    public boolean isDrawLabelsEnabled() { return mDrawLabels; }

    public void setDrawGridLines(boolean enabled) { mDrawGridLines = enabled; }
    public boolean isDrawGridLinesEnabled() { return mDrawGridLines; }

    public void setGridColor(int color) { mGridColor = color; }
    public int getGridColor() { return mGridColor; }

    /** Lengths in dp. */
    public void enableGridDashedLine(float lineLength, float spaceLength, float phase) {
        mGridDash = new float[] { lineLength, spaceLength, phase };
    }

    /** The grid's dash, scaled from dp to pixels, or null for solid lines. */
    public DashPathEffect getGridDashPathEffect(float density) {
        if (mGridDash == null) return null;
        return new DashPathEffect(new float[] { mGridDash[0] * density, mGridDash[1] * density }, mGridDash[2] * density);
    }

    public void setAxisLineColor(int color) { mAxisLineColor = color; }
    public int getAxisLineColor() { return mAxisLineColor; }

    public void setAxisLineWidth(float width) { mAxisLineWidth = width; }
    public float getAxisLineWidth() { return mAxisLineWidth; }

    public void addLimitLine(LimitLine line) { mLimitLines.add(line); }
    public List<LimitLine> getLimitLines() { return mLimitLines; }

    public void setValueFormatter(IAxisValueFormatter formatter) { mValueFormatter = formatter; }

    /** The label written at a value: the formatter's text, else the number itself. */
    public String formatLabel(float value) {
        if (mValueFormatter != null) return mValueFormatter.getFormattedValue(value, this);
        return mDefaultFormat.format(value);
    }
}
