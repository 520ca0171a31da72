/*
 * Shared helpers for signing, formatting, membership state kept in MmkvDataManager, VPN control
 * and the app's dialogs. Membership checks combine the stored user level with end times in epoch
 * seconds. clearLoginState, showVipRequiredDialog and showProgressDialog stop the VPN by
 * broadcasting key 4 on the service action; the first two do so only when
 * YunbaoApplication.loadingState is true. Most dialogs go through showDialog, which fills a
 * CommonDialogFragment with the shared title and cancel label; OpenActivityListener makes confirm
 * open a screen.
 */
package com.lanviren.swkrylzj.util

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.widget.ProgressBar
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import com.lanviren.swkrylzj.R
import com.lanviren.swkrylzj.YunbaoApplication
import com.lanviren.swkrylzj.common.CommonDialogFragment
import com.lanviren.swkrylzj.storage.MmkvDataManager
import com.lanviren.swkrylzj.ui.login.LoginActivity
import com.lanviren.swkrylzj.ui.product.ProductActivity
import java.security.MessageDigest

object Utils {

    /** Lowercase hex MD5 of the UTF-8 bytes. */
    fun md5(s: String): String =
        MessageDigest.getInstance("MD5").digest(s.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    /**
     * Gives the same MD5 as md5, so any ordering, such as concatenateParameters output, must
     * already be in s.
     */
    fun sign(s: String): String = md5(s)

    /** Entries sorted by key, each key=value (null as empty), joined with &. */
    fun concatenateParameters(params: Map<String, Any?>): String =
        params.toSortedMap().entries.joinToString("&") { "${it.key}=${it.value ?: ""}" }

    /**
     * A null versionName becomes an empty string.
     */
    fun versionName(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""

    /**
     * Adding 0.5 rounds to the nearest pixel: 5 dp at density 2.75 is 13.75, plus 0.5 is 14.25,
     * giving 14.
     */
    fun dpToPx(context: Context, dp: Int): Int =
        (dp * context.resources.displayMetrics.density + 0.5f).toInt()

    /** Current time in epoch seconds, the unit of every stored end time. */
    fun currentTimeSeconds(): Long = System.currentTimeMillis() / 1000

    /**
     * An end time equal to now already counts as expired, and an end time of 0 is always expired.
     */
    fun isExpired(endTime: Long): Boolean = endTime <= currentTimeSeconds()

    /**
     * A null or empty token means logged out.
     */
    fun isLoggedIn(): Boolean = !MmkvDataManager.getUserToken().isNullOrEmpty()

    /** Level 2 is a paid member. */
    fun hasPaidVip(): Boolean = MmkvDataManager.getUserLevel() == 2

    /**
     * Both must hold: paid level 2 and an end time still in the future.
     */
    fun isVipActive(): Boolean = hasPaidVip() && !isExpired(MmkvDataManager.getVipEndTime())

    /** The end time the home screen counts down to: the paid VIP end, else the local one. */
    fun getCurrentEndTime(): Long? =
        (if (isVipActive()) MmkvDataManager.getVipEndTime() else MmkvDataManager.getLocalEndTime())
            .takeIf { it > 0 }

    /**
     * Seconds are dropped. 90061 is 1 day (86400) with 3661 left, then 1 hour (3600) with 61 left,
     * then 1 minute. Units of zero are skipped, so 7200 shows only the hours part.
     */
    fun formatDuration(context: Context, seconds: Int): String {
        val parts = listOfNotNull(
            (seconds / 86400).takeIf { it > 0 }?.let { context.getString(R.string.duration_days, it) },
            (seconds % 86400 / 3600).takeIf { it > 0 }?.let { context.getString(R.string.duration_hours, it) },
            (seconds % 3600 / 60).takeIf { it > 0 }?.let { context.getString(R.string.duration_minutes, it) }
        )
        // Under 60 seconds, zero or negative input shows as 0 minutes.
        return parts.joinToString(" ").ifEmpty { context.getString(R.string.duration_minutes, 0) }
    }

    /** Flag drawable named flag_<icon>, or the placeholder flag when there is none. */
    fun getFlagResId(context: Context, icon: String): Int {
        // getIdentifier returns 0 when no drawable matches; icon "US" looks up flag_us.
        val id = context.resources.getIdentifier("flag_" + icon.lowercase(), "drawable", context.packageName)
        return if (id != 0) id else R.drawable.ic_flag_default
    }

    /** Asks the running VPN service to stop (key 4 on the service action). */
    fun stopVpn(context: Context) {
        // The broadcast is limited to this package, and only the service action's receiver gets
        // it.
        MessageUtil.sendMessage(context, "com.lanviren.swkrylzj.action.service", 4)
    }

    /**
     * VpnService.prepare returns null once this app already holds VPN consent; the application
     * context lets this run from anywhere.
     */
    fun hasVpnPermission(): Boolean = VpnService.prepare(YunbaoApplication.application) == null

    /**
     * Only the explanation dialog is shown here; the listener's confirm must start the system
     * request.
     */
    fun requestVpnPermission(context: Context, fragmentManager: FragmentManager, listener: CommonDialogFragment.DialogClickListener) {
        showDialog(context, fragmentManager, R.string.dialog_vpn_permission_msg, R.string.confirm, listener, "VpnPermissionDialog")
    }

    /** Ends the login: token (kept from being restored), user info and paid VIP time; a running VPN stops. */
    fun clearLoginState(context: Context) {
        MmkvDataManager.removeUserToken(isActivateBind = true)
        // When getUserMmkv returns null, these three keys stay as they are.
        MmkvDataManager.getUserMmkv()?.apply {
            remove("USER_NAME")
            remove("USER_LEVEL")
            remove("VIP_TYPE")
        }
        // The VIP end time is in secureStore, so it is removed separately. The local end time is
        // kept, so getCurrentEndTime can still return it.
        MmkvDataManager.secureStore.remove("VIP_END_TIME")
        // A true loading state is taken to mean the VPN is running; only then is the stop sent.
        if (YunbaoApplication.loadingState.value == true) stopVpn(context)
    }

    /** The stored token is no longer valid: the login ends and the user is told to log in again. */
    fun showLoginRequired(context: Context) {
        // The state is cleared before the toast, so the user is already logged out when told.
        clearLoginState(context)
        Toast.makeText(context, R.string.login_expired, Toast.LENGTH_LONG).show()
    }

    fun showError(context: Context?, message: String?, fallback: String) {
        // A null context returns without showing anything.
        context ?: return
        // A null or blank message shows fallback instead.
        Toast.makeText(context, message?.takeIf { it.isNotBlank() } ?: fallback, Toast.LENGTH_SHORT).show()
    }

    fun shareApp(context: Context, text: String) {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        val chooser = Intent.createChooser(send, context.getString(R.string.share_app))
        // A context that is not an Activity needs NEW_TASK to start an activity.
        if (context !is Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(chooser)
    }

    fun showLoginDialog(context: Context, fragmentManager: FragmentManager, listener: CommonDialogFragment.DialogClickListener) {
        showDialog(context, fragmentManager, R.string.dialog_login_msg, R.string.login_or_signup, listener, "LoginDialog")
    }

    /**
     * The caller supplies the message, and confirm opens LoginActivity.
     */
    fun showKickedDialog(context: Context, fragmentManager: FragmentManager, message: String) {
        CommonDialogFragment.newInstance(
            context.getString(R.string.dialog_title), message, context.getString(R.string.cancel),
            context.getString(R.string.login), OpenActivityListener(context, LoginActivity::class.java)
        ).show(fragmentManager, "KickedDialog")
    }

    /**
     * Without a listener, confirm opens ProductActivity.
     */
    fun showVipDialog(context: Context, fragmentManager: FragmentManager, listener: CommonDialogFragment.DialogClickListener? = null) {
        showDialog(context, fragmentManager, R.string.dialog_vip_msg, R.string.get_vip,
            listener ?: OpenActivityListener(context, ProductActivity::class.java), "VipDialog")
    }

    /**
     * The caller supplies both the message and the confirm label; confirm opens ProductActivity.
     */
    fun showVipEndDialog(context: Context, fragmentManager: FragmentManager, message: String, confirmText: String) {
        CommonDialogFragment.newInstance(
            context.getString(R.string.dialog_title), message, context.getString(R.string.cancel),
            confirmText, OpenActivityListener(context, ProductActivity::class.java)
        ).show(fragmentManager, "VipEndDialog")
    }

    /** No time left while connected: the VPN stops and the user is offered VIP. */
    fun showVipRequiredDialog(context: Context) {
        // The stop is sent before the context check, so the VPN stops even when no dialog can be
        // shown.
        if (YunbaoApplication.loadingState.value == true) stopVpn(context)
        // Only a FragmentActivity can host the dialog; any other context returns here.
        val fragmentManager = (context as? FragmentActivity)?.supportFragmentManager ?: return
        showDialog(context, fragmentManager, R.string.dialog_vip_required_msg, R.string.get_vip,
            OpenActivityListener(context, ProductActivity::class.java), "VipRequiredDialog")
    }

    /** Offers the install trial once; INSTALL_TRIAL_OFFERED keeps it from showing again. */
    fun showTrialDialog(context: Context, fragmentManager: FragmentManager) {
        // The flag is written before the dialog is shown, so it is set even if showing fails.
        MmkvDataManager.getUserMmkv()?.encode("INSTALL_TRIAL_OFFERED", true)
        // The default of 3600 seconds is formatted as 1 hour.
        val reward = formatDuration(context, MmkvDataManager.secureStore.getInt("INSTALL_REWARD_TIME", 3600))
        // The cancel label is empty, and NoActionListener makes confirm just close the dialog.
        CommonDialogFragment.newInstance(
            context.getString(R.string.dialog_title), context.getString(R.string.dialog_trial_msg, reward),
            "", context.getString(R.string.ok), NoActionListener
        ).show(fragmentManager, "TrialDialog")
    }

    /** Stops the VPN behind a progress dialog that closes once the service reports it stopped. */
    fun showProgressDialog(context: Context) {
        // Not cancelable, so only the state turning false closes it.
        val dialog = AlertDialog.Builder(context).setView(ProgressBar(context)).setCancelable(false).show()
        val state = YunbaoApplication.loadingState
        // The observer is added before stopVpn, so a fast stop is not missed. If the state already
        // holds false, observeForever delivers that value at once and the dialog closes straight
        // away.
        state.observeForever(object : Observer<Boolean> {
            override fun onChanged(value: Boolean) {
                if (!value) {
                    // The observer removes itself on the first false, so later state changes do
                    // not reach it.
                    state.removeObserver(this)
                    if (dialog.isShowing) dialog.dismiss()
                }
            }
        })
        stopVpn(context)
    }

    /**
     * Shared shape for the standard dialogs: the common title and cancel label, with the message
     * and confirm label chosen by the caller.
     */
    private fun showDialog(
        context: Context, fragmentManager: FragmentManager, messageId: Int, confirmId: Int,
        listener: CommonDialogFragment.DialogClickListener, tag: String
    ) {
        CommonDialogFragment.newInstance(
            context.getString(R.string.dialog_title), context.getString(messageId),
            context.getString(R.string.cancel), context.getString(confirmId), listener
        ).show(fragmentManager, tag)
    }

    /**
     * Confirm starts target from the stored context; cancel does nothing.
     */
    private class OpenActivityListener(val context: Context, val target: Class<out Activity>) :
        CommonDialogFragment.DialogClickListener {
        override fun onConfirm() {
            context.startActivity(Intent(context, target))
        }

        override fun onCancel() {}
    }

    /**
     * Stateless, so one shared object serves every dialog that needs no action.
     */
    private object NoActionListener : CommonDialogFragment.DialogClickListener {
        override fun onConfirm() {}
        override fun onCancel() {}
    }
}
