/*
 * Observes a Result and caches its payload in the line MMKV store. Kind picks the model and the
 * key: 0 stores LineInfo under LINE_INFO_LIST, 1 stores ProductInfo under PRODUCT_INFO, and any
 * other kind stores ShareInfo under SHARE_INFO.
 */
package unnamed

import androidx.lifecycle.Observer
import com.lanviren.swkrylzj.model.LineInfo
import com.lanviren.swkrylzj.model.ProductInfo
import com.lanviren.swkrylzj.model.ShareInfo
import com.lanviren.swkrylzj.storage.MmkvDataManager
import kotlin.Result

class InfoCacheObserver(
    val kind: Int,
) : Observer<Result<Any?>> {

    override fun onChanged(result: Result<Any?>) {
        when (kind) {
            0 -> {
                // A failure, or a success that holds null, takes the else branch and writes
                // nothing, so an earlier cached value stays in place. The write is also skipped
                // when getLineMmkv returns null.
                val info = result.getOrNull() as LineInfo?
                if (info != null) {
                    MmkvDataManager.getLineMmkv()?.encode("LINE_INFO_LIST", info.result)
                } else {
                    result.exceptionOrNull()?.printStackTrace()
                }
            }

            1 -> {
                val info = result.getOrNull() as ProductInfo?
                if (info != null) {
                    MmkvDataManager.getLineMmkv()?.encode("PRODUCT_INFO", info.result)
                } else {
                    result.exceptionOrNull()?.printStackTrace()
                }
            }

            else -> {
                val info = result.getOrNull() as ShareInfo?
                if (info != null) {
                    MmkvDataManager.getLineMmkv()?.encode("SHARE_INFO", info.result)
                } else {
                    result.exceptionOrNull()?.printStackTrace()
                }
            }
        }
    }
}
