// Stands in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves.
// An axis: its lowest value and which of its lines and labels are drawn.
package com.github.mikephil.charting.components;

public abstract class AxisBase extends ComponentBase {

    /**
     * Always the bars' base here; MPAndroidChart follows the data unless set.
     */
    protected float axisMinimum = 0f;
    protected boolean drawAxisLine = true;
    protected boolean drawGridLines = true;
    protected boolean drawLabels = true;

    public float getAxisMinimum() {
        return axisMinimum;
    }

    public void setAxisMinimum(float min) {
        this.axisMinimum = min;
    }

    public void setDrawAxisLine(boolean enabled) {
        this.drawAxisLine = enabled;
    }

    public void setDrawGridLines(boolean enabled) {
        this.drawGridLines = enabled;
    }

    public void setDrawLabels(boolean enabled) {
        this.drawLabels = enabled;
    }
}
