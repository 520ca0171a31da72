package unnamed

import android.animation.Animator
import android.animation.ObjectAnimator
import android.graphics.Canvas
import android.os.Bundle
import android.text.StaticLayout
import android.view.MenuItem
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.core.view.accessibility.AccessibilityViewCommand
import androidx.core.view.inputmethod.InputConnectionCompat
import androidx.core.view.inputmethod.InputContentInfoCompat
import androidx.fragment.app.FragmentKt
import androidx.fragment.app.FragmentResultListener
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import com.google.android.datatransport.Transformer
import com.google.android.datatransport.runtime.TransportContext
import com.google.android.datatransport.runtime.firebase.transport.ClientMetrics
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoScheduler
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkInitializer
import com.google.android.datatransport.runtime.scheduling.persistence.ClientHealthMetricsStore
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore
import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task
import com.google.android.material.animation.AnimatableView
import com.google.android.material.bottomsheet.BottomSheetDragHandleView
import com.google.android.material.button.MaterialButton
import com.google.android.material.canvas.CanvasCompat
import com.google.android.material.carousel.MaskableFrameLayout
import com.google.android.material.internal.StaticLayoutBuilderConfigurer
import com.google.android.material.navigation.NavigationBarView
import com.google.android.material.navigation.NavigationView
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.crashlytics.internal.CrashlyticsNativeComponentDeferredProxy
import com.google.firebase.crashlytics.internal.CrashlyticsRemoteConfigListener
import com.google.firebase.crashlytics.internal.RemoteConfigDeferredProxy
import com.google.firebase.crashlytics.internal.common.SessionReportingCoordinator
import com.google.firebase.crashlytics.internal.common.Utils
import com.google.firebase.crashlytics.internal.concurrency.CrashlyticsWorker
import com.google.firebase.inject.Deferred
import com.google.firebase.inject.Provider
import com.google.firebase.sessions.EventGDTLogger
import com.google.firebase.sessions.SessionEvent
import com.google.gson.internal.ConstructorConstructor
import com.google.gson.internal.ObjectConstructor
import com.app.client.R
import com.lanviren.swkrylzj.model.NavigationWebsite
import com.lanviren.swkrylzj.ui.MainActivity
import com.lanviren.swkrylzj.ui.login.LoginActivity
import com.app.client.ui.navigation.NavigationFragment
import java.lang.reflect.Constructor
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.tasks.TasksKt

/** Shared callback object; [kind] selects which behaviour applies to [target]. */
class CallbackAdapter(
    @JvmField val target: Any?,
    @JvmField val kind: Int
) : AccessibilityViewCommand, ObjectConstructor<Any?>, Deferred.DeferredHandler<Any?>, Continuation<Any?, Any?>,
    Transformer<Any?, Any?>, FragmentResultListener, InputConnectionCompat.OnCommitContentListener,
    ActivityResultCallback<Any?>, TabLayoutMediator.TabConfigurationStrategy,
    NavigationBarView.OnItemSelectedListener, CanvasCompat.CanvasOperation,
    MaterialShapeDrawable.OnCornerSizeChangeListener, AnimatableView.Listener, OnCompleteListener<Any?>,
    StaticLayoutBuilderConfigurer, SynchronizationGuard.CriticalSection<Any?> {

    /**
     * This ignores kind, so target must be an EventGDTLogger whenever this callback is used as a
     * Transformer.
     */
    override fun apply(input: Any?): Any? {
        return EventGDTLogger.a(target as EventGDTLogger, input as SessionEvent)
    }

    override fun configure(builder: StaticLayout.Builder) {
        TextInputLayout.b(target as TextInputLayout, builder)
    }

    /**
     * Kind 1 builds through a Constructor. Every other kind treats target as a Class.
     */
    override fun construct(): Any? {
        return when (kind) {
            1 -> ConstructorConstructor.s(target as Constructor<*>)
            else -> ConstructorConstructor.e(target as Class<*>)
        }
    }

    /**
     * This runs as a SynchronizationGuard critical section. Each kind casts target, or a field of
     * it, down to SQLiteEventStore.
     */
    override fun execute(): Any? {
        when (kind) {
            21 -> {
                val store = (target as Uploader).i as SQLiteEventStore
                store.s(com.google.android.datatransport.runtime.scheduling.persistence.f(store, 0))
                return null
            }
            22 -> {
                val store = (target as ClientHealthMetricsStore) as SQLiteEventStore
                val builder = ClientMetrics.Builder()
                val map = HashMap<Any?, Any?>()
                val database = store.q()
                // The metrics are committed only if setTransactionSuccessful is reached. A failure
                // while reading the rows rolls the transaction back.
                database.beginTransaction()
                val metrics = try {
                    val result = SQLiteEventStore.y(
                        database.rawQuery(
                            "SELECT log_source, reason, events_dropped_count FROM log_event_dropped",
                            arrayOf<String>()
                        ),
                        com.google.android.datatransport.runtime.scheduling.persistence.b(store, map, builder, 0)
                    ) as ClientMetrics
                    database.setTransactionSuccessful()
                    result
                } finally {
                    // endTransaction always runs, so a failed read never leaves the transaction
                    // open on this thread.
                    database.endTransaction()
                }
                return metrics
            }
            23 -> return ((target as EventStore) as SQLiteEventStore).p()
            else -> {
                val initializer = target as WorkInitializer
                // The query returns only transport contexts that still have at least one event.
                // DISTINCT makes each one appear once.
                val database = (initializer.b as SQLiteEventStore).q()
                database.beginTransaction()
                val list = try {
                    val result = SQLiteEventStore.y(
                        database.rawQuery(
                            "SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id",
                            arrayOf<String>()
                        ),
                        com.google.android.datatransport.runtime.scheduling.persistence.c(0)
                    ) as List<*>
                    database.setTransactionSuccessful()
                    result
                } finally {
                    database.endTransaction()
                }
                // Jobs are scheduled after the transaction has ended, so the scheduler is never
                // called while the database transaction is held.
                for (context in list) {
                    (initializer.c as JobInfoScheduler).a(context as TransportContext, 1, false)
                }
                return null
            }
        }
    }

    override fun handle(provider: Provider<Any?>) {
        when (kind) {
            3 -> CrashlyticsNativeComponentDeferredProxy.b(target as CrashlyticsNativeComponentDeferredProxy, provider)
            else -> RemoteConfigDeferredProxy.a(target as CrashlyticsRemoteConfigListener, provider)
        }
    }

    override fun onActivityResult(result: Any?) {
        when (kind) {
            9 -> {
                val activity = target as LoginActivity
                val activityResult = result as ActivityResult
                // -1 is Activity.RESULT_OK, so login closes only on success.
                if (activityResult.resultCode == -1) {
                    activity.finish()
                }
            }
            else -> {
                val navigationFragment = target as NavigationFragment
                val activityResult = result as ActivityResult
                // Results that arrive while no request is pending are ignored. The flag is cleared
                // first so a repeated delivery is not handled twice.
                if (navigationFragment.awaitingResult) {
                    navigationFragment.awaitingResult = false
                    if (activityResult.resultCode == -1) {
                        val navigationWebsite: NavigationWebsite? = navigationFragment.pendingWebsite
                        if (navigationWebsite != null) {
                            navigationFragment.openWebsite(navigationWebsite)
                        }
                        // pendingWebsite is cleared on both outcomes so a later result cannot open
                        // a stale site.
                        navigationFragment.pendingWebsite = null
                        navigationFragment.refreshState()
                    } else {
                        navigationFragment.pendingWebsite = null
                        navigationFragment.resetState()
                    }
                }
            }
        }
    }

    /**
     * Starting the same animator when it ends repeats the animation indefinitely.
     */
    override fun onAnimationEnd() {
        (target as Animator).start()
    }

    override fun onCommitContent(inputContentInfoCompat: InputContentInfoCompat, i: Int, bundle: Bundle?): Boolean {
        return InputConnectionCompat.a(target as View, inputContentInfoCompat, i, bundle)
    }

    override fun onComplete(task: Task<Any?>) {
        TasksKt.b(target as CompletableDeferred<*>, task)
    }

    override fun onConfigureTab(tab: TabLayout.Tab, i: Int) {
        // i must be a valid index into the title list, otherwise IndexOutOfBoundsException. A null
        // entry leaves the tab without text.
        tab.setText((target as List<*>)[i] as CharSequence?)
    }

    override fun onCornerSizeChange(f: Float) {
        MaterialButton.b(target as MaterialButton, f)
    }

    override fun onFragmentResult(str: String, bundle: Bundle) {
        FragmentKt.a(target as Function2<*, *, *>, str, bundle)
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        val mainActivity = target as MainActivity
        val itemId = item.itemId
        // These indices must match the pager's page order. An unknown id maps to -1.
        val index = when (itemId) {
            R.id.nav_profile -> 0
            R.id.nav_home -> 1
            R.id.nav_navigation -> 2
            R.id.nav_share -> 3
            else -> -1
        }
        if (index >= 0) {
            // Passing false switches pages without a smooth scroll, so only the indicator
            // animates.
            mainActivity.viewPager.setCurrentItem(index, false)
            val tabWidth = mainActivity.tabWidth
            // Before the tab width is measured the page still changes, but the indicator stays
            // where it is.
            if (tabWidth <= 0) {
                return true
            }
            // Slide the indicator under the selected tab.
            val offset = (tabWidth * index).toFloat()
            val animator = ObjectAnimator.ofFloat(mainActivity.tabIndicator, "translationX", offset)
            animator.duration = 250L
            animator.interpolator = FastOutSlowInInterpolator()
            animator.start()
            return true
        }
        // Returning false leaves the item unselected in the navigation bar.
        return false
    }

    override fun perform(view: View, commandArguments: AccessibilityViewCommand.CommandArguments?): Boolean {
        return BottomSheetDragHandleView.a(target as BottomSheetDragHandleView, view, commandArguments)
    }

    /**
     * Kind 12 clips a MaskableFrameLayout. Every other kind draws for a NavigationView.
     */
    override fun run(canvas: Canvas) {
        when (kind) {
            12 -> MaskableFrameLayout.b(target as MaskableFrameLayout, canvas)
            else -> NavigationView.a(target as NavigationView, canvas)
        }
    }

    /**
     * Kinds 4, 5 and 18 have their own targets. Any other kind expects a CountDownLatch.
     */
    override fun then(task: Task<Any?>): Any? {
        return when (kind) {
            4 -> CrashlyticsWorker.d(target as Runnable, task)
            5 -> CrashlyticsWorker.e(target as SuccessContinuation<*, *>, task)
            18 -> SessionReportingCoordinator.b(target as SessionReportingCoordinator, task)
            else -> Utils.a(target as CountDownLatch, task)
        }
    }
}
