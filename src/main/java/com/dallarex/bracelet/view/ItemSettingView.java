/*
 * Renders one settings row by inflating a label and a content text view into itself and filling
 * them from XML attributes. The constructor applies the text, colors, content size and an optional
 * end drawable for the content view. Setters later replace the texts, the colors and the
 * drawables. setEnabled also recolors the label, which replaces any label color that came from
 * XML.
 */
package com.dallarex.bracelet.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.dallarex.bracelet.R;

/**
 * 设置项.
 */
public class ItemSettingView extends FrameLayout {
    public AppCompatTextView labelView;
    public AppCompatTextView contentView;

    public ItemSettingView(Context context) {
        this(context, null);
    }

    public ItemSettingView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ItemSettingView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Because the layout is inflated with this view as its root, the returned view is this
        // view itself, so the background is set on the row as a whole.
        View root = inflate(context, R.layout.view_item_setting, this);
        root.setBackgroundResource(R.drawable.bg_item_setting);
        this.labelView = root.findViewById(R.id.text_view_label);
        this.contentView = root.findViewById(R.id.text_view_content);
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attrs, R.styleable.ItemSettingView);
        CharSequence label = obtainStyledAttributes.getText(R.styleable.ItemSettingView_settingLabel);
        CharSequence content = obtainStyledAttributes.getText(R.styleable.ItemSettingView_settingContent);
        Drawable end = obtainStyledAttributes.getDrawable(R.styleable.ItemSettingView_settingArrow);
        float drawablePadding = obtainStyledAttributes.getDimension(R.styleable.ItemSettingView_settingArrowPadding, getResources().getDimension(R.dimen.item_drawable_padding));
        // Read as whole pixels and applied with COMPLEX_UNIT_PX below, so the size is not scaled a
        // second time.
        float contentSize = obtainStyledAttributes.getDimensionPixelSize(R.styleable.ItemSettingView_settingContentSize, (int) getResources().getDimension(R.dimen.font_14sp));
        if (null != end) {
            // setCompoundDrawables draws with the drawable's own bounds, so the bounds are set to
            // its minimum size first; without them the arrow would have no size.
            end.setBounds(0, 0, end.getMinimumWidth(), end.getMinimumHeight());
            contentView.setCompoundDrawables(null, null, end, null);
            contentView.setCompoundDrawablePadding((int) drawablePadding);
        }
        // The label and content colors fall back to the black and gray color resources when the
        // attributes are absent.
        labelView.setTextColor(obtainStyledAttributes.getColor(R.styleable.ItemSettingView_settingLabelColor, ContextCompat.getColor(context, R.color.text_black)));
        contentView.setTextColor(obtainStyledAttributes.getColor(R.styleable.ItemSettingView_settingContentColor, ContextCompat.getColor(context, R.color.text_gray)));
        labelView.setText(label);
        contentView.setText(content);
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, contentSize);
        // Recycled only after the last read from the array.
        obtainStyledAttributes.recycle();
    }

    public String getContent() {
        return this.contentView.getText().toString();
    }

    public String getLabelContent() {
        return this.labelView.getText().toString();
    }

    public void setContent(String content) {
        this.contentView.setText(content);
    }

    public void setContentColor(int color) {
        this.contentView.setTextColor(color);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.labelView.setEnabled(enabled);
        // Recolors the label black when enabled and gray when disabled, which overwrites any
        // settingLabelColor given in XML.
        if (enabled) {
            this.labelView.setTextColor(getResources().getColor(R.color.text_black));
        } else {
            this.labelView.setTextColor(getResources().getColor(R.color.text_gray));
        }
    }

    public void setLabelContent(String text) {
        this.labelView.setText(text);
    }

    public void setLabelDrawableEnd(Drawable end) {
        // A non-null drawable gets bounds from its minimum size and the disabled padding
        // dimension; null clears every compound drawable on the label.
        if (end != null) {
            end.setBounds(0, 0, end.getMinimumWidth(), end.getMinimumHeight());
            this.labelView.setCompoundDrawables(null, null, end, null);
            this.labelView.setCompoundDrawablePadding((int) getResources().getDimension(R.dimen.item_drawable_padding_disabled));
            return;
        }
        this.labelView.setCompoundDrawables(null, null, null, null);
    }

    public void setTvContentDrawableEnd(Drawable end) {
        // Unlike the label setter, this sets no bounds or padding, so the caller's drawable must
        // already have bounds to show, and the earlier padding stays in place.
        this.contentView.setCompoundDrawables(null, null, end, null);
    }
}
