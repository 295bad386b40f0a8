// Stand-in for MPAndroidChart's LineDataSet (3.0.x API): the points of one line, in the order
// given, and how the line, its circles and its values are drawn.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

public class LineDataSet {
    private final List<Entry> mValues;
    private final String mLabel;
    private int mColor = Color.rgb(30, 136, 229);
    private int mCircleColor = Color.rgb(30, 136, 229);
    private int mCircleHoleColor = Color.WHITE;
    private float mLineWidth = 1f;       // dp
    private float mCircleRadius = 4f;    // dp
    private float mCircleHoleRadius = 2f; // dp
    private boolean mDrawCircleHole = true;
    private boolean mDrawValues = true;

    public LineDataSet(List<Entry> values, String label) {
        // The list is kept as given, even null, where the library's DataSet puts an empty list in
        // place of null.
        mValues = values;
        mLabel = label;
    }

    public List<Entry> getValues() { return mValues; }
    public String getLabel() { return mLabel; }

    public void setColor(int color) { mColor = color; }
    public int getColor() { return mColor; }

    public void setCircleColor(int color) { mCircleColor = color; }
    public int getCircleColor() { return mCircleColor; }

    public void setCircleHoleColor(int color) { mCircleHoleColor = color; }
    public int getCircleHoleColor() { return mCircleHoleColor; }

    public void setLineWidth(float width) { mLineWidth = width; }
    public float getLineWidth() { return mLineWidth; }

    public void setCircleRadius(float radius) { mCircleRadius = radius; }
    public float getCircleRadius() { return mCircleRadius; }

    public void setCircleHoleRadius(float radius) { mCircleHoleRadius = radius; }
    public float getCircleHoleRadius() { return mCircleHoleRadius; }

    public void setDrawCircleHole(boolean enabled) { mDrawCircleHole = enabled; }
    public boolean isDrawCircleHoleEnabled() { return mDrawCircleHole; }

    public void setDrawValues(boolean enabled) { mDrawValues = enabled; }
    public boolean isDrawValuesEnabled() { return mDrawValues; }
}
