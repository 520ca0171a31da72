/*
 * Keeps at most one blocking progress dialog for the whole app: show always dismisses the previous
 * one before building a new one.
 */
package com.lanviren.swkrylzj.common

import android.app.Activity
import android.app.AlertDialog
import android.os.Handler
import android.os.Looper
import android.widget.ProgressBar
import com.lanviren.swkrylzj.util.LogUtils

object LoadingDialogManager {
    private var dialog: AlertDialog? = null
    /**
     * Main-looper handler, used only to remove any pending dismissTask.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var dismissTask: Runnable? = null

    fun show(activity: Activity) {
        dismiss()
        // Not cancelable, so only dismiss closes it.
        dialog = AlertDialog.Builder(activity).setView(ProgressBar(activity)).setCancelable(false).show()
    }

    fun dismiss() {
        try {
            dialog?.let { d ->
                if (d.isShowing) {
                    val window = d.window
                    // Dismissing a dialog whose window is no longer attached, for example after
                    // its activity was destroyed, would throw, so such a dialog is only dropped.
                    if (window != null && window.decorView != null && window.decorView.isAttachedToWindow) {
                        d.dismiss()
                    }
                }
            }
        } catch (e: Exception) {
            LogUtils.e("LoadingDialogManager: Error dismissing dialog - ${e.message}")
        } finally {
            // Runs even when dismiss throws, so the manager never keeps a reference to an old
            // activity's dialog.
            dialog = null
            dismissTask?.let { handler.removeCallbacks(it) }
            dismissTask = null
        }
    }
}
