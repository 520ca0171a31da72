/*
 * Drives the power button icon and status text: startAnimation runs an endless fade pulse,
 * stopAnimation cancels it and restores full opacity, playConnectedAnimation scales the icon up
 * and back and then notifies callback, and setStatus swaps icon, text and color. The last icon
 * given to startAnimation or setStatus is kept, and the stop and the pop act on that icon.
 * isAnimating follows the pulse, and this class only ever clears isConnecting.
 */
package com.lanviren.swkrylzj.util

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.lanviren.swkrylzj.R

/** The power button's looks: a pulse while connecting, a short pop, and the on/off state. */
class ButtonAnimationManager(val context: Context) {

    interface AnimationCallback {
        /** The pop of playConnectedAnimation has finished. */
        fun onAnimationEnd()
    }

    /**
     * Only the end of playConnectedAnimation calls this.
     */
    var callback: AnimationCallback? = null
    var isAnimating = false
    var isConnecting = false

    private var iconView: ImageView? = null
    private var pulse: ObjectAnimator? = null

    fun startAnimation(icon: ImageView) {
        // Cancelling any earlier pulse first means only one animator ever fades the icon.
        stopAnimation()
        iconView = icon
        // Alpha runs 1 to 0.4 in 600 ms and reverses, so a full pulse lasts 1.2 s until cancelled.
        pulse = ObjectAnimator.ofFloat(icon, View.ALPHA, 1f, 0.4f).apply {
            duration = 600
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
            start()
        }
        isAnimating = true
    }

    fun stopAnimation() {
        pulse?.cancel()
        pulse = null
        iconView?.alpha = 1f
        isAnimating = false
    }

    fun playConnectedAnimation() {
        // With no icon yet, it returns at once and callback is never called.
        val icon = iconView ?: return
        // Grows 150 ms and shrinks 150 ms, so callback fires about 300 ms after the call.
        icon.animate().scaleX(1.1f).scaleY(1.1f).setDuration(150).withEndAction {
            icon.animate().scaleX(1f).scaleY(1f).setDuration(150).withEndAction { callback?.onAnimationEnd() }
        }
    }

    fun resetState() {
        stopAnimation()
        isConnecting = false
    }

    fun setStatus(status: TextView, icon: ImageView, connected: Boolean) {
        iconView = icon
        icon.setImageResource(if (connected) R.drawable.action_icon_on else R.drawable.action_icon_off)
        status.text = context.getString(if (connected) R.string.connected else R.string.disconnected)
        status.setTextColor(ContextCompat.getColor(context, if (connected) R.color.signal_green else R.color.white))
    }
}
