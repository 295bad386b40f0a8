// Stand-in for MPAndroidChart's LimitLine (3.0.x API): a line the chart draws across its content
// at one value of a Y axis.
package com.github.mikephil.charting.components;

import android.graphics.Color;

public class LimitLine extends ComponentBase {
    private final float mLimit;
    private float mLineWidth = 2f; // dp
    private int mLineColor = Color.RED;

    /**
     * The library's limit line can also carry a label, which this stub lacks.
     */
    public LimitLine(float limit) { mLimit = limit; }

    public float getLimit() { return mLimit; }

    public void setLineWidth(float width) { mLineWidth = width; }
    public float getLineWidth() { return mLineWidth; }

    public void setLineColor(int color) { mLineColor = color; }
    public int getLineColor() { return mLineColor; }
}
