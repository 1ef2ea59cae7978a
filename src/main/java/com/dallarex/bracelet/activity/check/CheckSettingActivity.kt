/*
 * Shows a settings screen with two rows: one opens the abnormal-person list, the other edits the
 * warning temperature. The stored threshold defaults to 37.3 and is read from preferences when the
 * view is built. Accepting a valid value in the dialog updates the row, saves it and posts it on
 * RxBus as a FloatHolder for other subscribers. onCreate sets the layout before initView because
 * the synthetic views come from that layout.
 */
package com.dallarex.bracelet.activity.check

import android.os.Bundle
import android.view.View
import app.data.holder.FloatHolder
import app.util.DeviceUtils
import app.util.RxBus
import app.bridge.function.FunctionRegistry
import com.dallarex.bracelet.R
import com.dallarex.bracelet.activity.base.BaseActivity
import com.dallarex.bracelet.utils.SPUtils
import com.dallarex.bracelet.view.ItemSettingView
import com.dallarex.bracelet.view.ToolbarTitleView
import com.dallarex.bracelet.view.dialog.EditContentDialog
import kotlinx.android.synthetic.main.activity_check_setting.*

class CheckSettingActivity : BaseActivity(), View.OnClickListener {

    // Built on first use, then reused by every later showTempDialog call.
    val tempDialog: EditContentDialog by lazy { EditContentDialog.newInstance(getString(R.string.warning_temperature), 4) }

    fun initView() {
        mToolBarTitleView.setOnLeftClickListener(object : ToolbarTitleView.OnLeftClickListener {
            override fun onLeftClick() {
                finish()
            }
        })

        mTvAbnormal.setOnClickListener(this)
        mTvWarningTemp.setOnClickListener(this)
        val warningTemp = SPUtils.getFloat("SP_WARNING_TEMPERATURE", 37.3f)
        mTvWarningTemp.setContent("$warningTemp℃")
    }

    fun showTempDialog() {
        tempDialog.setFunctions(FunctionRegistry().apply {
            addParamFunction(object : FunctionRegistry.ParamFunction<String>("FUNCTION_HAS_PARAM_NO_RESULT") {
                override fun invoke(content: String) {
                    // Invalid input only shows a toast; nothing is saved or posted.
                    if (!DeviceUtils.isValidTemperature(content)) {
                        showToast(getString(R.string.toast_input_right_temp))
                    } else {
                        mTvWarningTemp.setContent("${content.toFloat()}℃")
                        // Same key and default-free read as initView, so reopening the screen
                        // shows this value.
                        SPUtils.put("SP_WARNING_TEMPERATURE", content.toFloat())
                        RxBus.getInstance().post(FloatHolder(content.toFloat()))
                    }
                }
            })
        })

        tempDialog.show(supportFragmentManager, "tempDialog")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_check_setting)
        initView()
    }

    override fun onClick(v: View?) {
        // Clicks from any other view match no branch and do nothing.
        when (v) {
            mTvAbnormal -> AbnormalPersonActivity.start(this)
            mTvWarningTemp -> showTempDialog()
        }
    }
}
