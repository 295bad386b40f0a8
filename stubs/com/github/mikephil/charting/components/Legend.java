// Stand-in for MPAndroidChart's Legend (3.0.x API): the stand-in chart draws no legend, so this
// only holds the on/off switch its callers set.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
