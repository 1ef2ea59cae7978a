/*
 * Shows a password prompt as a DialogFragment and passes every confirmed entry to the
 * FunctionRegistry given through setFunctions. onViewCreated wires the buttons and onStart sets
 * the window background. The show and dismiss overrides keep one instance per tag and ignore a
 * dismissal once the fragment is gone. Unlike the text prompt, it takes no arguments.
 */
package com.dallarex.bracelet.view.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import app.bridge.function.FunctionRegistry
import com.dallarex.bracelet.R

/**
 * Password input of at most 6 characters. Confirm reports the text through
 * FUNCTION_HAS_PARAM_NO_RESULT; the dialog closes once the text has all 6 characters, else it stays
 * open for a correction. Cancel only closes it.
 */
class InputPassDialog : DialogFragment() {

    /**
     * Stays null until setFunctions is called; confirm then reports nothing but still applies the
     * length rule.
     */
    private var functions: FunctionRegistry? = null

    override fun dismissAllowingStateLoss() {
        if (isAdded && !isHidden) {
            super.dismissAllowingStateLoss()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return inflater.inflate(R.layout.dialog_input_pass, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val editText = view.findViewById<EditText>(R.id.mEtPass)
        view.findViewById<View>(R.id.mTvCancel).setOnClickListener { dismissAllowingStateLoss() }
        view.findViewById<View>(R.id.mTvConfirm).setOnClickListener {
            val password = editText.text.toString()
            // The entry is sent before the length check, so a 4-character entry such as "1234" is
            // still reported while the dialog stays open.
            functions?.callParamFunction("FUNCTION_HAS_PARAM_NO_RESULT", password)
            if (password.length == 6) {
                dismissAllowingStateLoss()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        activity?.let { activity ->
            ContextCompat.getDrawable(activity, R.drawable.shape_dialog_bg)?.let {
                dialog?.window?.setBackgroundDrawable(it)
            }
        }
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // Added only when no fragment holds this tag, so repeated calls never stack dialogs.
        if (!isAdded && manager.findFragmentByTag(tag) == null) {
            val ds = manager.beginTransaction()
            // The commit is synchronous, so isAdded is true before show returns.
            ds.add(this, tag)
            ds.commitNowAllowingStateLoss()
        }
    }

    fun setFunctions(functions: FunctionRegistry) {
        this.functions = functions
    }

    companion object {

        fun newInstance(): InputPassDialog = InputPassDialog()
    }
}
