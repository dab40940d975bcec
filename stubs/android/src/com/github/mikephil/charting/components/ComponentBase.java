// Stands in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves.
// The settings shared by the chart's parts (axes, legend, description).
package com.github.mikephil.charting.components;

import android.graphics.Color;

/**
 * Stored only, unlike MPAndroidChart, where they hide or restyle parts.
 */
public abstract class ComponentBase {

    protected boolean enabled = true;
    protected int textColor = Color.BLACK;
    protected float textSize = 10f;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public void setTextSize(float size) {
        this.textSize = size;
    }
}
