package ui.list.adapter.base.helper.util

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes

/**
 * 用于加载Item的布局
 *
 * @param layoutResId 布局的id
 * @return 返回加载Item的view
 */
fun ViewGroup.getItemView(@LayoutRes layoutResId: Int): View =
        LayoutInflater.from(context).inflate(layoutResId, this, false)
