/*
 * Shows a title-less loading dialog, built from a layout, with a message taken from its arguments.
 * Touching outside does not close it. Pressing back first calls CANCEL_LOADING_DIALOG_CALLBACK on
 * the FunctionRegistry from setFunctions, then dismisses. The registry is dropped on detach, and
 * show and dismissAllowingStateLoss skip duplicate adds and dismisses of a fragment that is not
 * added.
 */
package com.dallarex.bracelet.view.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import app.bridge.function.FunctionRegistry
import com.dallarex.bracelet.R
import com.dallarex.bracelet.utils.function.FunctionException

class LoadingDialog : DialogFragment() {

    private var functions: FunctionRegistry? = null

    override fun dismissAllowingStateLoss() {
        if (isAdded && !isHidden) {
            super.dismissAllowingStateLoss()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val dialog: Dialog? = dialog
        // Skipped when the fragment has no dialog, in which case back and outside touches are not
        // intercepted.
        if (dialog != null) {
            //去除dialog的标题
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setCanceledOnTouchOutside(false)
            dialog.setOnKeyListener(object : DialogInterface.OnKeyListener {
                override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
                    // Back key events run the cancel callback and then dismiss, even if the
                    // callback throws a FunctionException, which is only printed. Other keys
                    // return false and are handled normally.
                    return if (keyCode == KeyEvent.KEYCODE_BACK) {
                        try {
                            functions?.callVoidFunction("CANCEL_LOADING_DIALOG_CALLBACK")
                        } catch (e: FunctionException) {
                            e.printStackTrace()
                        }
                        dismissAllowingStateLoss()
                        true
                    } else false
                }
            })
        }
        return inflater.inflate(R.layout.loading_dialog, container, false)
    }

    /**
     * After this, a back press still dismisses but calls no callback.
     */
    override fun onDetach() {
        super.onDetach()
        functions = null
    }

    override fun onStart() {
        super.onStart()
        activity?.let { activity ->
            val drawable = ContextCompat.getDrawable(activity, R.drawable.shape_dialog_bg)
            // When the drawable does not resolve, the default window background stays.
            if (drawable != null) {
                dialog?.window?.setBackgroundDrawable(drawable)
            }
        }
    }

    /**
     * Without a message argument, the text already in R.id.message from the layout is left
     * unchanged.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val message = arguments?.getString("message")
        message?.let {
            val textView = view.findViewById<TextView>(R.id.message)
            textView.text = message
        }
    }

    /**
     * Adds only when this instance is not added and the tag is free, committing immediately even
     * after state is saved.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        if (!isAdded && manager.findFragmentByTag(tag) == null) {
            val ds: FragmentTransaction = manager.beginTransaction()
            ds.add(this, tag)
            ds.commitNowAllowingStateLoss()
        }
    }

    fun setFunctions(functions: FunctionRegistry) {
        this.functions = functions
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        fun newInstance(message: String): LoadingDialog {
            val dialog = LoadingDialog()
            val arguments = Bundle()
            arguments.putString("message", message)
            dialog.arguments = arguments
            return dialog
        }
    }

}
