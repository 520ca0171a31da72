package unnamed

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.savedstate.internal.SavedStateRegistryImpl
import kotlinx.coroutines.flow.MutableStateFlow

/** Lifecycle observer whose reaction, selected by [kind], works on [target]. */
class LifecycleEventAdapter(
    @JvmField val target: Any?,
    @JvmField val kind: Int
) : LifecycleEventObserver {

    /**
     * The kind is fixed at construction. Every branch casts target to the type that kind expects.
     */
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (kind) {
            0 -> Lifecycle.a(target as MutableStateFlow<*>, source, event)
            1 -> SavedStateRegistryImpl.a(target as SavedStateRegistryImpl, source, event)
            2 -> {
                val b = target as LayoutListenerCleaner
                // Cleanup runs once, on ON_DESTROY. Every other event is ignored. Kind 2 and any
                // unknown kind behave the same way.
                if (event == Lifecycle.Event.ON_DESTROY) {
                    b.invoke()
                }
            }
            else -> {
                val b2 = target as LayoutListenerCleaner
                if (event == Lifecycle.Event.ON_DESTROY) {
                    b2.invoke()
                }
            }
        }
    }
}
