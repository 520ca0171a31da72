/*
 * Runs a LayoutListenerCleaner once the observed lifecycle reaches ON_DESTROY; every kind takes
 * the same path, and all other events are ignored.
 */
package unnamed

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Lifecycle observer whose reaction, selected by [kind], works on [target]. */
class LifecycleEventAdapter(
    @JvmField val target: Any?,
    @JvmField val kind: Int
) : LifecycleEventObserver {

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (kind) {
            2 -> {
                // The cast happens on every event, so a target of another type throws even before
                // ON_DESTROY.
                val cleaner = target as LayoutListenerCleaner
                if (event == Lifecycle.Event.ON_DESTROY) {
                    cleaner.invoke()
                }
            }
            else -> {
                val cleaner = target as LayoutListenerCleaner
                if (event == Lifecycle.Event.ON_DESTROY) {
                    cleaner.invoke()
                }
            }
        }
    }
}
