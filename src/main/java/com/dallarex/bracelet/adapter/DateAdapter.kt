/*
 * Binds AlarmConfig items to day cells, each showing a weekday name and a day-of-month number. The
 * background marks repeating entries and the text colour marks enabled ones.
 */
package com.dallarex.bracelet.adapter

import app.model.AlarmConfig
import com.dallarex.bracelet.R
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import java.util.Calendar

class DateAdapter(layoutId: Int) : BaseQuickAdapter<AlarmConfig, BaseViewHolder>(layoutId) {

    /**
     * Loaded on first use because it reads through the adapter's context.
     */
    val weekNames: Array<String> by lazy {
        context.resources.getStringArray(R.array.week_name)
    }

    /**
     * Returns the adapter's own backing list, so changes made through it are not announced to the
     * view.
     */
    val dateList: MutableList<AlarmConfig>
        get() = data

    fun setDates(dates: List<AlarmConfig>) = setList(dates)

    fun clearData() {
        data.clear()
        notifyDataSetChanged()
    }

    override fun convert(helper: BaseViewHolder, item: AlarmConfig) {
        // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7, so subtracting 1 indexes 0 to 6. The
        // array therefore needs seven names beginning with Sunday.
        val week = weekNames[item.time[Calendar.DAY_OF_WEEK] - 1]

        if (item.isRepeating)
            helper.setBackgroundResource(R.id.day, R.drawable.shape_rect_circle_primary)
        else
            helper.setBackgroundResource(R.id.day, R.drawable.ic_shape_rect_circle_primary_24dp)

        if (item.isEnabled)
            helper.setTextColorRes(R.id.day, R.color.white)
        else
            helper.setTextColorRes(R.id.day, R.color.gray_dark)

        helper.setText(R.id.week, week)
        helper.setText(R.id.day, item.time[Calendar.DAY_OF_MONTH].toString())
    }
}
