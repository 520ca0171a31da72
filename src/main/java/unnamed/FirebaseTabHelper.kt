package unnamed

import android.content.Context
import android.graphics.ColorSpace
import android.graphics.ImageDecoder
import android.graphics.Insets
import android.location.GnssStatus
import android.os.LocaleList
import android.view.WindowManager
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.google.firebase.FirebaseCommonRegistrar
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.platforminfo.LibraryVersionComponent
import java.nio.file.FileVisitOption
import java.nio.file.FileVisitResult

/**
 * type only affects extract: 14, 15 and 16 pick their own function, and any other value uses
 * FirebaseCommonRegistrar.a.
 */
class FirebaseTabHelper(val type: Int) : LibraryVersionComponent.VersionExtractor<Context>, OnFailureListener, TabLayoutMediator.TabConfigurationStrategy {
    companion object {

        /**
         * These helpers take the platform android.graphics.Insets, which is a different type from
         * androidx.core.graphics.Insets.
         */
        @JvmStatic fun insetLeft(insets: Insets): Int {
            return insets.left
        }

        @JvmStatic fun displayP3ColorSpace(): ColorSpace.Named {
            return ColorSpace.Named.DISPLAY_P3
        }

        @JvmStatic fun asImageDecoderSource(`object`: Any?): ImageDecoder.Source {
            return `object` as ImageDecoder.Source
        }

        @JvmStatic fun asGnssStatus(`object`: Any?): GnssStatus {
            return `object` as GnssStatus
        }

        @JvmStatic fun asLocaleList(`object`: Any?): LocaleList {
            return `object` as LocaleList
        }

        @JvmStatic fun followLinksOption(): FileVisitOption {
            return FileVisitOption.FOLLOW_LINKS
        }

        @JvmStatic fun asFileVisitResult(`object`: Any?): FileVisitResult {
            return `object` as FileVisitResult
        }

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
    override fun extract(context: Context): String { return when (type) {
    14 -> {
            FirebaseCommonRegistrar.c(context)
        }
    16 -> {
            FirebaseCommonRegistrar.d(context)
        }
    15 -> {
            FirebaseCommonRegistrar.b(context)
        }
    else -> {
            FirebaseCommonRegistrar.a(context)
        }
    }
    }
    override fun onConfigureTab(tab: TabLayout.Tab, position: Int): Unit {
        // Every tab gets the same "VIP" label, whatever its position.
        tab.text = "VIP"
    }
    override fun onFailure(exception: Exception): Unit {
        // Every failure is passed to FirebaseCrashlytics.a and is not rethrown.
        FirebaseCrashlytics.a(exception)
    }
}
