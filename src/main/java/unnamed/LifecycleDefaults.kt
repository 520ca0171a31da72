/*
 * Static no-op versions of the six DefaultLifecycleObserver callbacks, each taking the observer
 * explicitly as its first argument and ignoring both arguments.
 */
package unnamed

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Default no-op bodies of the DefaultLifecycleObserver callbacks.
 */
abstract class LifecycleDefaults {

    companion object {
        @JvmStatic
        fun onCreate(observer: DefaultLifecycleObserver, owner: LifecycleOwner) {}

        @JvmStatic
        fun onStart(observer: DefaultLifecycleObserver, owner: LifecycleOwner) {}

        @JvmStatic
        fun onResume(observer: DefaultLifecycleObserver, owner: LifecycleOwner) {}

        @JvmStatic
        fun onPause(observer: DefaultLifecycleObserver, owner: LifecycleOwner) {}

        @JvmStatic
        fun onStop(observer: DefaultLifecycleObserver, owner: LifecycleOwner) {}

        @JvmStatic
        fun onDestroy(observer: DefaultLifecycleObserver, owner: LifecycleOwner) {}
    }
}
