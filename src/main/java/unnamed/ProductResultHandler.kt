/*
 * Handles results delivered to ProductActivity, with kind choosing the branch. Kind 0 takes a
 * product result: it rebinds the pager adapter only when the data changed and caches the data in
 * the line MMKV store, or it reports an error. Any other kind runs after a return from payment. It
 * turns a member-info result into a PaidMemberSyncResolution, writes that resolution's cache
 * update if it has one or shows a pending-refresh hint otherwise, and then finishes the activity
 * with RESULT_OK.
 */
package unnamed

import com.lanviren.swkrylzj.R
import com.lanviren.swkrylzj.model.MemberInfo
import com.lanviren.swkrylzj.model.ProductInfo
import com.lanviren.swkrylzj.storage.MmkvDataManager
import com.lanviren.swkrylzj.ui.product.PaidMemberCacheUpdate
import com.lanviren.swkrylzj.ui.product.PaidMemberSyncResolution
import com.lanviren.swkrylzj.ui.product.ProductActivity
import com.lanviren.swkrylzj.util.Utils
import com.lanviren.swkrylzj.util.showToast
import kotlin.Result
import kotlin.math.max

class ProductResultHandler(
    val activity: ProductActivity,
    val kind: Int,
) : (Result<Any?>?) -> Unit {

    override fun invoke(result: Result<Any?>?) {
        when (kind) {
            0 -> {
                // This branch requires a non-null result argument.
                val productInfo = result!!.getOrNull() as ProductInfo?
                if (productInfo != null) {
                    // The != check avoids rebinding when the same data arrives again. Only one
                    // item starting at position 0 is notified, so only the first page is redrawn.
                    if (activity.viewPagerAdapter.result != productInfo.result) {
                        activity.viewPagerAdapter.result = productInfo.result
                        activity.viewPagerAdapter.notifyItemRangeChanged(0, 1)
                    }
                    MmkvDataManager.getLineMmkv()
                        ?.encode("PRODUCT_INFO", productInfo.result)
                } else {
                    Utils.showError(
                        activity, result.exceptionOrNull()?.message, activity.getString(R.string.error_get_product)
                    )
                    result.exceptionOrNull()?.printStackTrace()
                }
            }

            else -> {
                // The flag is checked and cleared first, so the sync runs at most once per return
                // from payment until the flag is set again.
                if (!activity.returnedFromPay) return
                activity.returnedFromPay = false
                result!!.onFailure { throwable ->
                    throwable.printStackTrace()
                }
                // The cached VIP end time is kept when it is later than the server's. For example,
                // a cached 500 and a server 300 give 500, while a server 800 gives 800.
                val pendingVipState = MmkvDataManager.getVipEndTime()
                val memberInfo = result.getOrNull() as MemberInfo?
                val syncResolution = if (memberInfo == null) {
                    PaidMemberSyncResolution(shouldShowPendingRefreshHint = true, cacheUpdate = null)
                } else {
                    val userInfo = memberInfo.result.userInfo
                    // Only a level-2 account is cached as a paid member
                    if (userInfo.level != 2) {
                        PaidMemberSyncResolution(shouldShowPendingRefreshHint = true, cacheUpdate = null)
                    } else {
                        val username = userInfo.username
                        val level = userInfo.level
                        val vipType = userInfo.vipType
                        val vipEndTime = max(pendingVipState, userInfo.endTime)
                        PaidMemberSyncResolution(
                            shouldShowPendingRefreshHint = false,
                            cacheUpdate = PaidMemberCacheUpdate(username, level, vipType, vipEndTime)
                        )
                    }
                }
                syncResolution.cacheUpdate?.let { cacheUpdate ->
                    MmkvDataManager.setUserName(cacheUpdate.username)
                    MmkvDataManager.setUserLevel(cacheUpdate.userLevel)
                    MmkvDataManager.setVipType(cacheUpdate.vipType)
                    // The end time is written directly under VIP_END_TIME rather than through a
                    // setter, and trial VIP is then marked as used.
                    MmkvDataManager.mmkv.putLong("VIP_END_TIME", cacheUpdate.vipEndTime)
                    MmkvDataManager.setTrialVipUsed(true)
                }
                if (syncResolution.shouldShowPendingRefreshHint) {
                    activity.showToast(
                        activity.getString(R.string.vip_status_refresh_pending)
                    )
                }
                // Every call that gets past the returnedFromPay check ends here, including those
                // where the member fetch failed.
                activity.setResult(android.app.Activity.RESULT_OK)
                activity.finish()
            }
        }
    }
}
