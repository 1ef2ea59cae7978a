/*
 * Shows a message dialog with optional positive and negative buttons, built from the Bundle that
 * newInstance fills. The button choice goes to the FunctionRegistry from setFunctions as true or
 * false under DIALOG_CLICK_RESULT, and the registry is cleared on detach. onStart sizes the window
 * from the screen width, then sets the message text size through reflection into the AppCompat
 * AlertDialog internals, so the dialog must already exist by then. show and
 * dismissAllowingStateLoss skip duplicate adds and dismisses of a fragment that is not added.
 */
package com.dallarex.bracelet.view.dialog

import android.app.Activity
import android.app.Dialog
import android.content.res.Configuration
import android.os.Bundle
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import app.bridge.function.FunctionRegistry
import com.dallarex.bracelet.R
import com.dallarex.bracelet.utils.function.FunctionException
import java.lang.reflect.Field

class AlertDialogFragment : DialogFragment() {

    /**
     * Null until setFunctions is called and again after detach; clicks then only close the dialog.
     */
    private var functions: FunctionRegistry? = null

    /**
     * False while no dialog exists, for example before it is created.
     */
    val isShowing: Boolean
        get() = if (dialog != null) {
            dialog!!.isShowing
        } else false


    // 通过反射获取AlertDialog内部的mAlert字段
    private val mAlert: Field by lazy {
        // Resolved once per instance; if the field is absent, getDeclaredField throws on first
        // access inside adjustMessageSize, where it is caught.
        AlertDialog::class.java.getDeclaredField("mAlert").apply {
            isAccessible = true
        }
    }

    /**
     * Does nothing when the fragment was never added or is hidden, so a second call or a call
     * before show is harmless.
     */
    override fun dismissAllowingStateLoss() {
        if (isAdded && !isHidden) {
            super.dismissAllowingStateLoss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Without an activity, the plain base dialog is returned, with no message or buttons.
        if(activity==null) return super.onCreateDialog(savedInstanceState) else {
            val message = arguments?.getString("message")
            val positiveButtonText = arguments?.getString("positiveBtn")
            val negativeButtonText = arguments?.getString("negativeBtn")
            // One flag controls both back-key cancel and outside-touch cancel, and it falls back
            // to false when arguments are missing.
            val canceledOnTouchOutside = arguments?.getBoolean("cancelable") ?: false
            val builder = AlertDialog.Builder(activity!!)
                .setMessage(message)
            // A button is added only when its text is non-empty. If both are null and the dialog
            // is not cancelable, the user has no way to close it.
            if(!TextUtils.isEmpty(positiveButtonText)) builder.setPositiveButton(positiveButtonText) { _, _ ->
                try {
                    // A FunctionException from the registry is printed and swallowed, and the
                    // dialog still closes.
                    functions?.callParamFunction("DIALOG_CLICK_RESULT",true)
                } catch (e: FunctionException) {
                    e.printStackTrace()
                }
            }
            if(!TextUtils.isEmpty(negativeButtonText)) builder.setNegativeButton(negativeButtonText) { _, _ ->
                try {
                    functions?.callParamFunction("DIALOG_CLICK_RESULT",false)
                } catch (e: FunctionException) {
                    e.printStackTrace()
                }
            }

            val alertDialog = builder.create()
            alertDialog.setCancelable(canceledOnTouchOutside)
            alertDialog.setCanceledOnTouchOutside(canceledOnTouchOutside)

            // setCancelable(false) already stops back from cancelling; this listener also consumes
            // the back key events themselves.
            if (!canceledOnTouchOutside) {
                alertDialog.setOnKeyListener(AlertBackKeyListener())
            }

            val drawable = ContextCompat.getDrawable(activity!!, R.drawable.shape_dialog_bg)
            alertDialog.window?.setBackgroundDrawable(drawable)
            return alertDialog
        }
    }

    /**
     * Dropping the registry here keeps the fragment from holding it after it leaves its host.
     */
    override fun onDetach() {
        super.onDetach()
        functions = null
    }

    override fun onStart() {
        super.onStart()
        if(dialog==null|| activity==null) return
        dialog?.window?.let { window->
            activity?.let { activity ->
                val dm = DisplayMetrics()
                activity.windowManager.defaultDisplay.getMetrics(dm)
                val params = window.attributes
                params.gravity = Gravity.CENTER
                val orientation = activity.resources.configuration.orientation
                // For example, a 1080-pixel-wide screen gives 540 pixels in landscape and (1080 *
                // 0.883).toInt() = 953 in portrait.
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    params.width = (dm.widthPixels * 0.5).toInt()
                } else {
                    params.width = (dm.widthPixels * 0.883).toInt()
                }
                params.height = WindowManager.LayoutParams.WRAP_CONTENT
                window.attributes = params
                adjustMessageSize(activity)
            }
        }

    }

    /**
     * Adds the fragment with an immediate commit that also works after state is saved, but only
     * when this instance is not added and no fragment holds the tag.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        if (!isAdded && manager.findFragmentByTag(tag) == null) {
            val ds = manager.beginTransaction()
            ds.add(this, tag)
            ds.commitNowAllowingStateLoss()
        }
    }

    fun setFunctions(functions: FunctionRegistry) {
        this.functions = functions
    }

    // 通过反射修改消息文字的大小
    private fun adjustMessageSize(activity: Activity) {
        try {
            // Reads the AlertController held in mAlert, then its mMessageView TextView, and sets
            // the font_14sp size in pixels. If a field is missing or has the wrong type, the
            // exception is printed and the default size stays.
            val mAlertController = mAlert[dialog]
            val messageViewField = mAlertController.javaClass.getDeclaredField("mMessageView")
            messageViewField.isAccessible = true
            val mMessageView = messageViewField[mAlertController] as TextView
            val dimension = activity.resources.getDimensionPixelSize(R.dimen.font_14sp).toFloat()
            mMessageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimension)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        /**
         * Either button text may be null to leave that button out.
         */
        fun newInstance(cancelable: Boolean,
                        message: String,
                        positiveButtonText: String?,
                        negativeButtonText: String?): AlertDialogFragment {
            val dialog = AlertDialogFragment()
            val arguments = Bundle()
            arguments.putString("message", message)
            arguments.putString("positiveBtn", positiveButtonText)
            arguments.putString("negativeBtn", negativeButtonText)
            arguments.putBoolean("cancelable", cancelable)
            dialog.arguments = arguments
            return dialog
        }
    }

}
