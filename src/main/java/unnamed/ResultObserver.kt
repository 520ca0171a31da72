/*
 * Observes LiveData results and applies them to a fragment, choosing the handler by kind: 0
 * handles a member-info result on a HomeFragment, 1 handles a system-config result on a
 * HomeFragment, and any other value handles a share-info result on a ShareFragment. Both the
 * fragment and the result are cast without checks, so the caller must pair kind, fragment type and
 * LiveData payload correctly. The config handler runs a fixed sequence over shared stored state:
 * the token, upgrade dialogs, user info, code info with the referral reward, server domains, menu
 * URLs, the notice, the health-check domain, and finally requests for missing cached lists. Each
 * success path writes stored values first and then refreshes the fragment, so the refresh reads
 * the new values.
 */
package unnamed

import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.lanviren.swkrylzj.R
import com.lanviren.swkrylzj.YunbaoApplication
import com.lanviren.swkrylzj.common.CommonDialogFragment
import com.lanviren.swkrylzj.common.CustomDialogFragment
import com.lanviren.swkrylzj.common.UpgradeDialogFragment
import com.lanviren.swkrylzj.model.MemberInfo
import com.lanviren.swkrylzj.model.ProductInfo
import com.lanviren.swkrylzj.model.ShareInfo
import com.lanviren.swkrylzj.model.SystemConf
import com.lanviren.swkrylzj.network.ApiProvider
import com.lanviren.swkrylzj.storage.MmkvDataManager
import com.lanviren.swkrylzj.ui.ForcedUpgradeListener
import com.lanviren.swkrylzj.ui.HomeFragment
import com.lanviren.swkrylzj.ui.OptionalUpgradeListener
import com.lanviren.swkrylzj.ui.ShareFragment
import com.lanviren.swkrylzj.ui.SystemTimeDialogListener
import com.lanviren.swkrylzj.util.QRUtils
import com.lanviren.swkrylzj.util.RequestHelper
import com.lanviren.swkrylzj.util.TimeUtils
import com.lanviren.swkrylzj.util.Utils

/**
 * kind is fixed at construction and picks the branch in onChanged. If kind is 0 or 1 and the
 * fragment is not a HomeFragment, or kind is anything else and it is not a ShareFragment, the cast
 * throws a ClassCastException.
 */
class ResultObserver(@JvmField val fragment: Fragment, @JvmField val kind: Int) :
    Observer<Any?> {
    @Suppress("UNCHECKED_CAST")
    override fun onChanged(result1: Any?) {
        when (kind) {
            0 -> {
                val homeFragment = fragment as HomeFragment
                // The cast is unchecked because of erasure, so a Result with another payload type
                // would fail only when its fields are read.
                val result = result1 as Result<MemberInfo>
                val memberInfo = result.getOrNull()
                // getOrNull is null for a failed Result. It is also null for a successful Result
                // holding null, and in that case exceptionOrNull is null too, so showError
                // receives a null message.
                if (memberInfo != null) {
                    val userInfo = memberInfo.result.userInfo
                    // Only level 2 users change stored state here. For any other level, or no
                    // userInfo, nothing is written and the UI is not refreshed.
                    if (userInfo != null && userInfo.level == 2) {
                        val endTime = userInfo.endTime
                        // The VIP end time only moves forward. With 1,000 stored, an incoming 900
                        // keeps 1,000 and an incoming 1,200 replaces it.
                        if (endTime > MmkvDataManager.getVipEndTime()) MmkvDataManager.secureStore.putLong(
                            "VIP_END_TIME", endTime
                        )
                        MmkvDataManager.setUserLevel(userInfo.level)
                        MmkvDataManager.setTrialVipUsed(true)
                        MmkvDataManager.setVipType(userInfo.vipType)
                        // Runs after every write above, so the refreshed trial status reflects the
                        // new level, flag and VIP type.
                        homeFragment.updateTrialStatus()
                    }
                } else {
                    // Passes the exception message, which may be null, together with the generic
                    // server error string.
                    Utils.showError(
                        homeFragment.requireContext(),
                        result.exceptionOrNull()?.message,
                        homeFragment.getString(R.string.error_server)
                    )
                    result.exceptionOrNull()?.printStackTrace()
                }
            }

            1 -> {
                val homeFragment = fragment as HomeFragment
                val result = result1 as Result<SystemConf>
                val conf = result.getOrNull()
                if (conf != null) {
                    val connect = conf.result.connect
                    // enable == 0 shows only the system time dialog and skips the rest of this
                    // branch. No token, upgrade, user info, code info, domain or cache handling
                    // happens until a later response.
                    if (connect != null && connect.enable == 0) {
                        // 系统时间不对，提示去调整
                        val dialogFragment: DialogFragment = CommonDialogFragment.newInstance(
                            homeFragment.getString(R.string.dialog_title),
                            homeFragment.getString(R.string.error_system_time),
                            "",
                            homeFragment.getString(R.string.go_adjust),
                            SystemTimeDialogListener(homeFragment)
                        )
                        dialogFragment.show(
                            homeFragment.childFragmentManager,
                            "SystemTimeDialogFragment"
                        )
                    } else {
                        val token = conf.result.token
                        val storedToken = MmkvDataManager.getUserToken()
                        val userMmkv = MmkvDataManager.getUserMmkv()
                        val manualLogout = userMmkv?.decodeBool("MANUAL_LOGOUT", false) ?: false
                        val suppressTokenRestore = manualLogout && storedToken.isNullOrEmpty()

                        if (!token.isNullOrBlank()) {
                            // 手动退出登录后不恢复服务器返回的 token
                            if (!suppressTokenRestore) {
                                // Writes only when nothing is stored or the value differs, so an
                                // identical token causes no write.
                                if (storedToken.isNullOrEmpty() || storedToken != token) {
                                    MmkvDataManager.setUserToken(token)
                                }
                                // The manual-logout flag is cleared only once a server token is
                                // accepted. After that, later responses restore tokens normally
                                // again.
                                MmkvDataManager.getUserMmkv()?.remove("MANUAL_LOGOUT")
                            }
                        } else {
                            val username = conf.result.userInfo?.username
                            // A response with no token and no username, while a token is still
                            // stored locally, prompts the user to log in again.
                            if (username.isNullOrBlank() && !storedToken.isNullOrEmpty()) {
                                Utils.showLoginRequired(homeFragment.requireContext())
                            }
                        }

                        var info: SystemConf.UserInfo? =
                            if (suppressTokenRestore) null else conf.result.userInfo

                        // handle update if available
                        val upgrade = conf.result.upgrade
                        if (upgrade != null) {
                            // model 1 is cancellable and rate limited, model 2 is forced. Any
                            // other model value shows nothing.
                            if (upgrade.model == 1) { // 可选更新
                                // 可选更新：检查上次弹出时间，避免频繁弹出
                                val currentTime = System.currentTimeMillis()
                                // Defaults to 0 when nothing is stored, so the first optional
                                // upgrade is always shown.
                                val lastShownTime =
                                    MmkvDataManager.getUserMmkv()
                                        ?.decodeLong("OPTIONAL_UPGRADE_LAST_SHOWN", 0L) ?: 0L
                                // The limit is 259,200,000 ms. The time is recorded when the
                                // dialog is shown, whatever the user then chooses, so dismissing
                                // it still starts a new three-day wait.
                                if (currentTime - lastShownTime > 3 * 24 * 60 * 60 * 1000L) { // 间隔3天以上
                                    val dialog: DialogFragment =
                                        UpgradeDialogFragment.newInstance(
                                            homeFragment.getString(R.string.dialog_update),
                                            upgrade.tips,
                                            homeFragment.getString(R.string.upgrade_now),
                                            true, // 可取消
                                            OptionalUpgradeListener(
                                                homeFragment,
                                                upgrade
                                            )
                                        )
                                    dialog.show(
                                        homeFragment.childFragmentManager,
                                        "UpgradeDialogFragment"
                                    )
                                    // 记录本次弹出时间
                                    MmkvDataManager.getUserMmkv()
                                        ?.encode("OPTIONAL_UPGRADE_LAST_SHOWN", currentTime)
                                }
                            } else if (upgrade.model == 2) { // 强制更新
                                // The main refresh time is cleared before the non-cancellable
                                // forced-upgrade dialog. This model has no rate limit, so the
                                // dialog appears on every config response.
                                MmkvDataManager.clearMainRefreshTime()

                                val dialog: DialogFragment =
                                    UpgradeDialogFragment.newInstance(
                                        homeFragment.getString(R.string.dialog_update),
                                        upgrade.tips,
                                        homeFragment.getString(R.string.upgrade_now),
                                        false,
                                        ForcedUpgradeListener(homeFragment, upgrade)
                                    )
                                dialog.show(
                                    homeFragment.childFragmentManager,
                                    "UpgradeDialogFragment"
                                )
                            }
                        }
                        // Snapshots taken before the user-info block can raise the stored end
                        // times. canExtendVip compares the server end time with these earlier
                        // values.
                        val oldLocal = MmkvDataManager.getLocalEndTime()
                        val oldVip = MmkvDataManager.getVipEndTime()
                        // handle user info if responded
                        if (info != null) {
                            // Level 2 raises only the VIP end time. Every other level raises only
                            // the local end time, and both rise only when the new value is larger.
                            if (info.level == 2) {
                                val endTime = info.endTime
                                if (endTime > MmkvDataManager.getVipEndTime()) MmkvDataManager.secureStore.putLong(
                                    "VIP_END_TIME", endTime
                                )
                                MmkvDataManager.setTrialVipUsed(true)
                                MmkvDataManager.setVipType(info.vipType)
                            } else {
                                // 非VIP：更新本地有效期
                                val endTime = info.endTime
                                if (endTime > MmkvDataManager.getLocalEndTime()) MmkvDataManager.setLocalEndTime(
                                    endTime
                                )
                            }

                            // Name and level are written for every level, even when no end time
                            // changed.
                            MmkvDataManager.setUserName(info.username)
                            MmkvDataManager.setUserLevel(info.level)
                            homeFragment.updateTrialStatus()
                        }

                        // handle membership if responded
                        val codeInfo = conf.result.codeInfo
                        if (codeInfo != null) {
                            val endTime = codeInfo.endTime
                            val secureStore = MmkvDataManager.secureStore
                            // 服务器返回的有效期
                            secureStore.putLong("SERVER_CODE_END_TIME", endTime)
                            // 服务器有效期更长时，更新本地有效期
                            if (endTime > MmkvDataManager.getLocalEndTime()) {
                                MmkvDataManager.setLocalEndTime(endTime)
                            }
                            codeInfo.installReward?.let {
                                secureStore.putInt("INSTALL_REWARD_TIME", it.toInt())
                            }
                            // 有效期未过期、从未用过试用VIP且未提示过时，弹出试用提示
                            if (!Utils.isExpired(endTime) && !MmkvDataManager.getIsTrialVipUsed() && MmkvDataManager.getTrialVipEndTime() == 0L) {
                                if (!(MmkvDataManager.getUserMmkv()?.decodeBool("INSTALL_TRIAL_OFFERED", false) ?: false)) {
                                    Utils.showTrialDialog(
                                        homeFragment.requireContext(),
                                        homeFragment.childFragmentManager
                                    )
                                }
                            }

                            // Update share code when it changes
                            val storedCode = MmkvDataManager.getShareCode()
                            val code = codeInfo.code
                            // A null or blank code is ignored, so the stored share code is never
                            // cleared from here.
                            val codeChanged = !code.isNullOrBlank() && code != storedCode
                            if (codeChanged) {
                                MmkvDataManager.setShareCode(codeInfo.code)
                            }

                            // Store referrer code if none is stored yet
                            val existingReferrer = MmkvDataManager.getRecommendCode()
                            // The referrer code is written once. Any later recommCode is ignored
                            // while a value is stored.
                            if (existingReferrer.isNullOrEmpty()) {
                                val recommCode = codeInfo.recommCode
                                if (!recommCode.isNullOrEmpty()) {
                                    MmkvDataManager.getUserMmkv()?.encode("RECOMMEND_CODE", codeInfo.recommCode)
                                }
                            }
                            // PROXY_DISPLAY is persisted only when the value differs from the
                            // fragment's current one.
                            if (homeFragment.proxyDisplay != codeInfo.proxyDisplay) {
                                homeFragment.proxyDisplay = codeInfo.proxyDisplay
                                secureStore.putInt("PROXY_DISPLAY", homeFragment.proxyDisplay)
                            }

                            homeFragment.tickCounter = codeInfo.recommNum
                            homeFragment.vpnLaunchTime = codeInfo.recommInterval
                            // 使用加密存储的局部记录
                            val encodedTime = secureStore.getLong("RECOMMEND_TIME", 0L)
                            val timeOwnerKey = "RECOMMEND_INTERVAL_OWNER"
                            val currentOwner =
                                MmkvDataManager.getUserMmkv()?.decodeString(timeOwnerKey, "") ?: ""
                            val username = info?.username?.trim().orEmpty()
                            // The owner joins the trimmed username and the code with "|", for
                            // example "user1|X9". Without a username it is empty, and every reward
                            // check below then fails.
                            val expectedOwner = if (username.isEmpty()) {
                                ""
                            } else {
                                val codeKey = codeInfo.code
                                StringBuilderHelpers.concatThree(username, "|", codeKey)
                            }
                            // 检查是否已经领取过奖励
                            val rewardClaimedKey = "RECOMMEND_REWARD_CLAIMED_OWNER"
                            val isFirstRewardClaimed =
                                MmkvDataManager.getUserMmkv()?.decodeString(rewardClaimedKey, "") ?: ""
                            // Holds the server end time for this user, not a flag, and 0 when
                            // there is no user info.
                            val hasExpired = info?.endTime ?: 0L
                            val level = info?.level
                            val startTime = homeFragment.vpnLaunchTime

                            // 续期上限：根据模式判断本地是否已到期
                            val canExtendVip = if (level != null && hasExpired > 0) {
                                fun isLocalExpiredLocal() = hasExpired <= oldLocal

                                (level >= 2 && hasExpired <= oldVip) || (level < 2 && isLocalExpiredLocal())
                            } else {
                                true
                            }

                            // With no saved time and no saved owner, this is false, so the first
                            // response only records a baseline. A saved time with no owner matches
                            // any user, and otherwise the owner must be equal.
                            val ownerMatches = when {
                                expectedOwner.isEmpty() -> false
                                encodedTime <= 0 && currentOwner.isEmpty() -> false
                                currentOwner.isEmpty() || currentOwner == expectedOwner -> true
                                else -> false
                            }

                            // The first-reward branch shows the dialog but extends no end time.
                            // Its condition is that the interval has not changed since the last
                            // response and no claim has been recorded.
                            val shouldGrantReward =
                                if (expectedOwner.isEmpty() || encodedTime < 0 || !ownerMatches) {
                                    // 缺少登录用户、本地记录无效或归属不一致时跳过
                                    false
                                } else if (startTime > 0 && startTime == encodedTime && isFirstRewardClaimed.isEmpty()) {
                                    // 首次奖励：从未领取过
                                    homeFragment.showRecommendRewardDialog(TimeUtils.formatHours(startTime))
                                    true
                                } else {
                                    // A positive difference means the interval grew. For example,
                                    // 20 saved and 30 now gives a diff of 10, which formatHours
                                    // turns into the text that is parsed below.
                                    val diff = startTime - encodedTime
                                    if (diff <= 0) {
                                        false // 间隔未增加，没有奖励
                                    } else {
                                        val hoursRemaining = TimeUtils.formatHours(diff)
                                        val diffHoursValue = hoursRemaining.toLongOrNull() ?: 0L
                                        // Whole hours from formatHours times 3,600: "3" gives
                                        // 10,800. A result that does not parse as a whole number
                                        // gives 0, so nothing is extended, but the dialog still
                                        // shows and the reward still counts as granted.
                                        val increaseValue = diffHoursValue * 60 * 60

                                        if (increaseValue > 0 && canExtendVip) {
                                            // The branch is chosen from the stored USER_LEVEL,
                                            // with 0 as the default, so a missing level counts as
                                            // non-VIP.
                                            if ((MmkvDataManager.getUserMmkv()?.decodeInt("USER_LEVEL", 0) ?: 0) < 2) {
                                                // 非VIP续期本地有效期
                                                val remainingLocalEndTime =
                                                    MmkvDataManager.getLocalEndTime()
                                                // An expired local end restarts from now. For
                                                // example, now 1,000,000 plus 10,800 gives
                                                // 1,010,800.
                                                if (Utils.isExpired(remainingLocalEndTime)) {
                                                    // 已到期则从当前时间开始计算
                                                    MmkvDataManager.setLocalEndTime(Utils.currentTimeSeconds() + increaseValue)
                                                } else if (!MmkvDataManager.getIsTrialVipUsed()) {
                                                    // 从未用过试用VIP，累积到试用VIP有效期
                                                    val trialEnd =
                                                        MmkvDataManager.getTrialVipEndTime()
                                                    // A trial end of 0 means no trial has been recorded,
                                                    // so the extension is counted from now. The local
                                                    // end then mirrors the new trial end.
                                                    val base =
                                                        if (trialEnd == 0L) Utils.currentTimeSeconds() else trialEnd
                                                    val trialEndTime = base + increaseValue
                                                    secureStore.putLong(
                                                        "TRIAL_VIP_END_TIME", trialEndTime
                                                    )
                                                    MmkvDataManager.setLocalEndTime(trialEndTime)
                                                } else {
                                                    // 已用过试用VIP，累积到本地有效期
                                                    MmkvDataManager.setLocalEndTime(
                                                        remainingLocalEndTime + increaseValue
                                                    )
                                                }
                                            } else if (Utils.isVipActive()) {
                                                // VIP续期本地有效期
                                                val currentVip = MmkvDataManager.getVipEndTime()
                                                val vipEndTime = currentVip + increaseValue
                                                secureStore.putLong("VIP_END_TIME", vipEndTime)
                                            }
                                            homeFragment.updateTrialStatus()
                                        }
                                        // Shown whenever the interval grew, even if canExtendVip
                                        // was false and nothing was extended.
                                        homeFragment.showRecommendRewardDialog(hoursRemaining)
                                        true
                                    }
                                }

                            // The interval and owner are saved for every logged-in owner, with or
                            // without a reward, so the next diff is measured from this response.
                            // The claimed marker is written only when a reward was granted.
                            if (expectedOwner.isNotEmpty()) {
                                // 记录本次间隔及其归属
                                secureStore.putLong("RECOMMEND_TIME", homeFragment.vpnLaunchTime)

                                MmkvDataManager.getUserMmkv()?.encode(timeOwnerKey, expectedOwner)
                                // 发放奖励后标记为已领取
                                if (shouldGrantReward) {
                                    MmkvDataManager.getUserMmkv()?.encode(rewardClaimedKey, expectedOwner)
                                }
                            }
                            val number = homeFragment.tickCounter
                            MmkvDataManager.getUserMmkv()?.encode("RECOMMEND_NUMBER", number)
                        }
                        val onlineDomain = conf.result.onlineDomain

                        // The server list replaces the active URLs completely. A null or empty
                        // list leaves the current URLs unchanged.
                        if (onlineDomain != null && onlineDomain.isNotEmpty()) {
                            // 更新 ApiProvider 中的动态 Urls 表
                            val newUrls = onlineDomain.map { it.domain }
                            ApiProvider.setActiveUrls(newUrls)
                        }

                        // update ui menu url
                        val menuList = conf.result.menuList
                        if (menuList != null) {
                            var homeUrl: String? = null
                            var helpUrl: String? = null
                            // If several entries share an icon, the last one wins. Entries with
                            // any other icon are ignored.
                            for (menu in menuList) {
                                if (menu.icon == "menu_home") {
                                    homeUrl = menu.url
                                } else if (menu.icon == "menu_help") {
                                    helpUrl = menu.url
                                }
                            }
                            val urlViewModel = homeFragment.menuUrlViewModel
                            // setValue posts on the calling thread, and LiveData requires that to
                            // be the main thread, which is where observer callbacks arrive.
                            if (homeUrl != null) urlViewModel.homeUrl.setValue(homeUrl)
                            if (helpUrl != null) urlViewModel.helpUrl.setValue(helpUrl)
                        }

                        // handle notice if available
                        val notice = conf.result.notice
                        if (notice != null) {
                            val noticeId = notice.id
                            val noticeContent = notice.content
                            if (!noticeContent.isNullOrEmpty()) {
                                val currentNoticeId =
                                    MmkvDataManager.getUserMmkv()?.decodeInt("NOTICE_ID", 0)!!
                                // A notice is shown only when its id is higher than the saved id,
                                // which defaults to 0. An equal or lower id, for example a repeat
                                // of the same notice, is skipped.
                                if (noticeId > currentNoticeId) { // 只有新公告才显示
                                    // 显示公告弹窗
                                    val dialog: DialogFragment = CustomDialogFragment()
                                    val args = Bundle()
                                    args.putInt("background", R.drawable.dialog_notice_bg)
                                    args.putString(
                                        "title", homeFragment.getString(R.string.system_notice)
                                    )
                                    args.putString("message", notice.content)
                                    args.putString(
                                        "confirm_text", homeFragment.getString(R.string.close)
                                    )
                                    dialog.arguments = args
                                    dialog.show(
                                        homeFragment.childFragmentManager, "NoticeDialogFragment"
                                    )

                                    // 记录已显示的公告ID
                                    MmkvDataManager.getUserMmkv()?.encode("NOTICE_ID", noticeId)
                                }
                            }
                        }

                        // update stored health check domain
                        val healthcheckDomain = conf.result.healthcheckDomain
                        if (healthcheckDomain != null && healthcheckDomain.isNotEmpty()) {
                            val currentDomain =
                                MmkvDataManager.serverMmkv?.decodeString(
                                    "HEALTH_CHECK_DOMAIN", ""
                                )
                            // Only the first domain is saved. The isNotEmpty check above
                            // guarantees that index 0 exists.
                            val newDomains = healthcheckDomain.map { it.domain }

                            // 只保存第一个域名到 MMKV
                            if (currentDomain.isNullOrEmpty() || currentDomain != newDomains[0]) {
                                MmkvDataManager.serverMmkv
                                    ?.encode("HEALTH_CHECK_DOMAIN", newDomains[0])
                            }
                        }

                        // if no nodes, request node list
                        val nodes = MmkvDataManager.getLineInfo()
                        // Each cache check below triggers a background request only when that
                        // cached entry is missing. Existing entries are not refreshed here.
                        if (nodes == null) {
                            homeFragment.lineNodeViewModel.loadLines(false)
                        }

                        // if no goods, request goods list
                        val products =
                            MmkvDataManager.getLineMmkv()
                                ?.decodeParcelable("PRODUCT_INFO", ProductInfo.Result::class.java)
                        if (products == null) {
                            // postValue is used for the product request, and the false in the pair
                            // is passed along with the common parameters.
                            homeFragment.productViewModel.request.postValue(
                                Pair(
                                    RequestHelper.buildCommonParams(YunbaoApplication.application),
                                    false
                                )
                            )
                        }

                        // if no share info, request share info
                        val shareInfo =
                            MmkvDataManager.getLineMmkv()
                                ?.decodeParcelable("SHARE_INFO", ShareInfo.Result::class.java)
                        if (shareInfo == null) {
                            homeFragment.menuViewModel.refresh(false)
                        }
                    }
                } else {
                    // (TODO): handle network error
                    result.exceptionOrNull()?.printStackTrace()
                }
            }

            else -> {
                // This branch handles every kind other than 0 and 1.
                val shareFragment = fragment as ShareFragment
                val result = result1 as Result<ShareInfo>
                val shareInfo = result.getOrNull()
                if (shareInfo != null) {
                    shareFragment.updateShareCode(shareInfo.result.codeInfo?.code)
                    // The share URL is stored on the fragment first, because QR generation reads
                    // it from there.
                    shareFragment.shareUrl = shareInfo.result.share.url
                    try {
                        // A null bitmap or any exception falls back to the default logo, so the QR
                        // view always gets an image.
                        val qrBitmap = QRUtils.generate(
                            shareFragment.requireContext(),
                            shareFragment.shareUrl,
                            R.drawable.share_qrcode_bg,
                            0.66,
                            { },
                            { })
                        if (qrBitmap != null) {
                            shareFragment.binding!!.ivQrCode.setImageBitmap(qrBitmap)
                        } else {
                            // 生成失败时显示默认图标
                            shareFragment.binding!!.ivQrCode.setImageResource(R.drawable.home_logo)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        // 异常时显示默认图标
                        shareFragment.binding!!.ivQrCode.setImageResource(R.drawable.home_logo)
                    }

                    // The rule text and share content are applied after the QR step, which catches
                    // its own errors, so they are set even when QR generation fails.
                    shareFragment.binding!!.tvShareRule.text = shareInfo.result.share.rule
                    shareFragment.shareContent = shareInfo.result.share.content

                    // Store share info to avoid blocking on subsequent visits
                    MmkvDataManager.getLineMmkv()
                        ?.encode("SHARE_INFO", shareInfo.result)
                } else {
                    // (TODO): handle network error
                    Utils.showError(
                        shareFragment.requireContext(),
                        result.exceptionOrNull()?.message,
                        shareFragment.getString(R.string.error_server)
                    )
                    // This branch reports the error to the user and writes nothing to storage, so
                    // a share info cached earlier stays in place.
                    result.exceptionOrNull()?.printStackTrace()
                }
            }
        }
    }
}
