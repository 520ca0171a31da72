package com.lanviren.swkrylzj

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowToast
import stubserver.ApiServer
import java.net.URI
import java.io.File
import java.time.Duration
import java.util.Properties

/**
 * Starts the app as a user would here: the API server stand-in, then the application and the
 * manifest's launcher activity with the network reported up. Prints the texts on screen and writes
 * a screenshot (-Dappstart.screenshot=path, default app-start.png in the build directory).
 * Run: mvn -B -o test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {
    @Test
    fun start() {
        val server = ApiServer.start(URI(BuildConfig.API_BASE_URL).port)
        try {
            val app = RuntimeEnvironment.getApplication()
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val activityClass = Class.forName(launch.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
            // The first frame lays out the tabs; then the system reports the network up.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
            shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
            // Runs the app until what it shows has settled (3 s without change, at most 15 s).
            val roots = { listOf(activity.window.decorView) + dialogs((activity as FragmentActivity).supportFragmentManager) }
            var shown = emptyList<String>()
            var unchanged = 0
            var steps = 0
            while (unchanged < 30 && steps++ < 150) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                Thread.sleep(50)
                val now = roots().flatMap { texts(it) }
                if (now == shown) unchanged++ else { shown = now; unchanged = 0 }
            }
            println("=== ${activity.javaClass.simpleName}: texts on screen ===")
            shown.forEach { println(it) }
            ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }

            val decor = activity.window.decorView
            val shot = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(shot)
            canvas.drawColor(Color.WHITE)
            decor.draw(canvas)
            if (roots().size > 1) canvas.drawColor(0x66000000)
            for (dialog in roots().drop(1)) {
                canvas.save()
                canvas.translate((decor.width - dialog.width) / 2f, (decor.height - dialog.height) / 2f)
                dialog.draw(canvas)
                canvas.restore()
            }
            // The build directory, as the resource step recorded it for Robolectric.
            val config = Properties().apply { AppStart::class.java.getResourceAsStream("/com/android/tools/test_config.properties")!!.use { load(it) } }
            val buildDir = File(config.getProperty("android_resource_apk")).parentFile
            val file = File(System.getProperty("appstart.screenshot") ?: "$buildDir/app-start.png").absoluteFile
            file.parentFile.mkdirs()
            file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("=== screenshot: $file (${shot.width}x${shot.height}) ===")
        } finally {
            server.stop()
        }
    }

    /** Decor views of the dialogs showing, in fragment order. */
    private fun dialogs(fm: FragmentManager): List<View> = fm.fragments.flatMap { f ->
        val own = (f as? DialogFragment)?.dialog?.takeIf { it.isShowing }?.window?.decorView
        listOfNotNull(own) + dialogs(f.childFragmentManager)
    }

    /** Texts of the TextViews that are shown and at least partly on screen, in layout order. */
    private fun texts(view: View): List<String> {
        if (!view.isShown || !view.getGlobalVisibleRect(Rect())) return emptyList()
        if (view is TextView) return listOfNotNull(view.text?.toString()?.trim()?.takeIf { it.isNotEmpty() })
        if (view !is ViewGroup) return emptyList()
        return (0 until view.childCount).flatMap { texts(view.getChildAt(it) ?: return@flatMap emptyList()) }
    }
}
