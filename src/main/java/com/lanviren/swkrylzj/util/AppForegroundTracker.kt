/*
 * Holds two values for code on any thread to read: whether the process lifecycle is started, and a
 * weak reference to the most recently resumed activity. Both stay at their defaults until the
 * object is registered as a process lifecycle observer and as activity lifecycle callbacks.
 */
package com.lanviren.swkrylzj.util

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import java.lang.ref.WeakReference

/** Whether the app is in the foreground (process lifecycle) and which activity is resumed. */
object AppForegroundTracker : DefaultLifecycleObserver, Application.ActivityLifecycleCallbacks {
    /**
     * Volatile, so a write from the main thread is seen by readers on other threads.
     */
    @Volatile
    var isInForeground = false
        private set

    @Volatile
    var currentActivityRef: WeakReference<Activity>? = null
        private set

    override fun onStart(owner: LifecycleOwner) {
        isInForeground = true
    }

    override fun onStop(owner: LifecycleOwner) {
        isInForeground = false
    }

    override fun onActivityResumed(activity: Activity) {
        currentActivityRef = WeakReference(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        // The identity check keeps the pause of some other activity from clearing the reference to
        // the one now resumed.
        if (currentActivityRef?.get() === activity) currentActivityRef = null
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
