package unnamed

import com.lanviren.swkrylzj.util.LogUtils

/**
 * ShareFragment's QRUtils.generate callbacks: kinds 6 and 8 get the bitmap, 7 and 9 the error.
 */
class QrCodeCallback(@JvmField val kind: Int) : (Any?) -> Unit {
    override fun invoke(arg: Any?) {
        when (kind) {
            7, 9 -> LogUtils.e("ShareFragment: QR code failed: ${(arg as Exception).message}")
        }
    }
}
