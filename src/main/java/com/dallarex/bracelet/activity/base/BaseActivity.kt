/*
 * Base activity that sets a shared context reference, a light status bar on API 23 and above, and
 * a fixed portrait orientation. It also offers a permission check and one reusable Toast. The
 * toast is built lazily on first use and then reused, so each showToast replaces the text of the
 * same toast, and onStop cancels it.
 */
package com.dallarex.bracelet.activity.base

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

open class BaseActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate, so reading it before onCreate throws.
     */
    lateinit var mContext: Context
    private val toastLazy: Lazy<Toast> = lazy {
        Toast.makeText(this, "", Toast.LENGTH_SHORT)
    }
    val toast: Toast
        get() = toastLazy.value

    open fun showToast(msg: String) {
        toast.setText(msg)
        toast.show()
    }

    fun hasPermissions(permissions: Array<String>): Boolean {
        // all returns true for an empty array, so an empty request counts as granted.
        return permissions.all {
            ContextCompat.checkSelfPermission(this@BaseActivity, it) == PackageManager.PERMISSION_GRANTED
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setBackgroundDrawable(null)
        mContext = this@BaseActivity
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decorView = window.decorView
            // Assigning only this flag clears any other systemUiVisibility flags already set on
            // the decor view.
            val option = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            decorView.systemUiVisibility = option
        }
        //不允许横屏
        requestedOrientation = SCREEN_ORIENTATION_PORTRAIT
    }

    override fun onStop() {
        super.onStop()
        // Reading the toast property here creates the toast if it was never shown.
        toast?.cancel()
    }
}
