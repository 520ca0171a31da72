/*
 * Updates HomeFragment's UI from an incoming value, with caseIndex choosing what the value means.
 * Cases 0 and 5 re-run the screen-size layout, and 4 refreshes the mode switch. Cases 1 and 3
 * render a Long count of seconds, and 2 applies a Boolean connected state. Any other index
 * refreshes the switch and wires its listeners. A value of the wrong type throws
 * ClassCastException. State is shared through the fragment's fields, such as lineSwitchToastShown
 * and isConnecting, and through MMKV keys for the trial end time and node-check failures.
 */
package unnamed

import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.lanviren.swkrylzj.R
import com.lanviren.swkrylzj.YunbaoApplication
import com.lanviren.swkrylzj.storage.MmkvDataManager
import com.lanviren.swkrylzj.ui.HomeFragment
import com.lanviren.swkrylzj.util.TimeUtils
import com.lanviren.swkrylzj.util.Utils
import com.lanviren.swkrylzj.util.showToast

/**
 * 状态变化回调，切换连接状态/到期时间相关 UI
 */
class HomeFragmentCallback(val fragment: HomeFragment, val caseIndex: Int) : Function1<Any, Unit> {
    override fun invoke(value: Any) {
        when (caseIndex) {

            0 -> {
                fragment.adjustLayoutForScreenSize()
            }
            1 -> {
                // Values above 86400 are multiplied by 1000 and passed to formatDate. 86400 and
                // below go unchanged to formatDurationHms. For example, 3600 is shown as a
                // duration, while 90000 becomes formatDate(90000000).
                val remainingTime = value as Long
                if (remainingTime > 86400) {
                    fragment.setPowerStatusText(TimeUtils.formatDate(remainingTime * 1000))
                } else {
                    fragment.setPowerStatusText(TimeUtils.formatDurationHms(remainingTime))
                }

            }
            2 -> {
                val state = value as Boolean
                // A running speed test is stopped and its overlay hidden before the connected UI
                // is drawn. The overlay is hidden only if its view is found and visible.
                if (state) {
                    fragment.speedTestManager.stopSpeedTestIfRunning()
                    fragment.speedTestProgressVisible = false
                    val toast = fragment.activity?.findViewById<TextView>(R.id.speed_test_progress_toast)
                    if (toast != null && toast.visibility == View.VISIBLE) {
                        fragment.hideSpeedTestProgressOverlay()
                    }

                    // The flag is written only when the user MMKV instance exists. If it is null,
                    // the write is skipped.
                    MmkvDataManager.getUserMmkv()?.encode("EVER_CONNECTED_VPN", true)

                    // The connected animation is started and then stopped before the icon is
                    // swapped to the on state. binding!! throws if the fragment's view binding is
                    // null.
                    fragment.buttonAnimationManager.playConnectedAnimation()
                    fragment.buttonAnimationManager.stopAnimation()
                    fragment.binding!!.power.setImageResource(R.drawable.action_icon_on)
                    fragment.binding!!.powerStatus.text = fragment.getString(R.string.connected)
                    fragment.binding!!.powerStatus.setTextColor(ContextCompat.getColor(fragment.requireContext(), R.color.signal_green))

                    // The stored server info is split on "|". The toast needs at least four
                    // fields. When the first field is "-1", the toast shows the auto-match text
                    // instead of field 3. For example, "-1|a|b|Tokyo" gives the auto-match text.
                    // updateSelectedLine still runs for any non-empty value, even with fewer
                    // fields.
                    val useServerInfo = MmkvDataManager.getUseServerInfo()
                    if (!useServerInfo.isNullOrEmpty()) {
                        val parts = useServerInfo.split("|")
                        if (parts.size >= 4) {
                            // lineSwitchToastShown: one line-switch toast per connection. The
                            // disconnect branch resets it.
                            if (!fragment.lineSwitchToastShown) {
                                val serverName = if (parts[0] == "-1") fragment.getString(R.string.auto_match_fastest_line) else parts[3]
                                fragment.requireContext().showToast(fragment.getString(R.string.line_switch_tips, serverName))
                                fragment.lineSwitchToastShown = true
                            }
                        }
                        fragment.updateSelectedLine(useServerInfo)
                    }
                    fragment.handlePendingNavigation()

                    // There are four outcomes. With active VIP, or with the trial already used,
                    // updateTrialStatus runs. If the trial is unused and a local end time above 0
                    // exists, that countdown resumes. If the trial is unused and no local end time
                    // exists, a new end time is created.
                    if (Utils.isVipActive()) {
                        fragment.updateTrialStatus()
                    } else if (!MmkvDataManager.getIsTrialVipUsed()) {
                        if (MmkvDataManager.getLocalEndTime() > 0) {
                            fragment.startTrialVipCountDown()
                        } else {
                            // 首次连接：按安装奖励时长设置试用 VIP 到期时间
                            val endTime = Utils.currentTimeSeconds() + MmkvDataManager.encryptedMmkv.getInt("INSTALL_REWARD_TIME", 3600)
                            // Both stores are written before the countdown starts.
                            MmkvDataManager.encryptedMmkv.putLong("TRIAL_VIP_END_TIME", endTime)
                            MmkvDataManager.setLocalEndTime(endTime)
                            fragment.startTrialVipCountDown()
                        }
                    } else {
                        fragment.updateTrialStatus()
                    }
                } else {
                    // The disconnect path clears the connecting and starting flags. It also resets
                    // lineSwitchToastShown so the next connection can show its toast again.
                    fragment.buttonAnimationManager.stopAnimation()
                    fragment.buttonAnimationManager.isAnimating = false
                    fragment.isConnecting = false
                    fragment.isVpnStarting = false
                    fragment.binding!!.powerStatus.text = fragment.getString(R.string.disconnected)
                    fragment.binding!!.powerStatus.setTextColor(ContextCompat.getColor(fragment.requireContext(), R.color.white))
                    fragment.buttonAnimationManager.setStatus(fragment.powerStatus, fragment.powerIcon, false)
                    fragment.lineSwitchToastShown = false

                    // If the user MMKV instance is null, the flag reads as false and the failure
                    // handler is skipped. The task id falls back to 0.
                    if (MmkvDataManager.getUserMmkv()?.decodeBool("NODE_CHECK_FAILED_STATUS", false) ?: false) {
                        val taskId = MmkvDataManager.getUserMmkv()?.decodeLong("NODE_CHECK_FAILED_TASK_ID", 0L) ?: 0L
                        fragment.handleNodeCheckFailure(taskId, "disconnect")
                    }
                }
            }

            3 -> {
                val endTime = value as Long
                // This uses the same 86400 split as case 1. Values from 1 to 86400 are shown as a
                // duration. -1 hides the VIP hint and end-time text. 0 and any other negative
                // value hide the status and show end_time_tips.
                if (endTime > 86400) {
                    fragment.setPowerStatusVisible(true)
                    fragment.setPowerStatusText(TimeUtils.formatDate(endTime * 1000))
                } else if (endTime > 0) {
                    fragment.setPowerStatusVisible(true)
                    fragment.setPowerStatusText(TimeUtils.formatDurationHms(endTime))
                } else if (endTime == -1L) {
                    val binding = fragment.binding
                    // Unlike the other branches, this one checks binding for null instead of using
                    // !!, so it does nothing after the view is gone.
                    if (binding != null) {
                        binding.vipHintView.visibility = View.INVISIBLE
                        binding.endTimeText.visibility = View.INVISIBLE
                        binding.endTimeText.text = ""
                    }
                } else {
                    fragment.setPowerStatusVisible(false)
                    fragment.setPowerStatusText(fragment.getString(R.string.end_time_tips))
                    // The dialog opens only when loadingState holds true. A null value counts as
                    // false.
                    if (YunbaoApplication.loadingState.value == true) {
                        Utils.showVipRequiredDialog(fragment.requireContext())
                    }
                }
            }

            4 -> {
                fragment.updateModeSwitchState()
            }

            5 -> {
                fragment.adjustLayoutForScreenSize()
            }

            else -> {
                // After the refresh, a touch listener is set on the thumb and click listeners on
                // the track and both labels. A track click always toggles. A label toggles only
                // when its mode is not already selected. For example, tapping tvModeFast while
                // selectedRouteMode is 0 does nothing.
                fragment.updateModeSwitchState()

                fragment.modeSwitchThumb.setOnTouchListener(ModeSwitchTouchListener(fragment, 1))
                fragment.modeSwitchTrack.setOnClickListener {
                    fragment.toggleRouteMode()
                }
                fragment.tvModeFast.setOnClickListener {
                    if (fragment.selectedRouteMode != 0) {
                        fragment.toggleRouteMode()
                    }
                }
                fragment.tvModeGlobal.setOnClickListener {
                    if (fragment.selectedRouteMode != 1) {
                        fragment.toggleRouteMode()
                    }
                }
            }
        }
    }
}
