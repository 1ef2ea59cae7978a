/*
 * Puts either a platform Toast or a WindowToast behind one show, setText and cancel interface,
 * choosing at construction by whether the app's notifications are enabled.
 */
package app.toast;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.Toast;

import androidx.annotation.NonNull;

import app.util.NotificationPermission;

public class ToastCompat {

    /**
     * Holds a WindowToast or a Toast; it is typed Object, so each method dispatches with
     * instanceof.
     */
    public Object toast;

    public static ToastCompat create(Context context, String text, int duration) {
        return new ToastCompat(context, text, duration);
    }

    @SuppressLint("ShowToast")
    public ToastCompat(@NonNull Context context, String text, int duration) {
        // With notifications disabled, the text goes through WindowToast, which adds the view
        // through the WindowManager itself.
        if(!NotificationPermission.areNotificationsEnabled(context)) {
            toast = WindowToast.create(context, text, duration);
        } else {
            toast = Toast.makeText(context, text, duration);
        }
    }

    public void show() {
        if (toast != null) {
            if (toast instanceof WindowToast) {
                ((WindowToast) toast).show();
            } else if (toast instanceof Toast) {
                ((Toast) toast).show();
            }
        }
    }

    public void setText(CharSequence text) {
        if (toast != null) {
            if (toast instanceof WindowToast) {
                ((WindowToast) toast).setText(text);
            } else if (toast instanceof Toast) {
                ((Toast) toast).setText(text);
            }
        }
    }

    /**
     * A WindowToast ends through dismiss, which also clears its pending hide message, while a
     * Toast uses cancel.
     */
    public void cancel() {
        if (toast != null) {
            if (toast instanceof WindowToast) {
                ((WindowToast) toast).dismiss();
            } else if (toast instanceof Toast) {
                ((Toast) toast).cancel();
            }
        }
    }
}
