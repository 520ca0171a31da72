package com.lanviren.swkrylzj.util

import android.app.Activity
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.lanviren.swkrylzj.R

/** Shows the node check failure as a banner over the top of the current activity. */
object NodeCheckUiNotifier {
    private const val BANNER_DURATION_MS = 5_000L

    /** Returns false when the activity cannot show it (finishing, destroyed or without content). */
    fun showNodeCheckFailed(activity: Activity): Boolean {
        if (activity.isFinishing || activity.isDestroyed) return false
        val content = activity.findViewById<ViewGroup>(android.R.id.content) as? FrameLayout ?: return false
        val padding = Utils.dpToPx(activity, 12)
        val banner = TextView(activity).apply {
            text = activity.getString(R.string.node_check_failed)
            setTextColor(ContextCompat.getColor(activity, R.color.white))
            setBackgroundColor(ContextCompat.getColor(activity, R.color.error_red))
            gravity = Gravity.CENTER
            setPadding(padding, padding, padding, padding)
            setOnClickListener { content.removeView(this) }
        }
        content.addView(banner, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP))
        banner.postDelayed({ content.removeView(banner) }, BANNER_DURATION_MS)
        return true
    }
}
