/*
 * Pushes a view above the bottom system bar by setting its bottom margin to the bar height plus a
 * fixed offset. It then hands on a copy of the insets whose system-bar bottom is zero, so the same
 * height is not applied again when those insets are passed on.
 */
package unnamed

import android.view.View
import android.view.ViewGroup
import androidx.core.graphics.Insets
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat

/**
 * 将视图的底部 Margin 设为偏移量加上系统栏底部高度
 */
class BottomInsetsListener(val bottomOffset: Int) : OnApplyWindowInsetsListener { override fun onApplyWindowInsets(view: View, windowInsets: WindowInsetsCompat): WindowInsetsCompat {
        val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())

        // The cast throws ClassCastException if the parent gives this view layout params without
        // margins.
        val layoutParams = view.layoutParams as ViewGroup.MarginLayoutParams

        // Example: an offset of 16 and a 48 px bar give a bottom margin of 64.
        layoutParams.bottomMargin = bottomOffset + insets.bottom

        view.layoutParams = layoutParams

        return WindowInsetsCompat.Builder(windowInsets)
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(insets.left, insets.top, insets.right, 0))
            .build()
    }
}
