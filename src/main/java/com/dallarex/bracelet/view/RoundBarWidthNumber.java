/*
 * Draws a circular variant of the parent using its attributes, colors and paint. The unreached
 * part is a full circle and the reached part is an arc swept clockwise from the 0 degree position,
 * with the progress text centered inside. onMeasure forces a square size, recomputes the radius to
 * fit it and stores maxStrokeWidth, which onDraw uses to inset the circle.
 */
package com.dallarex.bracelet.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.dallarex.bracelet.R;

public class RoundBarWidthNumber extends HorizontalProgressBarWithNumber {

  private static final int DEFAULT_RADIUS = 70;

  public int radius = dpToPx(DEFAULT_RADIUS);

  public int maxStrokeWidth;

  public RectF arcRect = new RectF();


  public RoundBarWidthNumber(Context context) {
    this(context, null);
  }

  public RoundBarWidthNumber(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Replaces any XML reached height with 2.5 times the unreached height, truncated, so 5px gives
    // 12.
    reachedBarHeight = (int) (unreachedBarHeight * 2.5f);
    TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBarWidthNumber);
    radius = (int) attributes.getDimension(R.styleable.RoundProgressBarWidthNumber_progressRadius, radius);
    attributes.recycle();
    paint.setStyle(Paint.Style.STROKE);
    paint.setAntiAlias(true);
    paint.setDither(true);
    paint.setStrokeCap(Paint.Cap.ROUND);
  }

  @Override
  public void onDraw(Canvas canvas) {
    // The label shows the raw progress value, while the sweep below uses progress over max; with
    // progress 30 of max 200 it reads "30%" while the arc spans 54 degrees.
    String text = getProgress() + "%";
    float textHeight = (paint.descent() + paint.ascent()) / 2;
    float textWidth = paint.measureText(text);
    canvas.save();
    // Shifting by half the widest stroke keeps the ring's outer edge inside the padding.
    canvas.translate(getPaddingLeft() + maxStrokeWidth / 2, getPaddingTop() + maxStrokeWidth / 2);

    paint.setStyle(Paint.Style.STROKE);
    paint.setColor(unreachedBarColor);
    paint.setStrokeWidth(unreachedBarHeight);
    canvas.drawCircle(radius, radius, radius, paint);

    paint.setColor(reachedBarColor);
    paint.setStrokeWidth(reachedBarHeight);
    // For example, progress 25 of 100 gives a 90 degree arc.
    float sweepAngle = getProgress() * 1.0f / getMax() * 360;
    arcRect.set(0, 0, radius * 2, radius * 2);
    canvas.drawArc(arcRect, 0, sweepAngle, false, paint);
    paint.setStyle(Paint.Style.FILL);
    // No text is drawn at zero progress.
    if (getProgress() != 0) {
      canvas.drawText(text, radius - textWidth / 2, radius - textHeight, paint);
    }

    canvas.restore();
  }

  @Override
  public synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    maxStrokeWidth = Math.max(reachedBarHeight, unreachedBarHeight);
    int minWidth = radius * 2 + maxStrokeWidth + getPaddingLeft() + getPaddingRight();
    // Taking the smaller of both resolved sizes gives a square that fits both specs; a minimum of
    // 200 with an EXACTLY 300 width and an AT_MOST 250 height resolves to 300 and 200, so the
    // result is 200.
    int width = Math.min(resolveSize(minWidth, widthMeasureSpec), resolveSize(minWidth, heightMeasureSpec));
    // The radius is recomputed so the ring fills the square, which overwrites the XML radius; a
    // 200px side with no padding and a 12px stroke gives 94.
    radius = (width - getPaddingLeft() - getPaddingRight() - maxStrokeWidth) / 2;
    setMeasuredDimension(width, width);
  }
}
