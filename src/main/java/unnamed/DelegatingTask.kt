package unnamed

import android.app.Activity
import android.view.View
import android.widget.TextView

import androidx.activity.ComponentDialog
import androidx.activity.FullyDrawnReporter
import androidx.constraintlayout.helper.widget.Carousel
import androidx.core.app.ActivityCompat
import androidx.core.view.ViewKt
import androidx.dynamicanimation.animation.AnimationHandler
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ProcessLifecycleOwner

import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkInitializer
import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.button.MaterialButton
import com.google.android.material.carousel.CarouselLayoutManager
import com.google.android.material.motion.MaterialBackOrchestrator
import com.google.android.material.search.SearchBar
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.timepicker.MaterialTimePicker
import com.google.firebase.crashlytics.internal.metadata.UserMetadata
import com.google.firebase.installations.FirebaseInstallations
import com.lanviren.swkrylzj.R
import com.lanviren.swkrylzj.service.YunbaoVpnService

/**
 * The target must be the type the kind casts to, or run() throws ClassCastException.
 */
class DelegatingTask(
    val target: Any?,
    val kind: Int
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> ActivityCompat.a(target as Activity)
            1 -> AnimationHandler.a(target as AnimationHandler)
            2 -> Carousel.a(target as Carousel)
            3 -> CarouselLayoutManager.a(target as CarouselLayoutManager)
            4 -> ComponentDialog.a(target as ComponentDialog)
            5 -> FirebaseInstallations.d(target as FirebaseInstallations)
            6 -> Fragment.a(target as Fragment)
            7 -> FragmentManager.c(target as FragmentManager)
            8 -> FullyDrawnReporter.a(target as FullyDrawnReporter)
            // GONE hides the view and also frees its layout space.
            9 -> (target as TextView).setVisibility(View.GONE)
            10 -> MaterialButton.a(target as MaterialButton)
            11 -> MaterialTimePicker.b(target as MaterialTimePicker)
            12 -> {
                val bottomNavigationView = target as BottomNavigationView
                val selectedId = bottomNavigationView.getSelectedItemId()
                // Re-selection is skipped when home is already the selected item.
                if (selectedId != R.id.nav_home) {
                    bottomNavigationView.setSelectedItemId(R.id.nav_home)
                }
            }
            13 -> (target as MaterialBackOrchestrator).startListeningForBackCallbacksWithPriorityOverlay()
            14 -> ProcessLifecycleOwner.a(target as ProcessLifecycleOwner)
            15 -> SearchBar.a(target as SearchBar)
            16 -> TextInputLayout.a(target as TextInputLayout)
            17 -> UserMetadata.a(target as UserMetadata)
            18 -> ViewKt.a(target as Function0<*>)
            19 -> {
                val workInitializer = target as WorkInitializer
                val guard: SynchronizationGuard = workInitializer.d
                (guard as SQLiteEventStore).w(GuardedSectionTask(workInitializer, 25))
            }
            else -> {
                // Wait for the tun2socks process to exit and restart it while the service is still running
                val vpnService = target as YunbaoVpnService
                // waitFor() blocks the thread running this task until tun2socks exits, so the
                // thread stays occupied for the whole process lifetime.
                vpnService.process.waitFor()
                // isRunning must be cleared before the process is killed, or the exit triggers
                // another restart.
                if (vpnService.isRunning) {
                    vpnService.runTun2socks()
                }
            }
        }
    }
}
