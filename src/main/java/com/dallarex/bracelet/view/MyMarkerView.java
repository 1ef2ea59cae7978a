/*
 * Acts as a chart marker that shows the highlighted entry's y value as a one-decimal Celsius
 * label, drawn centered above the touched point. refreshContent updates the text before handing
 * off to the base class, so the base class works with the new text.
 */
package com.dallarex.bracelet.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.TextView;

import com.dallarex.bracelet.R;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

import java.text.DecimalFormat;

@SuppressLint("ViewConstructor")
public class MyMarkerView extends MarkerView {

    public final TextView temperatureText;

    public final DecimalFormat decimalFormat = new DecimalFormat("0.0");

    public MyMarkerView(Context context) {
        super(context, R.layout.history_temperature_text);

        temperatureText = findViewById(R.id.history_temperature_text);
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void refreshContent(Entry entry, Highlight highlight) {
        // With the "0.0" pattern, a y value of 36.66 becomes "36.7°C".
        temperatureText.setText(decimalFormat.format(entry.getY()) + "°C");

        super.refreshContent(entry, highlight);
    }

    @Override
    public MPPointF getOffset() {
        // A negative half width and a negative full height put the marker's bottom center on the
        // highlighted point.
        return MPPointF.getInstance(-(getWidth() / 2f), -getHeight());
    }
}
