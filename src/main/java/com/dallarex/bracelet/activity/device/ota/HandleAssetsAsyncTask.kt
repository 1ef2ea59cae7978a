/*
 * Downloads an OTA package in the background for an NrfOtaActivity while a loading dialog is
 * shown, then reports the outcome through the activity's handler. The activity is held only
 * weakly, so every step first checks that it still exists. Cancelling from the dialog stops the
 * task and clears the handler's queued messages.
 */
package com.dallarex.bracelet.activity.device.ota

import android.os.AsyncTask
import app.util.FirmwareDownloader
import app.bridge.function.FunctionRegistry
import com.dallarex.bracelet.R
import com.dallarex.bracelet.activity.device.ota.nodic.NrfOtaActivity
import com.dallarex.bracelet.view.dialog.LoadingDialog
import java.lang.ref.WeakReference

class HandleAssetsAsyncTask(activity: NrfOtaActivity) : AsyncTask<String, Void, Boolean>() {
    private val activityRef = WeakReference(activity)
    private val loadDialog by lazy {
        LoadingDialog.newInstance(activity.getString(R.string.toast_down_fir))
    }

    override fun onPreExecute() {
        activityRef.get()?.run {
            loadDialog.setFunctions(FunctionRegistry().apply {
                // The dialog's cancel action is registered as a CancelCallback bound to this task
                // and activity.
                addVoidFunction(CancelCallback(this@run, "CANCEL_LOADING_DIALOG_CALLBACK", this@HandleAssetsAsyncTask))
            })
            loadDialog.show(supportFragmentManager, "mLoadDialog")
        }
    }

    override fun doInBackground(vararg params: String): Boolean {
        val activity = activityRef.get() ?: return false
        return FirmwareDownloader.downloadOtaPackage(params[0], activity)
    }

    override fun onPostExecute(result: Boolean) {
        handleResult(result)
    }

    /**
     * AsyncTask calls this instead of onPostExecute after a cancel, so the dialog must be closed
     * here too.
     */
    override fun onCancelled() {
        activityRef.get()?.run {
            loadDialog.dismissAllowingStateLoss()
        }
    }

    fun handleResult(success: Boolean) {
        activityRef.get()?.run {
            loadDialog.dismissAllowingStateLoss()

            when (success) {
                true -> {
                    handler.sendEmptyMessage(2)
                    // On success, message 2 is sent at once and message 3 follows 6000 ms later;
                    // on failure, only message 1 is sent.
                    handler.sendEmptyMessageDelayed(3, 6000)
                }
                else -> {
                    handler.sendEmptyMessage(1)
                }
            }
        }
    }

    class CancelCallback(
        private val activity: NrfOtaActivity,
        name: String,
        private val task: HandleAssetsAsyncTask
    ) : FunctionRegistry.VoidFunction(name) {
        override fun invoke() {
            task.cancel(true)
            // Passing null removes every pending message and callback, including a delayed message
            // 3 already queued.
            activity.handler.removeCallbacksAndMessages(null)
        }
    }
}
