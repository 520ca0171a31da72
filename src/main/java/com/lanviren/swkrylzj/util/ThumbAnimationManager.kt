/*
 * Animates a slider thumb between two X positions and blends ARGB colors channel by channel.
 * animateThumb builds a short ValueAnimator and passes each frame to a ThumbAnimationListener
 * built with the thumb, the track, this manager and both mode labels. blendColors is a plain
 * linear mix that keeps no state.
 */
package com.lanviren.swkrylzj.util

import android.animation.ValueAnimator
import android.graphics.Color
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import android.widget.TextView

import unnamed.ThumbAnimationListener

/**
 * 滑块动画管理器
 */
class ThumbAnimationManager {
    /**
     * 滑块动画
     */
    fun animateThumb(
        thumb: ImageView,
        track: ImageView,
        fromX: Float,
        toX: Float,
        fastModeText: TextView,
        globalModeText: TextView
    ) {
        val animator = ValueAnimator.ofFloat(fromX, toX).apply {
            duration = 250
            // Overshoot lets animated values pass toX briefly before settling back, so per-frame
            // code sees values outside the fromX to toX range.
            interpolator = OvershootInterpolator(0.8f)
            addUpdateListener(ThumbAnimationListener(
                thumb, track, this@ThumbAnimationManager,
                fastModeText, globalModeText
            ))
        }
        animator.start()
    }

    /**
     * 颜色混合
     */
    fun blendColors(fraction: Float, fromColor: Int, toColor: Int): Int {
        // 使用ARGB颜色混合
        val fromA = Color.alpha(fromColor)
        val fromR = Color.red(fromColor)
        val fromG = Color.green(fromColor)
        val fromB = Color.blue(fromColor)
        val toA = Color.alpha(toColor)
        val toR = Color.red(toColor)
        val toG = Color.green(toColor)
        val toB = Color.blue(toColor)
        // Each channel moves linearly and then truncates, so alpha going from 0 to 255 at fraction
        // 0.5 gives 127.5, which becomes 127.
        val interpolatedA = (fromA + (toA - fromA) * fraction).toInt()
        val interpolatedR = (fromR + (toR - fromR) * fraction).toInt()
        val interpolatedG = (fromG + (toG - fromG) * fraction).toInt()
        val interpolatedB = (fromB + (toB - fromB) * fraction).toInt()
        return Color.argb(interpolatedA, interpolatedR, interpolatedG, interpolatedB)
    }
}
