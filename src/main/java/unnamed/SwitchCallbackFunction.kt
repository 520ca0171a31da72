/*
 * Runs one of three small callbacks selected by kind, using first and second as its captured
 * values and ignoring the input. Kind 0 starts a button animation on an image view. Kind 3 centres
 * a HomeFragment text view with a top margin tiered by screen height. The else branch registers
 * HomeFragmentCallback(second, 0) through onLayoutChanged, tied to the fragment's view lifecycle.
 * Every branch returns Unit.
 */
package unnamed

import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.lanviren.swkrylzj.ui.HomeFragment
import com.lanviren.swkrylzj.util.ButtonAnimationManager
import com.lanviren.swkrylzj.util.Utils
import com.lanviren.swkrylzj.util.onLayoutChanged

/**
 * Merged one-argument lambdas; [kind] selects which one runs with [first] and [second].
 */
class SwitchCallbackFunction(
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val kind: Int
) : (Any?) -> Any? {
    /**
     * The input is ignored; kind 4 is the else branch.
     */
    override fun invoke(input: Any?): Any? = when (kind) {
        0 -> {
            (first as ButtonAnimationManager).startAnimation(second as ImageView)
            Unit
        }
        3 -> {
            (first as TextView).let { tv ->
                val fragment = second as HomeFragment
                try {
                    val lp = tv.layoutParams as android.widget.FrameLayout.LayoutParams
                    val density = fragment.resources.displayMetrics.density
                    // Height in dp picks the margin tier: 1920 px at density 2.75 gives about 698
                    // dp, so the 24 dp margin applies.
                    val heightDp = fragment.resources.displayMetrics.heightPixels / density
                    val margin = when {
                        heightDp < 600 -> Utils.dpToPx(fragment.requireContext(), 18)
                        heightDp < 720 -> Utils.dpToPx(fragment.requireContext(), 24)
                        else -> Utils.dpToPx(fragment.requireContext(), 36)
                    }
                    lp.gravity = Gravity.CENTER
                    // The top margin follows the screen height and the bottom margin is cleared.
                    lp.topMargin = margin
                    lp.bottomMargin = 0
                    tv.layoutParams = lp
                } catch (ex: Exception) {
                    // Any failure, such as layout params that are not FrameLayout.LayoutParams, is
                    // logged and swallowed.
                    StringBuilderHelpers.logMessage("HomeFragment powerStatus调整错误: ", ex.message)
                }
            }
            Unit
        }
        else -> {
            (first as View).onLayoutChanged(
                (second as HomeFragment).viewLifecycleOwner,
                HomeFragmentCallback(second, 0)
            )
            Unit
        }
    }
}
