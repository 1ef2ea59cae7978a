/*
 * Builds a bottom sheet in two phases. buildDialog inflates the layout and creates the Dialog;
 * then the setters change that dialog, addItem queues rows, and show turns the queued rows into
 * TextViews and displays them. Every setter returns this so that calls chain. titleView,
 * contentLayout and dialog stay null until buildDialog runs, so calling anything else first throws
 * a NullPointerException.
 */
package com.dallarex.bracelet.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dallarex.bracelet.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Sheet of choices that slides up from the bottom, with a cancel row under them. buildDialog must
 * run before the other setters.
 */
public class ActionSheetDialog {
    public final Context context;
    public Dialog dialog;
    public TextView titleView;
    public LinearLayout contentLayout;
    /**
     * Rows wait here until show and stay across show calls, so an item added after one show also
     * appears in the next.
     */
    public final List<SheetItem> sheetItems = new ArrayList<>();

    public ActionSheetDialog(Context context) {
        this.context = context;
    }

    public ActionSheetDialog buildDialog() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_action_sheet, null);
        // Setting the minimum width to the screen's pixel width keeps the sheet spanning the
        // screen even when the layout wraps its content.
        view.setMinimumWidth(context.getResources().getDisplayMetrics().widthPixels);
        titleView = view.findViewById(R.id.mTvTitle);
        contentLayout = view.findViewById(R.id.mLayoutContent);
        view.findViewById(R.id.mTvCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes the sheet without calling any item listener.
                dialog.dismiss();
            }
        });

        dialog = new Dialog(context);
        // With no title bar, only the inflated view shows.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent background lets the layout's own shape show instead of the dialog
            // frame.
            window.setBackgroundDrawable(new ColorDrawable(0));
            // Anchors the window to the bottom left with no offset and at full width, so the sheet
            // sits along the bottom edge.
            window.setGravity(Gravity.START | Gravity.BOTTOM);
            WindowManager.LayoutParams params = window.getAttributes();
            params.x = 0;
            params.y = 0;
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            window.setAttributes(params);
        }
        return this;
    }

    public ActionSheetDialog setTitle(String title) {
        titleView.setText(title);
        // A null or empty title hides the title view instead of leaving a blank row.
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        return this;
    }

    public ActionSheetDialog setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return this;
    }

    public ActionSheetDialog setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    /**
     * Items are shown in the order they are added; the listener gets the item's index.
     */
    public ActionSheetDialog addItem(String text, SheetItemColor color, OnSheetItemClickListener listener) {
        sheetItems.add(new SheetItem(text, color, listener));
        return this;
    }

    public void show() {
        // Clearing first means a second show rebuilds the rows instead of adding them twice.
        contentLayout.removeAllViews();
        for (int i = 0; i < sheetItems.size(); i++) {
            // These copies are captured by the click listener, which runs after the loop has moved
            // on.
            final int index = i;
            final SheetItem item = sheetItems.get(i);
            TextView textView = new TextView(context);
            textView.setText(item.text);
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            textView.setTextColor(ContextCompat.getColor(context, item.color.colorRes));
            // 48 dp is converted to pixels for this screen, so at a density of 2 the row is 96 px
            // tall.
            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48,
                    context.getResources().getDisplayMetrics());
            textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item.listener != null) {
                        // The listener runs before dismiss and gets the 0-based position in add
                        // order; a null listener just closes the sheet.
                        item.listener.onItemClick(index);
                    }
                    dialog.dismiss();
                }
            });
            contentLayout.addView(textView);
        }
        dialog.show();
    }

    public interface OnSheetItemClickListener {
        void onItemClick(int which);
    }

    public static class SheetItem {
        public final String text;
        public final SheetItemColor color;
        public final OnSheetItemClickListener listener;

        public SheetItem(String text, SheetItemColor color, OnSheetItemClickListener listener) {
            this.text = text;
            this.color = color;
            this.listener = listener;
        }
    }

    public enum SheetItemColor {
        Blue(R.color.check_sheet_item_blue);

        public final int colorRes;

        SheetItemColor(int colorRes) {
            this.colorRes = colorRes;
        }
    }
}
