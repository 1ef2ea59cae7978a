/*
 * Builds a platform Toast only to borrow its view and text, then adds that view as a window near
 * the bottom of the screen and removes it after a fixed delay posted to a Handler. show dismisses
 * before adding, so repeated calls restart the delay instead of stacking windows.
 */
package app.toast;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.dallarex.bracelet.R;

/**
 * Shows a Toast's view directly through the WindowManager and removes it with its own timer,
 * instead of calling Toast.show, unless the Toast has no view.
 */
public class WindowToast {

    public WindowManager windowManager;
    public View view;
    public Toast toast;
    public Handler handler;

    public Long duration = 1500L;
    public WindowManager.LayoutParams layoutParams;

    public static WindowToast create(@NonNull Context context, String text, int duration) {
        return new WindowToast(context, text, duration);
    }

    @SuppressLint({"ShowToast", "HandlerLeak"})
    public WindowToast(@NonNull Context context, CharSequence text, int duration) {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // LENGTH_LONG gives 2500 ms; LENGTH_SHORT and any other value give 1500 ms.
        switch (duration) {
            case Toast.LENGTH_SHORT:
                this.duration = 1500L;
                break;
            case Toast.LENGTH_LONG:
                this.duration = 2500L;
                break;
            default:
                this.duration = 1500L;
                break;
        }
        if (toast == null) {
            // This Toast supplies the view and setText; it is shown itself only when it has no view.
            toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
            view = toast.getView();
            layoutParams = new WindowManager.LayoutParams();
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.format = PixelFormat.TRANSLUCENT;
            layoutParams.windowAnimations = -1;
            // The window takes neither focus nor touches, so input keeps going to the app beneath
            // it.
            layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER;
            // With BOTTOM gravity, y is an offset upward from the bottom edge, in pixels.
            layoutParams.y = 200;
            // window animation style resource
            layoutParams.windowAnimations = R.style.ToastAnimation;
        }
        if (handler == null) {
            // A Handler built without a Looper binds to the constructing thread's Looper, so this
            // object must be created on a thread that has one, and dismiss later runs there.
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    dismiss();
                }
            };
        }
    }

    public void show() {
        // Removing the earlier view and pending message first keeps addView from adding an
        // attached view twice and restarts the timer.
        dismiss();
        if (view == null) toast.show();
        else try {
            windowManager.addView(view, layoutParams);
        } catch (Exception e) {

        }
        // The what value plays no role; any message reaches handleMessage, which calls dismiss
        // after duration milliseconds.
        if (handler != null) handler.sendEmptyMessageDelayed(1, duration);
    }

    public void dismiss() {
        try {
            // Throws when the view is not attached, for example on a second dismiss; that
            // exception is swallowed.
            windowManager.removeViewImmediate(view);
        } catch (Exception e) {

        }
        if (handler != null) handler.removeCallbacksAndMessages(null);
    }

    public void setText(@NonNull CharSequence text) {
        if (toast != null) toast.setText(text);
    }
}
