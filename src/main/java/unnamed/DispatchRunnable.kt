package unnamed

import android.app.job.JobParameters
import android.content.Intent
import android.graphics.Typeface
import android.location.Location
import android.net.Uri
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedDispatcher
import androidx.constraintlayout.motion.widget.ViewTransition
import androidx.core.content.res.ResourcesCompat
import androidx.core.location.LocationManagerCompat
import androidx.core.util.Consumer
import androidx.fragment.app.DefaultSpecialEffectsController
import androidx.fragment.app.SpecialEffectsController
import androidx.fragment.app.strictmode.FragmentStrictMode
import androidx.fragment.app.strictmode.Violation
import androidx.lifecycle.DispatchQueue
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.firebase.crashlytics.internal.common.CrashlyticsCore
import com.google.firebase.crashlytics.internal.metadata.UserMetadata
import com.hjq.toast.Toaster
import com.app.client.R
import com.lanviren.swkrylzj.ui.HomeFragment
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.android.HandlerContext

/** Runnable that applies one of several actions, selected by [kind], to [target] and [argument]. */
class DispatchRunnable(
    @JvmField val target: Any?,
    @JvmField val argument: Any?,
    @JvmField val kind: Int
) : Runnable {

    /**
     * Both casts in a branch must match the kind chosen at construction. A mismatch throws
     * ClassCastException on whichever thread runs this.
     */
    override fun run() {
        when (kind) {
            0 -> ComponentActivity.a(target as ComponentActivity, argument as OnBackPressedDispatcher)
            1 -> CrashlyticsCore.i(target as CrashlyticsCore, argument as Map<*, *>)
            2 -> CrashlyticsCore.d(target as CrashlyticsCore, argument as String)
            3 -> DefaultSpecialEffectsController.c(
                target as DefaultSpecialEffectsController,
                argument as SpecialEffectsController.Operation
            )
            4 -> DispatchQueue.a(target as DispatchQueue, argument as Runnable)
            5 -> FragmentStrictMode.b(target as FragmentStrictMode.Policy, argument as Violation)
            6 -> FragmentStrictMode.a(target as String, argument as Violation)
            7 -> HandlerContext.p(target as CancellableContinuation<*>, argument as HandlerContext)
            8 -> {
                val fragment = target as HomeFragment
                val url = argument as String?
                if (fragment.isAdded && fragment.context != null) {
                    try {
                        // No app to handle the VIEW intent, or a bad url, ends in a toast rather
                        // than a crash.
                        fragment.startActivity(Intent("android.intent.action.VIEW", Uri.parse(url)))
                    } catch (e: Exception) {
                        // The context is read again so the toast is shown only while the fragment
                        // still has one.
                        val context = fragment.context
                        if (context != null) {
                            Toaster.show(R.string.toast_open_browser_failed)
                        }
                    }
                }
            }
            // Passing false tells JobScheduler the job is done and must not be rescheduled.
            9 -> (target as JobInfoSchedulerService).jobFinished(argument as JobParameters, false)
            10 -> LocationManagerCompat.a(target as Consumer<*>, argument as Location)
            11 -> ResourcesCompat.FontCallback.a(target as ResourcesCompat.FontCallback, argument as Typeface)
            12 -> UserMetadata.b(target as UserMetadata, argument as List<*>)
            else -> ViewTransition.a(target as ViewTransition, argument as Array<View>)
        }
    }
}
