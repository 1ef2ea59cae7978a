/*
 * Shows a 24-hour time picker in an AlertDialog and, on confirm, passes a Calendar holding the
 * picked hour and minute to a FunctionRegistry under a fixed key. The registry must be set through
 * setFunctionRegistry before the user confirms, and it is cleared again on detach. show and
 * dismissAllowingStateLoss are guarded so that repeated calls do nothing, and onStart sizes the
 * window once the dialog is shown.
 */
package com.dallarex.bracelet.view.dialog

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import app.bridge.function.FunctionRegistry
import com.dallarex.bracelet.R
import com.dallarex.bracelet.utils.function.FunctionException
import kotlinx.android.synthetic.main.layout_dialog_time_picker.view.*
import java.util.Calendar

/**
 * 时间选择器,默认24小时样式
 */
class TimePickerDialogFragment : DialogFragment() {

    /**
     * Receiver of the picked time; while null, the safe call drops the result silently.
     */
    private var listener: FunctionRegistry? = null


    override fun dismissAllowingStateLoss() {
        // Dismisses only while attached and visible; otherwise the call is a no-op.
        if (isAdded && !isHidden) {
            super.dismissAllowingStateLoss()
        }
    }

    @Suppress("DEPRECATION")
    @SuppressLint("ResourceType", "InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val contentView = LayoutInflater.from(activity).inflate(R.layout.layout_dialog_time_picker, null)
        //设置为24小时制
        contentView.mTimePicker.setIs24HourView(true)
        return AlertDialog.Builder(activity!!).apply {
            setView(contentView)
            setNegativeButton(R.string.action_cancel, null)
            setPositiveButton(R.string.action_confirm) { _, _ ->
                try {
                    Calendar.getInstance().apply {
                        // clear() resets every field, so the result carries only hour and minute,
                        // e.g. 14:05, with date fields at Calendar defaults.
                        clear()
                        set(Calendar.HOUR_OF_DAY, contentView.mTimePicker.currentHour)
                        set(Calendar.MINUTE, contentView.mTimePicker.currentMinute)
                        listener?.callParamFunction("FUNCTION_TIME_PICKER_RESULT", this)
                    }
                } catch (e: FunctionException) {
                    // A failing callback is only logged; the dialog still closes.
                    e.printStackTrace()
                }
            }
        }.create()
    }


    override fun onDetach() {
        super.onDetach()
        // Drops the registry so it is not kept past detach.
        listener = null
    }


    @SuppressLint("UseRequireInsteadOfGet")
    override fun onStart() {
        super.onStart()
        dialog!!.window?.apply {
            val drawable = ContextCompat.getDrawable(activity!!, R.drawable.shape_dialog)
            dialog?.window?.setBackgroundDrawable(drawable)
            val lp = attributes
            lp.width = WindowManager.LayoutParams.WRAP_CONTENT
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT
            setAttributes(lp)
            val metrics = Resources.getSystem().displayMetrics
            // Width comes from the full device screen, e.g. 1080 px gives 810 px, replacing the
            // WRAP_CONTENT width set above.
            setLayout((0.75 * metrics.widthPixels).toInt(), WindowManager.LayoutParams.WRAP_CONTENT)
        }
    }


    companion object {}


    override fun show(manager: FragmentManager, tag: String?) {
        // commitNow adds the fragment at once, so a second call finds the tag and is ignored.
        if (!isAdded && manager.findFragmentByTag(tag) == null) {
            manager.beginTransaction().add(this@TimePickerDialogFragment, tag).commitNowAllowingStateLoss()
        }
    }


    fun setFunctionRegistry(registry: FunctionRegistry?) {
        listener = registry
    }

}
