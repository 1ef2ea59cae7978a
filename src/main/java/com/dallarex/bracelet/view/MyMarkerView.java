package com.dallarex.bracelet.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.TextView;

import b.c.a.a.f.d_2;
import b.c.a.a.l.e_2;

import com.dallarex.bracelet.R;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;

import java.text.DecimalFormat;

@SuppressLint("ViewConstructor")
public class MyMarkerView extends MarkerView {

    public final TextView temperatureText;

    public final DecimalFormat decimalFormat = new DecimalFormat("0.0");

    public MyMarkerView(Context context) {
        super(context, 2131492908);

        temperatureText = findViewById(R.id.history_temperature_text);
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void a(Entry entry, d_2 highlight) {
        // Shows one decimal place with a Celsius suffix, e.g. 36.52 shows "36.5°C". The text is
        // set before the superclass call.
        temperatureText.setText(decimalFormat.format(entry.getY()) + "°C");

        super.a(entry, highlight);
    }

    @Override
    public e_2 getOffset() {
        // Passes minus half the width and minus the full height, so a 100 x 40 view gives (-50,
        // -40).
        return e_2.a(-(getWidth() / 2f), -getHeight());
    }
}
