/*
 * Draws a horizontal progress bar as a reached line, a percentage label and an unreached line,
 * laid out left to right. The constructor lets initAttributes override the dp/sp field defaults
 * from XML, and only then copies the text size and color into the shared paint. onMeasure must run
 * before onDraw because it sets drawWidth, the padded width that both bars and the label are
 * placed against. onDraw reuses the one Paint for every piece, switching its color and stroke
 * width before each draw. When the parent does not fix the height, measureHeight sizes the view to
 * the tallest bar or text line.
 */
package com.dallarex.bracelet.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ProgressBar;

import com.dallarex.bracelet.R;

public class HorizontalProgressBarWithNumber extends ProgressBar {

  private static final int DEFAULT_TEXT_COLOR = 0xff006bc3;

  private static final int DEFAULT_TEXT_SIZE = 18;

  private static final int DEFAULT_COLOR_UNREACHED_COLOR = 0xff939694;

  private static final int DEFAULT_HEIGHT_REACHED_PROGRESS_BAR = 3;

  private static final int DEFAULT_HEIGHT_UNREACHED_PROGRESS_BAR = 2;

  private static final int DEFAULT_SIZE_TEXT_OFFSET = 10;

  /**
   * An XML visibility value equal to this constant keeps the label shown; any other value hides
   * it.
   */
  private static final int TEXT_VISIBLE = 0;

  /**
   * Shared by the label and both bars; onDraw changes its color and stroke width on every pass, so
   * the paint keeps whatever was set last.
   */
  public Paint paint = new Paint();

  // color of progress number
  public int textColor = DEFAULT_TEXT_COLOR;

  // size of text
  public int textSize = spToPx(DEFAULT_TEXT_SIZE);

  // gap between the bars and the progress text
  public int textOffset = dpToPx(DEFAULT_SIZE_TEXT_OFFSET);

  // height of reached progress bar
  public int reachedBarHeight = dpToPx(DEFAULT_HEIGHT_REACHED_PROGRESS_BAR);

  // color of reached bar
  public int reachedBarColor = DEFAULT_TEXT_COLOR;

  // color of unreached bar
  public int unreachedBarColor = DEFAULT_COLOR_UNREACHED_COLOR;

  // height of unreached progress bar
  public int unreachedBarHeight = dpToPx(DEFAULT_HEIGHT_UNREACHED_PROGRESS_BAR);

  // view width except padding
  public int drawWidth;

  // whether text visible
  public boolean textVisible = true;

  public HorizontalProgressBarWithNumber(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  /**
   * The field initializers have already turned the dp/sp defaults into pixels before this body
   * runs, and they serve as fallbacks inside initAttributes.
   */
  public HorizontalProgressBarWithNumber(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    initAttributes(attrs);

    paint.setTextSize(textSize);
    paint.setAntiAlias(true);
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setStrokeJoin(Paint.Join.ROUND);
    paint.setDither(true);
    paint.setColor(textColor);

  }

  public final void initAttributes(AttributeSet attrs) {
    TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.HorizontalProgressBarWithNumber);

    // The text color must be read first, because the reached bar color falls back to it.
    textColor = attributes.getColor(R.styleable.HorizontalProgressBarWithNumber_progressTextColor, DEFAULT_TEXT_COLOR);
    // getDimension returns float pixels and the cast truncates them, so 18.75px becomes 18.
    textSize = (int) attributes.getDimension(R.styleable.HorizontalProgressBarWithNumber_progressTextSize, textSize);

    reachedBarColor = attributes.getColor(R.styleable.HorizontalProgressBarWithNumber_progressReachedColor, textColor);
    unreachedBarColor = attributes.getColor(R.styleable.HorizontalProgressBarWithNumber_progressUnreachedColor, DEFAULT_COLOR_UNREACHED_COLOR);
    reachedBarHeight = (int) attributes.getDimension(R.styleable.HorizontalProgressBarWithNumber_progressReachedBarHeight, reachedBarHeight);
    unreachedBarHeight = (int) attributes.getDimension(R.styleable.HorizontalProgressBarWithNumber_progressUnreachedBarHeight, unreachedBarHeight);
    textOffset = (int) attributes.getDimension(R.styleable.HorizontalProgressBarWithNumber_progressTextOffset, textOffset);

    int textVisible = attributes.getInt(R.styleable.HorizontalProgressBarWithNumber_progressTextVisibility, TEXT_VISIBLE);
    if (textVisible != TEXT_VISIBLE) {
      this.textVisible = false;
    }

    // Releases the TypedArray, so no attribute may be read after this call.
    attributes.recycle();
  }

  @Override
  public synchronized void onDraw(Canvas canvas) {

    canvas.save();
    // Moves the origin to the left padding and the vertical center, so y = 0 is the bar line and x
    // = 0 is the content's left edge.
    canvas.translate(getPaddingLeft(), getHeight() / 2);

    boolean reachedEnd = false;
    // For example, progress 30 of max 200 gives 0.15; with drawWidth 400 the label sits at x 60
    // and reads "15%".
    float radio = getProgress() * 1.0f / getMax();
    float progressPosX = (int) (drawWidth * radio);
    String text = Math.round(radio * 100) + "%";
    float textWidth = paint.measureText(text);
    // Half of descent plus ascent is negative, so drawing the baseline at -textHeight centers the
    // glyphs on y = 0.
    float textHeight = (paint.descent() + paint.ascent()) / 2;

    // A label that would spill past the right edge is pinned flush to the end, and the unreached
    // bar is then skipped.
    if (progressPosX + textWidth > drawWidth) {
      progressPosX = drawWidth - textWidth;
      reachedEnd = true;
    }

    // textOffset / 2 is integer division, so an offset of 25 leaves a 12px gap. Near zero progress
    // endX is not positive and no reached bar is drawn.
    float endX = progressPosX - textOffset / 2;
    if (endX > 0) {
      paint.setColor(reachedBarColor);
      paint.setStrokeWidth(reachedBarHeight);
      canvas.drawLine(0, 0, endX, 0, paint);
    }

    if (textVisible) {
      paint.setColor(textColor);
      canvas.drawText(text, progressPosX, -textHeight, paint);
    }

    if (!reachedEnd) {
      // This x coordinate sits half the offset past the end of the label, and the unreached bar
      // runs from there to drawWidth.
      float backHeight = progressPosX + textOffset / 2 + textWidth;
      paint.setColor(unreachedBarColor);
      paint.setStrokeWidth(unreachedBarHeight);
      canvas.drawLine(backHeight, 0, drawWidth, 0, paint);
    }

    // Undoes the translate so later drawing on this canvas is not shifted.
    canvas.restore();
  }

  @Override
  public synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // The width is taken as given by the parent in every mode; only the height is computed here.
    int width = MeasureSpec.getSize(widthMeasureSpec);
    int height = measureHeight(heightMeasureSpec);
    setMeasuredDimension(width, height);

    // Stored for onDraw; padding is excluded so the bars and label stay inside it.
    drawWidth = getMeasuredWidth() - getPaddingRight() - getPaddingLeft();
  }

  public final int measureHeight(int measureSpec) {
    int mode = MeasureSpec.getMode(measureSpec);
    int height = MeasureSpec.getSize(measureSpec);
    // Under UNSPECIFIED or AT_MOST the needed height is the padding plus the largest of both bar
    // heights and the text line height, and AT_MOST caps it at the parent's limit. For example,
    // with no padding, bars of 9 and 6 and a text line of 24, the result is 24, and an AT_MOST
    // limit of 20 gives 20.
    if (mode != MeasureSpec.EXACTLY) {
      float textHeight = (paint.descent() - paint.ascent());
      int heightVal = (int) (getPaddingTop() + getPaddingBottom()
          + Math.max(Math.max(reachedBarHeight, unreachedBarHeight), Math.abs(textHeight)));
      height = mode == MeasureSpec.AT_MOST ? Math.min(heightVal, height) : heightVal;
    }
    return height;
  }

  public int dpToPx(int dp) {
    // Truncates to int, so 3dp at density 2.625 gives 7.875 and ends as 7.
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
  }

  public int spToPx(int sp) {
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics());
  }
}
