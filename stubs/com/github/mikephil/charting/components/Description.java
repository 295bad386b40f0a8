// Stand-in for MPAndroidChart's Description (3.0.x API): a text the chart writes in its
// bottom-right corner when it is not empty.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
    private String mText = "";

    /**
     * The text is empty by default here; the library's default is "Description Label".
     */
    public void setText(String text) { mText = text; }
    public String getText() { return mText; }
}
