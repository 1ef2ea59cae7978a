/*
 * A dialog key listener that consumes every back key event, so back never closes a dialog that
 * uses it.
 */
package com.dallarex.bracelet.view.dialog

import android.content.DialogInterface
import android.view.KeyEvent

class AlertBackKeyListener : DialogInterface.OnKeyListener {

    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?) : Boolean {
        // 返回true会屏蔽返回键事件
        return keyCode == KeyEvent.KEYCODE_BACK
    }
}
