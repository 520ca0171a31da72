/*
 * Routes one argument to the handler for a screen or view model, chosen by the fixed kind and
 * applied to the target object. Most branches take a Result from a request. On success they update
 * views and values stored through MmkvDataManager. On failure they re-enable a button, show an
 * error and, for BusinessKickedException, clear login state and show the kicked dialog. Kinds 8
 * and 18 forward a parameter map to a repository, and kinds 9 and 13 react to a view; a target of
 * the wrong class makes its cast throw ClassCastException.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.view.View
import com.hjq.toast.Toaster
import com.lanviren.swkrylzj.R
import com.lanviren.swkrylzj.exception.BusinessKickedException
import com.lanviren.swkrylzj.exception.ClientException
import com.lanviren.swkrylzj.repository.HomeRepository
import com.lanviren.swkrylzj.repository.ProductRepository
import com.lanviren.swkrylzj.storage.MmkvDataManager
import com.lanviren.swkrylzj.ui.MainActivity
import com.lanviren.swkrylzj.ui.home.HomeViewModel
import com.lanviren.swkrylzj.ui.line.LineListAdapter
import com.lanviren.swkrylzj.ui.line.LineListFragment
import com.lanviren.swkrylzj.ui.line.LineNodeActivity
import com.lanviren.swkrylzj.ui.line.LineViewPagerAdapter
import com.lanviren.swkrylzj.ui.login.LoginActivity
import com.lanviren.swkrylzj.ui.login.SignupActivity
import com.lanviren.swkrylzj.ui.menu.ChangePwdActivity
import com.lanviren.swkrylzj.ui.menu.DeleteAccountActivity
import com.lanviren.swkrylzj.ui.product.ProductViewModel
import com.lanviren.swkrylzj.util.Utils
import com.lanviren.swkrylzj.util.showLongToast
import com.lanviren.swkrylzj.util.showToast
import kotlin.Result

/**
 * Target and kind are fixed at construction, so an instance always runs the same branch.
 * Implementing the one-argument function type lets it be passed wherever an (Any?) -> Any?
 * callback is expected.
 */
class CallbackDispatcher(
    val target: Any,
    val kind: Int
) : (Any?) -> Any? {

    /**
     * Each kind has its own branch. Any other value gives null.
     */
    override fun invoke(arg: Any?): Any? = when (kind) {
        // Password change result; the save button is re-enabled first, so it is usable again after
        // either outcome.
        3 -> {
            val activity = target as ChangePwdActivity
            val result = arg as Result<*>
            activity.binding.saveButton.isEnabled = true
            // Only a non-null NoResult counts as success; a failed Result, or a success holding
            // null, takes the else branch.
            val noResult = result.getOrNull() as com.lanviren.swkrylzj.model.NoResult?
            if (noResult != null) {
                activity.binding.newPasswordInput.text.clear()
                activity.binding.errorText.visibility = View.GONE
                Toaster.showLong(R.string.pwd_modify_success)
                // The user name is read before clearLoginState runs, so the value put in
                // extra_prefill_username is the one stored before clearing.
                val username = MmkvDataManager.getUserName()
                Utils.clearLoginState(activity)
                val intent = Intent(activity, LoginActivity::class.java).apply {
                    putExtra("extra_prefill_username", username)
                }
                activity.startActivity(intent)
                activity.finish()
            } else {
                (result.exceptionOrNull() as? BusinessKickedException)?.let {
                    Utils.clearLoginState(activity)
                    Utils.showKickedDialog(activity, activity.supportFragmentManager, it.message ?: activity.getString(R.string.user_kicked))
                }
                activity.binding.errorText.visibility = View.VISIBLE
                result.exceptionOrNull()?.printStackTrace()
                // A missing or blank message, as with a success holding null, falls back to
                // pwd_modify_fail.
                val msg = result.exceptionOrNull()?.message
                if (!msg.isNullOrBlank()) {
                    activity.binding.errorText.text = msg
                } else {
                    activity.binding.errorText.text = activity.getString(R.string.pwd_modify_fail)
                }
            }
            Unit
        }
        // Account deletion result; unlike kind 3, the delete button is re-enabled only on failure,
        // so it stays disabled while the screen finishes.
        5 -> {
            val activity = target as DeleteAccountActivity
            val result = arg as Result<*>
            val noResult = result.getOrNull() as com.lanviren.swkrylzj.model.NoResult?
            if (noResult != null) {
                // A null or empty server message falls back to delete_account_success.
                val msg = noResult.message.takeUnless { it.isNullOrEmpty() } ?: activity.getString(R.string.delete_account_success)
                activity.showLongToast(msg)
                Utils.clearLoginState(activity)
                activity.setResult(Activity.RESULT_OK)
                activity.finish()
            } else {
                activity.binding.deleteButton.isEnabled = true
                (result.exceptionOrNull() as? BusinessKickedException)?.let {
                    Utils.clearLoginState(activity)
                    Utils.showKickedDialog(activity, activity.supportFragmentManager, it.message ?: activity.getString(R.string.user_kicked))
                }
                // The exception message is shown with error_delete_account as the fallback, and
                // this also runs after the kicked dialog.
                Utils.showError(
                    activity,
                    result.exceptionOrNull()?.message,
                    activity.getString(R.string.error_delete_account)
                )
                result.exceptionOrNull()?.printStackTrace()
            }
            Unit
        }
        // Home data request; arg must be a Pair of parameters and a loading flag, and the branch
        // returns the repository's result instead of Unit.
        8 -> {
            val homeViewModel = target as HomeViewModel
            val (params, needLoading) = arg as Pair<Map<String, Any>, Boolean>
            HomeRepository.request(params, if (needLoading) homeViewModel.loadingHandler else null)
        }
        9 -> {
            val adapter = target as LineListAdapter
            val view = arg as View
            // Smoothly scrolls the list so the row at the adapter's expandedPosition comes into
            // view.
            adapter.recyclerView.smoothScrollToPosition(adapter.expandedPosition)
            Unit
        }
        10 -> {
            // Line list result for the fragment; on success only the VIP lines of the response are
            // shown.
            val fragment = target as LineListFragment
            val result = arg as Result<*>
            val lineInfo = result.getOrNull() as com.lanviren.swkrylzj.model.LineInfo?
            if (lineInfo != null) {
                val responseData = lineInfo.result
                val lineList = responseData.vip
                val adapter = fragment.lineListAdapter
                val lines = adapter.lineList
                // Clear then addAll keeps the list instance the adapter holds, and
                // notifyDataSetChanged redraws every row because no per-item changes are tracked.
                lines.clear()
                lines.addAll(lineList)
                adapter.notifyDataSetChanged()
                // The whole response, not only the VIP list, is cached under LINE_INFO_LIST;
                // nothing is cached when getLineMmkv returns null.
                MmkvDataManager.getLineMmkv()?.encode("LINE_INFO_LIST", responseData)
            } else {
                // A kicked error clears login state and shows the dialog, a ClientException shows
                // nothing, and any other error shows its message with error_get_line as fallback;
                // every error is printed.
                result.exceptionOrNull()?.let {
                    when (it) {
                        is BusinessKickedException -> {
                            // requireContext throws if the fragment is no longer attached when the
                            // result arrives.
                            Utils.clearLoginState(fragment.requireContext())
                            Utils.showKickedDialog(
                                fragment.requireContext(),
                                fragment.getParentFragmentManager(),
                                it.message ?: fragment.getString(R.string.user_kicked)
                            )
                        }
                        is ClientException -> {}
                        else -> {
                            Utils.showError(
                                fragment.context,
                                it.message,
                                fragment.getString(R.string.error_get_line)
                            )
                        }
                    }
                    it.printStackTrace()
                }
            }
            Unit
        }
        11 -> {
            // Same flow as kind 10, but the full response goes to the pager adapter through
            // updateLineData.
            val activity = target as LineNodeActivity
            val result = arg as Result<*>
            val lineInfo = result.getOrNull() as com.lanviren.swkrylzj.model.LineInfo?
            if (lineInfo != null) {
                val adapter: LineViewPagerAdapter = activity.lineViewPagerAdapter
                adapter.updateLineData(lineInfo.result)
                MmkvDataManager.getLineMmkv()?.encode("LINE_INFO_LIST", lineInfo.result)
            } else {
                result.exceptionOrNull()?.let {
                    when (it) {
                        is BusinessKickedException -> {
                            Utils.clearLoginState(activity)
                            Utils.showKickedDialog(
                                activity,
                                activity.getSupportFragmentManager(),
                                it.message ?: activity.getString(R.string.user_kicked)
                            )
                        }
                        is ClientException -> {}
                        else -> {
                            Utils.showError(
                                activity,
                                it.message,
                                activity.getString(R.string.error_get_line)
                            )
                        }
                    }
                    it.printStackTrace()
                }
            }
            Unit
        }
        12 -> {
            // Login result; on success the token, user data and end time are stored before the
            // screen closes.
            val activity = target as LoginActivity
            val result = arg as Result<*>
            val loginUser = result.getOrNull() as com.lanviren.swkrylzj.model.LoginUser?
            if (loginUser != null) {
                activity.showToast(activity.getString(R.string.login_success))
                // Clearing the main refresh time and the MANUAL_LOGOUT entry happens on every
                // successful login.
                MmkvDataManager.clearMainRefreshTime()
                MmkvDataManager.getUserMmkv()?.remove("MANUAL_LOGOUT")
                MmkvDataManager.setUserToken(loginUser.result.token)
                MmkvDataManager.setUserName(loginUser.result.userInfo.username)
                MmkvDataManager.setShareCode(loginUser.result.userInfo.code)
                MmkvDataManager.setVipType(loginUser.result.userInfo.vipType)
                val level = loginUser.result.userInfo.level
                MmkvDataManager.setUserLevel(level)
                val endTime = loginUser.result.userInfo.endTime
                // Level 2 updates the VIP end time and marks the trial as used; other levels
                // update the local end time. In both cases a stored time only moves forward: with
                // 1000 stored and a new endTime of 900, nothing is written.
                if (level == 2) {
                    if (endTime > MmkvDataManager.getVipEndTime()) {
                        // Written straight to secureStore under VIP_END_TIME rather than through a
                        // setter.
                        MmkvDataManager.secureStore.putLong("VIP_END_TIME", endTime)
                    }
                    MmkvDataManager.setTrialVipUsed(true)
                } else if (endTime > MmkvDataManager.getLocalEndTime()) {
                    MmkvDataManager.setLocalEndTime(endTime)
                }
                activity.finish()
            } else {
                // Looked up by id with a safe call, so a missing button is skipped instead of
                // throwing.
                activity.findViewById<View>(R.id.btnLogin)?.isEnabled = true
                Utils.showError(
                    activity,
                    result.exceptionOrNull()?.message,
                    activity.getString(R.string.error_login)
                )
                result.exceptionOrNull()?.printStackTrace()
            }
            Unit
        }
        // Sizes the tab indicator from the bottom navigation's inner width split into four tabs;
        // for example, width 1080 with paddings 20 and 20 gives (1080 - 40) / 4 = 260.
        13 -> {
            val activity = target as MainActivity
            val view = arg as View
            val paddingStart = activity.bottomNavigationView.paddingStart
            val paddingEnd = activity.bottomNavigationView.paddingEnd
            activity.tabWidth = (activity.bottomNavigationView.width - paddingStart - paddingEnd) / 4
            activity.tabIndicator.layoutParams.width = activity.tabWidth
            activity.tabIndicator.requestLayout()
            // Shifting by one tab width places the indicator under the second tab.
            activity.tabIndicator.translationX = activity.tabWidth.toFloat()
            Unit
        }
        18 -> {
            // Same as kind 8, but the request goes to ProductRepository with the product view
            // model's loading handler.
            val productViewModel = target as ProductViewModel
            val (params, needLoading) = arg as Pair<Map<String, Any>, Boolean>
            ProductRepository.request(params, if (needLoading) productViewModel.loadingHandler else null)
        }
        24 -> {
            // Signup result; unlike login, the local end time is overwritten unconditionally, and
            // the share code comes from codeInfo.
            val activity = target as SignupActivity
            val result = arg as Result<*>
            val loginUser = result.getOrNull() as com.lanviren.swkrylzj.model.LoginUser?
            if (loginUser != null) {
                activity.showToast(activity.getString(R.string.signup_success))
                MmkvDataManager.clearMainRefreshTime()
                MmkvDataManager.getUserMmkv()?.remove("MANUAL_LOGOUT")
                MmkvDataManager.setUserToken(loginUser.result.token)
                MmkvDataManager.setLocalEndTime(loginUser.result.userInfo.endTime)
                MmkvDataManager.setShareCode(loginUser.result.codeInfo.code)
                // A null recommend code is stored as an empty string.
                val recomCode = loginUser.result.codeInfo.recommCode.orEmpty()
                MmkvDataManager.getUserMmkv()?.encode("RECOMMEND_CODE", recomCode)
                MmkvDataManager.setUserName(loginUser.result.userInfo.username)
                MmkvDataManager.setUserLevel(loginUser.result.userInfo.level)
                // The reward applies only when registerReward is present and REGISTER_REWARD_USED
                // is not yet set, so it is granted at most once per secure store.
                val rewardTime = loginUser.result.userInfo.registerReward?.toInt()
                if (rewardTime != null) {
                    val secureStore = MmkvDataManager.secureStore
                    if (!secureStore.getBoolean("REGISTER_REWARD_USED", false)) {
                        val timeStr = Utils.formatDuration(activity, rewardTime)
                        val tips = activity.getString(R.string.toast_register_reward_tips)
                        activity.showLongToast(String.format(tips, timeStr))
                        secureStore.putBoolean("REGISTER_REWARD_USED", true)
                        MmkvDataManager.setTrialVipUsed(false)
                        // If the trial end is not expired, its remaining time is added: with a
                        // local end of 5000, a trial end of 3000 and a current time of 2000, the
                        // new end is 5000 + 1000 = 6000.
                        var trialVipEndTime = MmkvDataManager.getLocalEndTime()
                        val extraTime = MmkvDataManager.getTrialVipEndTime()
                        val expired = Utils.isExpired(extraTime)
                        if (!expired) {
                            trialVipEndTime += (extraTime - Utils.currentTimeSeconds())
                            MmkvDataManager.setLocalEndTime(trialVipEndTime)
                        }
                        // TRIAL_VIP_END_TIME is written even when nothing was added, and then it
                        // holds the unchanged local end time.
                        secureStore.putLong("TRIAL_VIP_END_TIME", trialVipEndTime)
                    }
                }
                activity.setResult(Activity.RESULT_OK)
                activity.finish()
            } else {
                // On failure the signup button is re-enabled so the user can try again.
                activity.binding.signupButton.isEnabled = true
                Utils.showError(
                    activity,
                    result.exceptionOrNull()?.message,
                    activity.getString(R.string.error_signup)
                )
                result.exceptionOrNull()?.printStackTrace()
            }
            Unit
        }
        else -> null
    }
}
