/*
 * Wraps a Toolbar with a centered title, left and right text and a right image, inflates them into
 * itself and configures them from XML attributes. Setting a title empties the toolbar's own title
 * so that only the custom title view shows it. A left icon becomes the navigation icon and hides
 * the left text, and a right icon hides the right text. Click listeners attach only to the views
 * that are visible when they are set, so they must be set once visibility is final.
 */
package com.dallarex.bracelet.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.dallarex.bracelet.R;

public class ToolbarTitleView extends FrameLayout {

  public Toolbar toolbar;
  public AppCompatTextView titleView;
  public TextView leftTextView;
  public TextView rightTextView;
  public ImageView rightImageView;

  public ToolbarTitleView(@NonNull Context context) {
    this(context, null);
  }

  public ToolbarTitleView(@NonNull Context context, @Nullable AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ToolbarTitleView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    View view = View.inflate(context, R.layout.view_toolbar_title, this);
    this.toolbar = view.findViewById(R.id.toolbar);
    this.titleView = view.findViewById(R.id.title);
    // Looked up on this view rather than on view, which is the same object because inflating with
    // a root returns that root.
    this.leftTextView = findViewById(R.id.left);
    this.rightTextView = view.findViewById(R.id.right);
    this.rightImageView = view.findViewById(R.id.ivRight);

    setBackgroundResource(R.color.toolbar_bg);
    TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attrs, R.styleable.ToolbarTitleView);
    CharSequence title = obtainStyledAttributes.getText(R.styleable.ToolbarTitleView_toolbarTitle);
    CharSequence left = obtainStyledAttributes.getText(R.styleable.ToolbarTitleView_toolbarLeftText);
    CharSequence right = obtainStyledAttributes.getText(R.styleable.ToolbarTitleView_toolbarRightText);
    // Sizes are read as whole pixels and applied with COMPLEX_UNIT_PX, so they are not scaled
    // again.
    final float titleSize = obtainStyledAttributes.getDimensionPixelSize(R.styleable.ToolbarTitleView_toolbarTitleSize, (int) getResources().getDimension(R.dimen.toolbar_title_text_size));
    final float leftSize = obtainStyledAttributes.getDimensionPixelSize(R.styleable.ToolbarTitleView_toolbarLeftTextSize, (int) getResources().getDimension(R.dimen.toolbar_side_text_size));
    final float rightSize = obtainStyledAttributes.getDimensionPixelSize(R.styleable.ToolbarTitleView_toolbarRightTextSize, (int) getResources().getDimension(R.dimen.toolbar_side_text_size));
    int titleColor = obtainStyledAttributes.getColor(R.styleable.ToolbarTitleView_toolbarTitleColor, ContextCompat.getColor(context, android.R.color.white));
    int leftColor = obtainStyledAttributes.getColor(R.styleable.ToolbarTitleView_toolbarLeftTextColor, ContextCompat.getColor(context, android.R.color.white));
    int rightColor = obtainStyledAttributes.getColor(R.styleable.ToolbarTitleView_toolbarRightTextColor, ContextCompat.getColor(context, android.R.color.white));

    // Only a non-empty title replaces the toolbar's built-in title, which is cleared so both do
    // not show.
    if (!TextUtils.isEmpty(title)) {
      toolbar.setTitle("");
      titleView.setText(title);
      titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);
      titleView.setTextColor(titleColor);
    }
    // The left and right texts become visible only when their attribute is non-empty; otherwise
    // the layout's own visibility stands.
    if (!TextUtils.isEmpty(left)) {
      leftTextView.setText(left);
      leftTextView.setVisibility(VISIBLE);
      leftTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, leftSize);
      leftTextView.setTextColor(leftColor);
    }
    if (!TextUtils.isEmpty(right)) {
      rightTextView.setText(right);
      rightTextView.setVisibility(VISIBLE);
      rightTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, rightSize);
      rightTextView.setTextColor(rightColor);
    }
    Drawable navigationIcon = obtainStyledAttributes.getDrawable(R.styleable.ToolbarTitleView_toolbarLeftIcon);
    Drawable menuIcon = obtainStyledAttributes.getDrawable(R.styleable.ToolbarTitleView_toolbarRightIcon);
    // The icon takes precedence, so the right text is hidden even when right text was given.
    if (menuIcon != null) {
      rightTextView.setVisibility(GONE);
      rightImageView.setVisibility(VISIBLE);
      rightImageView.setImageDrawable(menuIcon);
    }
    // The navigation icon likewise hides any left text.
    if (null != navigationIcon) {
      leftTextView.setVisibility(GONE);
      toolbar.setNavigationIcon(navigationIcon);
    }
    obtainStyledAttributes.recycle();
  }

  public ImageView getRightImageView() {
    return rightImageView;
  }

  public Toolbar getToolbar() {
    return toolbar;
  }

  public void setOnLeftClickListener(final OnLeftClickListener listener) {
    // A null listener is ignored and earlier listeners stay in place. The left text gets the
    // listener only if it is visible now, while the navigation click listener is always set.
    if (null != listener) {
      if (leftTextView.getVisibility() == VISIBLE) {
        leftTextView.setClickable(true);
        leftTextView.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            listener.onLeftClick();
          }
        });
      }
      toolbar.setNavigationOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          listener.onLeftClick();
        }
      });
    }
  }

  public void setOnRightClickListener(final OnRightClickListener listener) {
    if (null != listener) {
      // The image and the text are checked separately, so both get the listener if both are
      // visible at this call.
      if (rightImageView.getVisibility() == VISIBLE) {
        rightImageView.setClickable(true);
        rightImageView.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            listener.onRightClick();
          }
        });
      }
      if (rightTextView.getVisibility() == VISIBLE) {
        rightTextView.setClickable(true);
        rightTextView.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            listener.onRightClick();
          }
        });
      }
    }
  }

  public void setTitle(@StringRes int resId) {
    // Cleared on every call, as in the constructor, so the built-in title never competes with
    // titleView.
    toolbar.setTitle("");
    titleView.setText(resId);
  }

  public void setTitle(CharSequence title) {
    toolbar.setTitle("");
    titleView.setText(title);
  }

  public interface OnLeftClickListener {

    void onLeftClick();
  }

  public interface OnRightClickListener {

    void onRightClick();
  }
}
