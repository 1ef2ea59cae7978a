/*
 * A single shared key listener that consumes back key events, so dialogs using it ignore back.
 */
package com.dallarex.bracelet.view.dialog

import android.content.DialogInterface
import android.view.KeyEvent

object StatementBackKeyConsumer : DialogInterface.OnKeyListener {

    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
        // 返回true会屏蔽返回键事件
        return keyCode == KeyEvent.KEYCODE_BACK
    }
}
