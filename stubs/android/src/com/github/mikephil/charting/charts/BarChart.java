// Stands in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves.
// A plain view that keeps the data it is given and draws it as bars, each with its value text
// above it, from the left axis' minimum (or zero) up; with no data it draws the no-data text.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

/**
 * Unlike MPAndroidChart, whose charts are ViewGroups, this is a plain View. The axis, legend and
 * description settings, the border and grid colours and touch-enabled are only stored and never
 * change the drawing, and there are no gestures.
 */
public class BarChart extends View {

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final Description description = new Description();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BarData data;
    private String noDataText = "No chart data available.";
    private int noDataTextColor = Color.BLACK;
    private int borderColor = Color.BLACK;
    private int gridBackgroundColor = Color.WHITE;
    private boolean touchEnabled = true;
    /** Share of each bar's height drawn, raised from 0 to 1 by animateY. */
    private float phaseY = 1f;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public Description getDescription() {
        return description;
    }

    public BarData getData() {
        return data;
    }

    public void setData(BarData data) {
        this.data = data;
    }

    public void setNoDataText(String text) {
        this.noDataText = text;
    }

    public void setNoDataTextColor(int color) {
        this.noDataTextColor = color;
    }

    public void setBorderColor(int color) {
        this.borderColor = color;
    }

    public void setGridBackgroundColor(int color) {
        this.gridBackgroundColor = color;
    }

    public void setTouchEnabled(boolean enabled) {
        this.touchEnabled = enabled;
    }

    /** Grows the bars from the bottom over the given time. */
    public void animateY(int durationMillis) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.addUpdateListener(animation -> {
            phaseY = (float) animation.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        paint.setTextSize(12 * density);
        paint.setTextAlign(Paint.Align.CENTER);

        int count = 0;
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = 0f;
        if (data != null) {
            for (IBarDataSet set : data.getDataSets()) {
                for (int i = 0; i < set.getEntryCount(); i++) {
                    BarEntry entry = set.getEntryForIndex(i);
                    minX = Math.min(minX, entry.getX());
                    maxX = Math.max(maxX, entry.getX());
                    maxY = Math.max(maxY, entry.getY());
                    count++;
                }
            }
        }
        if (count == 0) {
            paint.setColor(noDataTextColor);
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }

        float minY = axisLeft.getAxisMinimum();
        float range = maxY - minY <= 0 ? 1f : maxY - minY;
        float slot = getWidth() / (maxX - minX + 1);
        float top = paint.getTextSize() * 1.5f;
        float bottom = getHeight();
        for (IBarDataSet set : data.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry entry = set.getEntryForIndex(i);
                // Each bar spans 0.8 of one x unit here, while MPAndroidChart's default bar width
                // is 0.85.
                float left = (entry.getX() - minX) * slot + slot * 0.1f;
                float barTop = bottom - (bottom - top) * (entry.getY() - minY) / range * phaseY;
                paint.setColor(set.getColor());
                canvas.drawRect(left, barTop, left + slot * 0.8f, bottom, paint);
                String text = set.getValueFormatter() != null
                        ? set.getValueFormatter().getFormattedValue(entry.getY())
                        : String.valueOf(entry.getY());
                paint.setColor(set.getValueTextColor());
                canvas.drawText(text, left + slot * 0.4f, barTop - paint.getTextSize() * 0.3f, paint);
            }
        }
    }
}
