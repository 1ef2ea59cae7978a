// Stand-in for MPAndroidChart (not served by any registry here): only what the app calls, written from its callers.
package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

/** Range, label count/step, formatter and line colours of one axis. */
public abstract class AxisBase extends ComponentBase {
    private ValueFormatter valueFormatter;
    private float axisMinimum;
    private float axisMaximum;
    private boolean customMinimum;
    private boolean customMaximum;
    private float granularity = 1f;
    private boolean granularityEnabled;
    private int labelCount = 6;
    private boolean drawGridLines = true;
    private int gridColor = Color.GRAY;
    private int axisLineColor = Color.GRAY;

    public void setValueFormatter(ValueFormatter f) {
        valueFormatter = f;
    }

    public ValueFormatter getValueFormatter() {
        // When no formatter was set, this returns one that uses the fixed "0.##" pattern from
        // ValueFormatter. The library's default formatter instead takes its number of decimals
        // from the axis.
        if (valueFormatter == null) valueFormatter = new ValueFormatter() { };
        return valueFormatter;
    }

    public void setAxisMinimum(float min) {
        customMinimum = true;
        axisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        customMaximum = true;
        axisMaximum = max;
    }

    public float getAxisMinimum() {
        return axisMinimum;
    }

    public float getAxisMaximum() {
        return axisMaximum;
    }

    public void setGranularity(float granularity) {
        this.granularity = granularity;
        granularityEnabled = true;
    }

    public void setLabelCount(int count) {
        labelCount = Math.max(2, Math.min(25, count));
    }

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void setGridColor(int color) {
        gridColor = color;
    }

    public int getGridColor() {
        return gridColor;
    }

    public void setAxisLineColor(int color) {
        axisLineColor = color;
    }

    public int getAxisLineColor() {
        return axisLineColor;
    }

    /** Sets the range from the data where no custom bound was given; space is the share added on each side. */
    public void calculate(float dataMin, float dataMax, float space) {
        float min = customMinimum ? axisMinimum : dataMin;
        float max = customMaximum ? axisMaximum : dataMax;
        if (max == min) {
            if (!customMaximum) max += 1f;
            if (!customMinimum) min -= 1f;
        }
        float range = Math.abs(max - min);
        axisMinimum = customMinimum ? min : min - range * space;
        axisMaximum = customMaximum ? max : max + range * space;
    }

    /**
     * Values to label within [from, to]: labelCount evenly spaced ones, or, with a granularity,
     * whole multiples of it, at least one granularity apart.
     */
    public List<Float> labelValues(float from, float to) {
        List<Float> values = new ArrayList<>();
        float interval = (to - from) / (labelCount - 1);
        if (!granularityEnabled || granularity <= 0f) {
            for (int i = 0; i < labelCount; i++) values.add(from + interval * i);
            return values;
        }
        interval = Math.max(granularity, (float) Math.ceil(interval / granularity) * granularity);
        for (float v = (float) Math.ceil(from / interval) * interval; v <= to + interval * 1e-3f; v += interval) {
            values.add(v);
        }
        return values;
    }
}
