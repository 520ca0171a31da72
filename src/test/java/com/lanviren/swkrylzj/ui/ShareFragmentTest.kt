/*
 * Tests the share tab against a local ApiServer on port 23518. It checks the share code and QR
 * from the server's share info, the link share that copies text and opens a chooser, the image
 * share through the FileProvider, and a retry after no share info arrived. Each test clears the
 * cached SHARE_INFO so the tab has to ask the server. Native graphics mode gives the QR bitmaps
 * real pixels, which decode() reads with ZXing to compare against shareUrl.
 */
package com.lanviren.swkrylzj.ui

import com.lanviren.swkrylzj.waitFor
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.fragment.app.DialogFragment
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.lanviren.swkrylzj.R
import com.lanviren.swkrylzj.model.ShareInfo
import com.lanviren.swkrylzj.storage.MmkvDataManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import stubserver.ApiServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShareFragmentTest {
    /**
     * Nullable because one test stops it partway through; stop() skips it when none is set.
     */
    private var server: ApiServer? = null
    private lateinit var main: MainActivity

    @Before
    fun start() {
        server = ApiServer.start(23518)
        MmkvDataManager.getLineMmkv()!!.remove("SHARE_INFO")
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After
    fun stop() {
        server?.stop()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()


    /**
     * Selects the share item and waits until the tab has the share URL it gets from the server.
     */
    private fun shareTab(): ShareFragment {
        main.bottomNavigationView.selectedItemId = R.id.nav_share
        idle()
        val fragment = main.supportFragmentManager.fragments.filterIsInstance<ShareFragment>().first()
        waitFor("the share info") { fragment.shareUrl.isNotEmpty() }
        return fragment
    }

    private fun decode(bitmap: Bitmap): String {
        // Scaled 8× without filtering, so each QR module becomes a larger block of solid pixels;
        // for example, a 100 px image becomes 800 px.
        val big = Bitmap.createScaledBitmap(bitmap, bitmap.width * 8, bitmap.height * 8, false)
        val pixels = IntArray(big.width * big.height)
        big.getPixels(pixels, 0, big.width, 0, 0, big.width, big.height)
        // RGBLuminanceSource takes the ARGB pixels and HybridBinarizer turns them black and white
        // for the reader; TRY_HARDER makes it search more thoroughly.
        val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(big.width, big.height, pixels)))
        return QRCodeReader().decode(image, mapOf(DecodeHintType.TRY_HARDER to true)).text
    }

    @Test
    fun showsServerShareCodeAndQrOfShareUrl() {
        val fragment = shareTab()
        // The code is whatever follows code= in the URL (…?code=ABC gives ABC), and it must equal
        // the stored share code.
        val code = fragment.shareUrl.substringAfter("code=")
        // The prefix includes the port the server was started on in start().
        assertTrue(fragment.shareUrl.startsWith("http://127.0.0.1:23518/page/share?code="))
        assertEquals(code, MmkvDataManager.getShareCode())
        assertEquals(main.getString(R.string.share_code, code), fragment.binding.tvShareCode.text.toString())
        assertTrue(fragment.binding.tvShareRule.text.isNotEmpty())
        // The QR is read from the ImageView's drawable, which must therefore be a BitmapDrawable.
        val qr = (fragment.binding.ivQrCode.drawable as BitmapDrawable).bitmap
        assertEquals(fragment.shareUrl, decode(qr))
        // The share info is also cached in the line store under SHARE_INFO, the key start()
        // clears.
        val cached = MmkvDataManager.getLineMmkv()!!.decodeParcelable("SHARE_INFO", ShareInfo.Result::class.java)
        assertEquals(fragment.shareUrl, cached!!.share.url)
    }

    @Test
    fun shareLinkCopiesTextAndOpensChooser() {
        val fragment = shareTab()
        fragment.binding.btnShareLink.performClick()
        idle()
        val dialog = fragment.childFragmentManager.findFragmentByTag("ShareDialogFragment") as DialogFragment
        dialog.requireView().requireViewById<View>(R.id.btnConfirm).performClick()
        idle()
        // The clipboard and the send intent both carry the share text, a newline, then the URL.
        val expected = "${fragment.shareContent}\n${fragment.shareUrl}"
        val clipboard = main.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(expected, clipboard.primaryClip!!.getItemAt(0).text.toString())
        // The ACTION_CHOOSER intent wraps the actual ACTION_SEND intent in EXTRA_INTENT.
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(expected, send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun shareImageSendsStreamThroughFileProvider() {
        val fragment = shareTab()
        fragment.binding.btnShareImage.performClick()
        var chooser: Intent? = null
        // Polled because the chooser may start after the click returns; each started intent is
        // captured as it is taken from the queue.
        waitFor("the image chooser") { shadowOf(main).nextStartedActivity?.also { chooser = it } != null }
        val send = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/png", send.type)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The FileProvider URI maps to cacheDir/images/qr_share.png, which is read back below.
        assertEquals("content://com.lanviren.swkrylzj.fileprovider/images/qr_share.png", uri.toString())
        assertEquals("image/png", main.contentResolver.getType(uri))
        val png = File(main.cacheDir, "images/qr_share.png").readBytes()
        val bitmap = BitmapFactory.decodeByteArray(png, 0, png.size)
        assertNotNull(bitmap)
        assertEquals(fragment.shareUrl, decode(bitmap))
    }

    @Test
    fun withoutShareInfoTheTabAsksAgain() {
        // With no server the request fails, so the tab gets no share info.
        server!!.stop()
        server = null
        main.bottomNavigationView.selectedItemId = R.id.nav_share
        idle()
        val fragment = main.supportFragmentManager.fragments.filterIsInstance<ShareFragment>().first()
        // Gives the failed request half a second of real time, then runs the looper so its
        // callbacks finish; shareUrl must stay empty.
        Thread.sleep(500)
        idle()
        assertEquals("", fragment.shareUrl)

        server = ApiServer.start(23518)
        // Leaving the tab and reopening it, now with a server running, makes it ask for the share
        // info again.
        main.bottomNavigationView.selectedItemId = R.id.nav_home
        idle()
        main.bottomNavigationView.selectedItemId = R.id.nav_share
        waitFor("the share info") { fragment.shareUrl.isNotEmpty() }
    }
}
