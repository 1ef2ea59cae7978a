/*
 * Base fragment providing a lazily created ToastCompat that is shown only while the fragment is
 * visible, a permission helper, a functions registry slot, and one setUserVisible hook. The
 * lifecycle feeds the hook: onResume reports visible unless hidden, onPause reports invisible, and
 * onHiddenChanged reports the new state with fromHiddenChange true. onDetach cancels the toast and
 * clears the registry.
 */
package com.dallarex.bracelet.activity.base

import android.app.Activity
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.bridge.function.FunctionRegistry
import app.toast.ToastCompat

open class BaseFragment : Fragment() {
    /**
     * fragment 和 activity
     */
    var functions: FunctionRegistry? = null

    private val toastLazy: Lazy<ToastCompat> = lazy {
        // Uses the activity at the moment of first access.
        ToastCompat.create(activity, "", Toast.LENGTH_SHORT)
    }
    val toast: ToastCompat
        get() = toastLazy.value

    fun hasPermissions(activity: Activity, permissions: Array<String>): Boolean {
        return permissions.all {
            ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED
        }
    }

    open fun showToast(msg: String) {
        // isVisible is false while hidden or not added, so the message is dropped.
        if (isVisible) {
            toast.setText(msg)
            toast.show()
        }
    }

    override fun onDetach() {
        super.onDetach()
        toast?.cancel()
        // Cleared here, so a reattached fragment needs its registry set again.
        functions = null
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        setUserVisible(!hidden, true)
    }

    override fun onPause() {
        super.onPause()
        setUserVisible(false, false)
    }

    override fun onResume() {
        super.onResume()
        // A fragment that resumes while hidden reports false.
        setUserVisible(!isHidden, false)
    }

    open fun setUserVisible(visible: Boolean, fromHiddenChange: Boolean) {
        // ignore ...
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
