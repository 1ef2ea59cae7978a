/*
 * Shows a statement dialog that cannot be cancelled, whose text ends in a link that opens a
 * bundled HTML page in WebActivity. When the hosting context implements Listener, it becomes the
 * callback target. Confirm notifies it, stores false under SP_SHOW_AUTHORIZE through SPUtils and
 * dismisses; cancel only notifies it. Back and outside touches are blocked, so the two buttons are
 * the only way to close the dialog.
 */
package com.dallarex.bracelet.view.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.dallarex.bracelet.R
import com.dallarex.bracelet.activity.other.WebActivity
import com.dallarex.bracelet.utils.SPUtils

class StatementDialogFragment : DialogFragment() {

    interface Listener {
        fun onConfirm()
        fun onCancel()
    }

    private var listener : Listener? =null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement Listener leaves this null, and button presses then skip
        // the callbacks.
        if (context is Listener) {
            listener = context
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return activity?.let { activity ->
            val builder = AlertDialog.Builder(activity)

            val v = LayoutInflater.from(activity).inflate(R.layout.dialog_statement, null)

            val mTvMsg = v.findViewById<TextView>(R.id.content)
            val text = getString(R.string.tv_statement)
            val spannableString = SpannableString(text)
            // 声明文字末尾部分可点击，打开声明页面
            spannableString.setSpan(object : ClickableSpan() {
                override fun onClick(view: View) {
                    val url =
                            "file:////android_asset/statement.html"
                    val title = getString(R.string.title_statement)
                    WebActivity.start(activity, url, title)
                }

                override fun updateDrawState(ds: TextPaint) {
                    // Because super is not called, the link is drawn in this colour without the
                    // default underline.
                    ds.color = Color.parseColor("#0989FF")
                }
            }, text.length - 12, spannableString.length - 1, Spanned.SPAN_COMPOSING)
            // A transparent highlight stops a tapped link from showing a coloured background.
            mTvMsg.highlightColor = 0
            mTvMsg.text = spannableString
            // LinkMovementMethod is what routes taps on the TextView to the ClickableSpan.
            mTvMsg.movementMethod = LinkMovementMethod.getInstance()

            builder.setPositiveButton(getString(R.string.confirm)) { _, _ ->
                    listener?.onConfirm()
                    // The flag is written after the listener runs, so the listener still sees the
                    // old value if it reads it.
                    SPUtils.put("SP_SHOW_AUTHORIZE",false)
                dismiss()
            }
            builder.setNegativeButton(getString(R.string.cancel2)) { _, _ ->
                listener?.onCancel()
            }

            builder.setView(v)

            val alertDialog = builder.create()
            // Back and outside-touch cancellation are both off, and StatementBackKeyConsumer also
            // consumes the back key events.
            alertDialog.setCancelable(false)
            alertDialog.setCanceledOnTouchOutside(false)
            alertDialog.setOnKeyListener(StatementBackKeyConsumer)

            val drawable = ContextCompat.getDrawable(activity, R.drawable.shape_dialog_bg)
            alertDialog.window?.setBackgroundDrawable(drawable)
            alertDialog
        }?:run{
            super.onCreateDialog(savedInstanceState)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared with the view rather than on detach, so no callback runs once the view is gone.
        listener = null
    }

    override fun onStart() {
        super.onStart()
        val window = dialog?.window
        val activity = this.activity
        if (window != null && activity != null) {
            val dm = DisplayMetrics()
            val windowManager = activity.windowManager
            windowManager.defaultDisplay.getMetrics(dm)
            val params = window.attributes
            params.gravity = Gravity.CENTER

            // The width is 88.3% of the screen in every orientation; for example, 720 pixels gives
            // (720 * 0.883).toInt() = 635.
            params.width = (dm.widthPixels * 0.883).toInt()
            params.height = WindowManager.LayoutParams.WRAP_CONTENT
            window.attributes = params
        }
    }

    /**
     * Shows only once per tag and commits immediately, even after the host has saved its state.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        if (!isAdded && manager.findFragmentByTag(tag) == null) {
            val ds: FragmentTransaction = manager.beginTransaction()
            ds.add(this, tag)
            ds.commitNowAllowingStateLoss()
        }
    }

}
