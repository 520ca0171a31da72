/*
 * Runs one deferred action on target and argument chosen by kind; only kind 8 acts, and every
 * other kind does nothing.
 */
package unnamed

import android.content.Intent
import android.net.Uri
import com.hjq.toast.Toaster
import com.lanviren.swkrylzj.R
import com.lanviren.swkrylzj.ui.HomeFragment

/** Runnable that applies one of several actions, selected by [kind], to [target] and [argument]. */
class DispatchRunnable(
    @JvmField val target: Any?,
    @JvmField val argument: Any?,
    @JvmField val kind: Int
) : Runnable {

    override fun run() {
        when (kind) {
            8 -> {
                val fragment = target as HomeFragment
                val url = argument as String?
                if (fragment.isAdded && fragment.context != null) {
                    try {
                        fragment.startActivity(Intent("android.intent.action.VIEW", Uri.parse(url)))
                    } catch (e: Exception) {
                        val context = fragment.context
                        if (context != null) {
                            Toaster.show(R.string.toast_open_browser_failed)
                        }
                    }
                }
            }
        }
    }
}
