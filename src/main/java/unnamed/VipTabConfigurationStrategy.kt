/*
 * Implements a tab configuration strategy for a TabLayoutMediator and adds a companion of static
 * helpers. The helpers read the edges of platform Insets, return fixed platform constants, cast
 * untyped values to platform types, and set a window's display cutout mode. Each helper can be
 * called only from the API level of its platform type: Insets 29, ImageDecoder and the cutout
 * field 28, ColorSpace and java.nio.file 26, GnssStatus and LocaleList 24.
 */
package unnamed

import android.graphics.ColorSpace
import android.graphics.ImageDecoder
import android.graphics.Insets
import android.location.GnssStatus
import android.os.LocaleList
import android.view.WindowManager
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import java.nio.file.FileVisitOption
import java.nio.file.FileVisitResult

class VipTabConfigurationStrategy(val type: Int) : TabLayoutMediator.TabConfigurationStrategy {
    companion object {

        /**
         * These helpers take the platform android.graphics.Insets, which is a different type from
         * androidx.core.graphics.Insets.
         */
        @JvmStatic fun insetLeft(insets: Insets): Int {
            return insets.left
        }

        /**
         * Passing this constant to ColorSpace.get gives the Display P3 color space.
         */
        @JvmStatic fun displayP3ColorSpace(): ColorSpace.Named {
            return ColorSpace.Named.DISPLAY_P3
        }

        /**
         * Each as-helper casts without a check at compile time. A value of another type throws
         * ClassCastException, and null fails as well because the return types are non-null.
         */
        @JvmStatic fun asImageDecoderSource(`object`: Any?): ImageDecoder.Source {
            return `object` as ImageDecoder.Source
        }

        @JvmStatic fun asGnssStatus(`object`: Any?): GnssStatus {
            return `object` as GnssStatus
        }

        @JvmStatic fun asLocaleList(`object`: Any?): LocaleList {
            return `object` as LocaleList
        }

        /**
         * When passed to Files.walk, this option makes the walk follow symbolic links.
         */
        @JvmStatic fun followLinksOption(): FileVisitOption {
            return FileVisitOption.FOLLOW_LINKS
        }

        @JvmStatic fun asFileVisitResult(`object`: Any?): FileVisitResult {
            return `object` as FileVisitResult
        }

        /**
         * layoutInDisplayCutoutMode exists from API 28 and takes one of the
         * LAYOUT_IN_DISPLAY_CUTOUT_MODE constants.
         */
        @JvmStatic fun applyDisplayCutoutMode(attributes: WindowManager.LayoutParams, mode: Int): Unit {
            // The mode applies only once these attributes are set on the window.
            attributes.layoutInDisplayCutoutMode = mode
        }

        @JvmStatic fun insetTop(insets: Insets): Int {
            return insets.top
        }

        @JvmStatic fun insetRight(insets: Insets): Int {
            return insets.right
        }

        @JvmStatic fun insetBottom(insets: Insets): Int {
            return insets.bottom
        }
    }
    override fun onConfigureTab(tab: TabLayout.Tab, position: Int): Unit {
        // Every tab gets the same "VIP" label, whatever its position.
        tab.text = "VIP"
    }
}
