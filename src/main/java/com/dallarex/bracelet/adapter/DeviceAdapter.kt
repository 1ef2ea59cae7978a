/*
 * Binds BraceletDevice rows with a name, temperature, battery level plus battery icon, and record
 * time. The constructor flags decide whether power and time are shown. addDevice guards against
 * duplicates using equals on the backing list.
 */
package com.dallarex.bracelet.adapter

import android.annotation.SuppressLint
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.chad.library.adapter.base.module.LoadMoreModule
import com.dallarex.bracelet.R
import com.dallarex.bracelet.entity.db.BraceletDevice
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import java.text.DecimalFormat
import java.text.SimpleDateFormat

class DeviceAdapter(layoutId: Int,
                    private val showPower: Boolean,
                    private val showRecordTime: Boolean) : BaseQuickAdapter<BraceletDevice, BaseViewHolder>(layoutId), LoadMoreModule {

    val numberLabel: String by lazy {
        context.getString(R.string.number)
    }

    /**
     * One decimal place, so a temperature of 37 shows as "37.0℃".
     */
    private val temperatureFormat = DecimalFormat("0.0")

    /**
     * The pattern has no year, so records from different years with the same month, day and time
     * look identical.
     */
    @SuppressLint("SimpleDateFormat")
    private val timeFormat = SimpleDateFormat("MM-dd HH:mm")

    fun clearData() {
        data.clear()
        notifyDataSetChanged()
    }

    override fun convert(helper: BaseViewHolder, item: BraceletDevice) {
        val name = if (TextUtils.isEmpty(item.minorName)) {
            // Without a minor name, the row shows the label followed by zero-padded IDs. For
            // example, companyID 12, majorID 3 and minorID 456 give "00012-00003-00456".
            val companyId = String.format("%05d", item.companyID)
            val majorId = String.format("%05d", item.majorID)
            val minorId = String.format("%05d", item.minorID)
            "$numberLabel$companyId-$majorId-$minorId"
        } else "${item.companyName}-${item.majorName}-${item.minorName}"
        helper.setText(R.id.deviceNumber, name)
        helper.setText(R.id.temperature, "${temperatureFormat.format(item.temperature)}℃")
        // toInt drops any fraction, so a power of 87.9 shows as "87%".
        helper.setText(R.id.power, "${item.power.toInt()}%")
        helper.setText(R.id.recordTime, timeFormat.format(item.recordTime))
        // Thresholds are checked from the top down: 100 or more shows four bars, 80 to 99 three,
        // 60 to 79 two, and above 40 one. So 40 itself shows zero bars and 41 shows one.
        val drawable = when {
            item.power >= 100 -> ContextCompat.getDrawable(context, R.drawable.ic_power_four)
            item.power >= 80 -> ContextCompat.getDrawable(context, R.drawable.ic_power_three)
            item.power >= 60 -> ContextCompat.getDrawable(context, R.drawable.ic_power_two)
            item.power > 40 -> ContextCompat.getDrawable(context, R.drawable.ic_power_one)
            else -> ContextCompat.getDrawable(context, R.drawable.ic_power_zero)
        }
        setCompoundDrawable(helper.getView(R.id.power), drawable)
        helper.setVisible(R.id.recordTime, showRecordTime)
        helper.setVisible(R.id.power, showPower)
    }

    fun setCompoundDrawable(view: TextView?, drawable: Drawable?) {
        drawable?.let {
            // setCompoundDrawables draws using the drawable's existing bounds, so these bounds
            // must be set first or the icon is drawn at zero size.
            it.setBounds(0, 0, it.minimumWidth, it.minimumHeight)
            view?.setCompoundDrawables(drawable, null, null, null)
        }
    }

    /**
     * Returns true when an equal device is already listed and nothing is added. It returns false
     * after appending a new one.
     */
    fun addDevice(braceletDevice: BraceletDevice): Boolean {
        return if (!data.contains(braceletDevice)) {
            addData(braceletDevice)
            false
        } else true
    }
}
