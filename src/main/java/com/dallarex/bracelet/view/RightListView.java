/*
 * Draws a vertical letter index strip whose height is split into equal slots, one per letter. Each
 * touch maps its y position to a slot, and entering a new slot notifies the listener, updates the
 * optional hint view and redraws with that letter highlighted. Lifting or cancelling the touch
 * clears the highlight and hides the hint. The index field is shared between touch handling and
 * onDraw.
 */
package com.dallarex.bracelet.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dallarex.bracelet.R;

public class RightListView extends View {

  /**
   * Static and public, so the letters and the slot count are shared by every instance.
   */
  public static String[] letters = new String[]{"A", "B", "C", "D", "E", "F", "G", "H", "I", "J",
      "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

  /**
   * -1 means no letter is highlighted.
   */
  public int index = -1;

  public final Paint paint = new Paint();
  public TextView hintView;
  public OnTouchingLetterChangedListener listener;

  public RightListView(Context context) {
    super(context);
  }

  public RightListView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public RightListView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    final int action = event.getAction();
    final float y = event.getY();
    final int oldIndex = index;
    final OnTouchingLetterChangedListener listener = this.listener;
    // With a height of 540, y = 100 gives 100 / 540 * 27 = 5, which is "F". A slightly negative y
    // such as -10 truncates to 0, while y values further outside the view produce slots the range
    // check rejects.
    final int newIndex = (int) (y / getHeight() * letters.length);

    switch (action) {
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        setBackgroundResource(android.R.color.transparent);
        index = -1;
        invalidate();
        if (hintView != null) {
          hintView.setVisibility(View.INVISIBLE);
        }
        break;

      default:
        setBackgroundResource(R.drawable.bg_right_list);
        // Fires only on a change to a valid slot, so moves within one slot do nothing, and
        // dragging outside the strip keeps the last letter highlighted.
        if (oldIndex != newIndex && newIndex >= 0 && newIndex < letters.length) {
          if (listener != null) {
            listener.onLetterChanged(letters[newIndex]);
          }
          if (hintView != null) {
            hintView.setText(letters[newIndex]);
            hintView.setVisibility(View.VISIBLE);
          }
          index = newIndex;
          invalidate();
        }
        break;
    }
    // Every event is consumed, so the later MOVE and UP events keep arriving here.
    return true;
  }

  @Override
  public void onDetachedFromWindow() {
    // Hides the hint so it does not stay on screen after the strip is gone.
    super.onDetachedFromWindow();
    if (hintView != null) {
      hintView.setVisibility(View.INVISIBLE);
    }
  }

  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    final int height = getHeight();
    final int width = getWidth();
    // Integer division, so 540 / 27 gives 20, and leftover pixels remain unused at the bottom when
    // the height does not divide evenly.
    final int singleHeight = height / letters.length;

    for (int i = 0; i < letters.length; i++) {
      paint.setColor(getResources().getColor(R.color.text_blue));
      paint.setTypeface(Typeface.DEFAULT);
      paint.setAntiAlias(true);
      paint.setTextSize(getResources().getDimension(R.dimen.letter_text_size));
      if (i == index) {
        paint.setColor(Color.parseColor("#3399ff"));
        paint.setFakeBoldText(true);
      }
      float xPos = width / 2f - paint.measureText(letters[i]) / 2f;
      // The baseline is the bottom of slot i.
      float yPos = singleHeight * i + singleHeight;
      canvas.drawText(letters[i], xPos, yPos, paint);
      // Clears the highlight color and fake bold, which is why every setting is reapplied at the
      // top of each iteration.
      paint.reset();// 重置画笔
    }
  }

  public void setOnTouchingLetterChangedListener(final OnTouchingLetterChangedListener l) {
    this.listener = l;
  }

  /**
   * Sets the companion TextView that shows the touched letter.
   *
   * @param hintView the companion view
   */
  public void setTextView(TextView hintView) {
    this.hintView = hintView;
  }

  public interface OnTouchingLetterChangedListener {

    void onLetterChanged(String text);
  }
}
