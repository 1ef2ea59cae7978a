/*
 * Shows a titled single-line text prompt as a DialogFragment and hands the confirmed text to the
 * FunctionRegistry set through setFunctions. newInstance stores the title and length limit in the
 * arguments, and onViewCreated reads them back and wires the two buttons. onStart styles the
 * window once it exists. The overridden show and dismissAllowingStateLoss keep one instance per
 * tag and ignore a dismissal once the fragment is gone. setFunctions has to be called before
 * confirm is tapped, or the text reaches no one.
 */
package com.dallarex.bracelet.view.dialog

import android.os.Bundle
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import app.bridge.function.FunctionRegistry
import com.dallarex.bracelet.R

/**
 * One-line text input with a title. Confirm reports the text through FUNCTION_HAS_PARAM_NO_RESULT
 * and closes the dialog; cancel only closes it.
 */
class EditContentDialog : DialogFragment() {

    /**
     * Held only in this field, not in the arguments, so a fragment the system recreates starts
     * with none and confirm then calls nothing.
     */
    private var functions: FunctionRegistry? = null

    override fun dismissAllowingStateLoss() {
        // After the first dismissal the fragment is no longer added, so a second tap on cancel or
        // confirm does nothing.
        if (isAdded && !isHidden) {
            super.dismissAllowingStateLoss()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return inflater.inflate(R.layout.dialog_edit_content, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val editText = view.findViewById<EditText>(R.id.mEtContent)
        view.findViewById<TextView>(R.id.mTvTitle).text = arguments?.getString("title")
        // getInt yields 0 when the key is absent, and only a positive value installs a
        // LengthFilter, so a limit of 0 or below leaves the input unbounded.
        val maxLength = arguments?.getInt("maxLength") ?: 0
        if (maxLength > 0) {
            editText.filters = arrayOf(InputFilter.LengthFilter(maxLength))
        }
        view.findViewById<View>(R.id.mTvCancel).setOnClickListener { dismissAllowingStateLoss() }
        view.findViewById<View>(R.id.mTvConfirm).setOnClickListener {
            functions?.callParamFunction("FUNCTION_HAS_PARAM_NO_RESULT", editText.text.toString())
            dismissAllowingStateLoss()
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs each time the dialog starts, when its window exists, so the background is applied
        // to the live window.
        activity?.let { activity ->
            ContextCompat.getDrawable(activity, R.drawable.shape_dialog_bg)?.let {
                dialog?.window?.setBackgroundDrawable(it)
            }
        }
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // Added only when no fragment holds this tag, so repeated calls never stack dialogs.
        if (!isAdded && manager.findFragmentByTag(tag) == null) {
            // The commit runs now, so isAdded is already true when show returns and a second call
            // falls through.
            val ds = manager.beginTransaction()
            ds.add(this, tag)
            ds.commitNowAllowingStateLoss()
        }
    }

    fun setFunctions(functions: FunctionRegistry) {
        this.functions = functions
    }

    companion object {

        fun newInstance(title: String, maxLength: Int): EditContentDialog {
            val dialog = EditContentDialog()
            val arguments = Bundle()
            arguments.putString("title", title)
            arguments.putInt("maxLength", maxLength)
            dialog.arguments = arguments
            return dialog
        }
    }
}
