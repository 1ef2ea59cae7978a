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

        // The returned root is this view itself, because inflate attaches the layout to it.
        View root = inflate(context, 2131492917, this);
        root.setBackgroundResource(2131230872);
        this.labelView = root.findViewById(R.id.text_view_label);
        this.contentView = root.findViewById(R.id.text_view_content);
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attrs, R.styleable.ItemSettingView);
        CharSequence label = obtainStyledAttributes.getText(5);
        CharSequence content = obtainStyledAttributes.getText(2);
        Drawable end = obtainStyledAttributes.getDrawable(0);
        float drawablePadding = obtainStyledAttributes.getDimension(1, getResources().getDimension(2131165311));
        // This is a pixel size, so it is applied with COMPLEX_UNIT_PX below to avoid scaling it a
        // second time.
        float contentSize = obtainStyledAttributes.getDimensionPixelSize(4, (int) getResources().getDimension(2131165282));
        // Bounds are set from the minimum size because setCompoundDrawables draws nothing for a
        // drawable without bounds.
        if (null != end) {
            end.setBounds(0, 0, end.getMinimumWidth(), end.getMinimumHeight());
            contentView.setCompoundDrawables(null, null, end, null);
            contentView.setCompoundDrawablePadding((int) drawablePadding);
        }
        labelView.setTextColor(obtainStyledAttributes.getColor(6, ContextCompat.getColor(context, 2131099700)));
        contentView.setTextColor(obtainStyledAttributes.getColor(3, ContextCompat.getColor(context, 2131099696)));
        labelView.setText(label);
        contentView.setText(content);
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, contentSize);
        obtainStyledAttributes.recycle();
    }

    public String getContent() {
        return this.contentView.getText().toString();
    }

    public String getLabelContent() {
        return this.labelView.getText().toString();
    }

    public void setContent(String str) {
        this.contentView.setText(str);
    }

    public void setContentColor(int i) {
        this.contentView.setTextColor(i);
    }

    @Override
    public void setEnabled(boolean z) {
        super.setEnabled(z);
        this.labelView.setEnabled(z);
        // Sets the label to a fixed enabled or disabled color, which replaces any label color
        // given in the layout attributes.
        if (z) {
            this.labelView.setTextColor(getResources().getColor(2131099700));
        } else {
            this.labelView.setTextColor(getResources().getColor(2131099696));
        }
    }

    public void setLabelContent(String text) {
        this.labelView.setText(text);
    }

    /**
     * A null drawable clears every compound drawable on the label.
     */
    public void setLabelDrawableEnd(Drawable end) {
        if (end != null) {
            end.setBounds(0, 0, end.getMinimumWidth(), end.getMinimumHeight());
            this.labelView.setCompoundDrawables(null, null, end, null);
            this.labelView.setCompoundDrawablePadding((int) getResources().getDimension(2131165288));
            return;
        }
        this.labelView.setCompoundDrawables(null, null, null, null);
    }

    /**
     * Unlike setLabelDrawableEnd, this does not set bounds, so the caller must set them. Passing
     * null removes all compound drawables from the content view.
     */
    public void setTvContentDrawableEnd(Drawable end) {
        this.contentView.setCompoundDrawables(null, null, end, null);
    }
}
