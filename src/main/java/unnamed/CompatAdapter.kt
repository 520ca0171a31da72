/*
 * Implements six unrelated callback interfaces in one class. The constructor's type is read only
 * by getInterpolation; the other overrides ignore it. The companion holds one-line static helpers
 * that cast to platform types, return class objects, read the font weight adjustment or stream a
 * char sequence.
 */
package unnamed

import android.adservices.topics.TopicsManager
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.text.Editable
import android.text.PrecomputedText
import android.view.View
import androidx.constraintlayout.core.state.Interpolator
import androidx.constraintlayout.core.state.Transition
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import com.google.android.datatransport.TransportScheduleCallback
import com.google.android.material.textfield.TextInputLayout
import com.google.common.base.Function
import com.google.common.base.Predicate
import java.util.stream.IntStream

class CompatAdapter(val type: Int) : TextInputLayout.LengthCounter, Interpolator, TransportScheduleCallback, Function<Map<String, Any>, Iterator<String>>, Predicate<Class<Any>>, OnApplyWindowInsetsListener {
    companion object {

        @JvmStatic fun getFontWeightAdjustment(configuration: Configuration): Int {
            return configuration.fontWeightAdjustment
        }

        /**
         * An argument of another type throws ClassCastException, and a null argument throws
         * NullPointerException. The same holds for the other two cast helpers.
         */
        @JvmStatic fun asTopicsManager(`object`: Any?): TopicsManager {
            return `object` as TopicsManager
        }

        @JvmStatic fun asShortcutInfo(shortcut: Any?): ShortcutInfo {
            return shortcut as ShortcutInfo
        }

        @JvmStatic fun asShortcutManager(`object`: Any?): ShortcutManager {
            return `object` as ShortcutManager
        }

        @JvmStatic fun rgbaF16Config(): Bitmap.Config {
            return Bitmap.Config.RGBA_F16
        }

        @JvmStatic fun shortcutManagerClass(): Class<ShortcutManager> {
            return ShortcutManager::class.java
        }

        /**
         * Surrogate pairs become single values here. A two-unit emoji gives one element here but
         * two from charStream.
         */
        @JvmStatic fun codePointStream(charSequence: CharSequence): IntStream {
            return charSequence.codePoints()
        }

        /**
         * Returns false for null, because an is-check fails on null.
         */
        @JvmStatic fun isPrecomputedText(charSequence: Any?): Boolean {
            return charSequence is PrecomputedText
        }

        @JvmStatic fun topicsManagerClass(): Class<TopicsManager> {
            return TopicsManager::class.java
        }

        @JvmStatic fun charStream(charSequence: CharSequence): IntStream {
            return charSequence.chars()
        }
    }
    /**
     * The scheduling result, including any error, is not acted on.
     */
    override fun onSchedule(error: Exception?): Unit { }


    override fun countLength(editable: Editable?): Int {
        return TextInputLayout.c(editable)
    }

    /**
     * Each of 12 to 17 maps to its own Transition function. Any other type, for example 0, falls
     * through to Transition.b.
     */
    override fun getInterpolation(fraction: Float): Float { return when (type) {
    14 -> {
            Transition.f(fraction)
        }
    16 -> {
            Transition.c(fraction)
        }
    15 -> {
            Transition.e(fraction)
        }
    12 -> {
            Transition.a(fraction)
        }
    13 -> {
            Transition.h(fraction)
        }
    17 -> {
            Transition.g(fraction)
        }
    else -> {
            Transition.b(fraction)
        }
    }
    }
    /**
     * The parameter type shadows the class field type. The !! throws NullPointerException when
     * called with null.
     */
    override fun apply(type: Class<Any>?): Boolean {
        return type!!.isInterface
    }

    override fun onApplyWindowInsets(view: View, windowInsets: WindowInsetsCompat): WindowInsetsCompat {
        val systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
        // Left, top and right padding are overwritten with 0, not kept. The insets are returned
        // unchanged, unlike in BottomInsetsListener, so later listeners still see the bottom bar
        // height.
        view.setPadding(0, 0, 0, systemBars.bottom)
        return windowInsets
    }
    /**
     * Keys come out in the map's own iteration order.
     */
    override fun apply(map: Map<String, Any>): Iterator<String> {
        return map.keys.iterator()
    }
}
