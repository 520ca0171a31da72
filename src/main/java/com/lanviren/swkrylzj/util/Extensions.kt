/*
 * Small Context and View helpers: short and long toasts, an internet check on the active network,
 * and a one-shot layout hook whose three listeners share one cleanup. In onLayoutChanged the
 * listener slots are filled only after the cleaner is built, so the cleaner and each listener
 * reach one another through those shared references.
 */
package com.lanviren.swkrylzj.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.widget.Toast
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlin.jvm.internal.Ref
import unnamed.LayoutChangeCallback
import unnamed.LayoutListenerCleaner
import unnamed.LifecycleEventAdapter

fun Context.showToast(message: String) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}

fun Context.showLongToast(message: String) {
    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
}

fun Context.isNetworkAvailable(): Boolean {
    val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // No capabilities, as when there is no active network, counts as offline.
    val capabilities = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
    // Only the declared INTERNET capability is checked, not whether the network was validated.
    return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
}

/**
 * Runs callback with this view at its next layout pass, once. The listeners are removed after
 * that call, or earlier when the view is detached or the owner is destroyed.
 */
fun View.onLayoutChanged(owner: LifecycleOwner, callback: (View) -> Any?) {
    val layoutListener = Ref.ObjectRef<View.OnLayoutChangeListener?>()
    val attachListener = Ref.ObjectRef<View.OnAttachStateChangeListener?>()
    val lifecycleObserver = Ref.ObjectRef<LifecycleEventObserver?>()
    // Built while the refs are still empty; it reads them only when invoked, by which time all
    // three are set.
    val cleaner = LayoutListenerCleaner(this, layoutListener, attachListener, lifecycleObserver, owner, 0)
    layoutListener.element = LayoutChangeCallback(cleaner, { view -> callback(view) }, 0)
    attachListener.element = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {}
        override fun onViewDetachedFromWindow(v: View) {
            // A detach runs the same cleanup as the other two paths.
            cleaner()
        }
    }
    lifecycleObserver.element = LifecycleEventAdapter(cleaner, 2)
    addOnLayoutChangeListener(layoutListener.element)
    addOnAttachStateChangeListener(attachListener.element)
    // The lifecycle observer is added last, after both view listeners are attached.
    owner.lifecycle.addObserver(lifecycleObserver.element!!)
}
