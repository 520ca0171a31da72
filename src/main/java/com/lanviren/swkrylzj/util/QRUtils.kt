package com.lanviren.swkrylzj.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.core.content.ContextCompat
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File
import java.io.IOException
import kotlin.math.min

object QRUtils {
    /**
     * The QR code of url, drawn centered on the overlayResId drawable at overlaySizeRatio of its
     * shorter side. Returns null, after onError, when it cannot be made.
     */
    fun generate(
        context: Context,
        url: String,
        overlayResId: Int,
        overlaySizeRatio: Double,
        onSuccess: (Bitmap) -> Unit,
        onError: (Exception) -> Unit
    ): Bitmap? = try {
        val drawable = ContextCompat.getDrawable(context, overlayResId)!!
        val width = drawable.intrinsicWidth.takeIf { it > 0 } ?: 512
        val height = drawable.intrinsicHeight.takeIf { it > 0 } ?: 512
        val result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        drawable.setBounds(0, 0, width, height)
        drawable.draw(canvas)

        val requested = (min(width, height) * overlaySizeRatio).toInt()
        val hints = mapOf(EncodeHintType.MARGIN to 1, EncodeHintType.CHARACTER_SET to "UTF-8")
        // The encoder never draws smaller than the code itself, so the matrix decides the size.
        val matrix = QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, requested, requested, hints)
        val size = matrix.width
        val pixels = IntArray(size * size) { if (matrix[it % size, it / size]) Color.BLACK else Color.WHITE }
        val qr = Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
        canvas.drawBitmap(qr, (width - size) / 2f, (height - size) / 2f, null)
        onSuccess(result)
        result
    } catch (e: Exception) {
        onError(e)
        null
    }

    /** Writes the bitmap to cache/images/qr_share.png, the file the share image is sent from. */
    fun saveToCache(context: Context, bitmap: Bitmap): File? = try {
        val dir = File(context.applicationContext.cacheDir, "images").apply { mkdirs() }
        File(dir, "qr_share.png").also { file ->
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    } catch (e: IOException) {
        LogUtils.e("QRUtils: saving QR code failed: ${e.message}")
        null
    }
}
