/*
 * Binds NamedValue rows, each showing a name (or a numbered fallback) and a checkbox whose
 * visibility is fixed per adapter. The checkbox is registered as a clickable child so the host's
 * child-click listener handles toggling.
 */
package com.dallarex.bracelet.adapter

import android.text.TextUtils
import android.widget.CheckBox
import app.model.NamedValue
import com.dallarex.bracelet.R
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

class WhiteListAdapter(
    layoutId: Int,
    private val showCheckBox: Boolean
) : BaseQuickAdapter<NamedValue, BaseViewHolder>(layoutId) {

    val numberLabel: String by lazy {
        context.getString(R.string.number_formatter)
    }

    override fun convert(helper: BaseViewHolder, item: NamedValue) {
        val name = if (TextUtils.isEmpty(item.name)) {
            // Unnamed entries show the label, a full-width colon and the zero-padded value. For
            // example, value 42 becomes "00042".
            val valueString = String.format("%05d", item.value)
            "$numberLabel：$valueString"
        } else item.name
        helper.setText(R.id.text, name)
        helper.setVisible(R.id.mChkSelectState, showCheckBox)
        (helper.getView(R.id.mChkSelectState) as CheckBox).isChecked = item.isChecked
    }

    init {
        // Registering the id routes checkbox taps to the adapter's child-click listener instead of
        // the row click.
        addChildClickViewIds(R.id.mChkSelectState)
    }
}
