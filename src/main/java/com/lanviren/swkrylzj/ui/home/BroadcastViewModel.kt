/*
 * Tracks an app-wide busy flag by listening for a non-exported broadcast with its own action and
 * setting YunbaoApplication.loadingState from the int extra "key". startMessageService clears the
 * flag, registers the receiver and then sends 1 to the service action. The replies that come back
 * set or clear the flag, and one of them also shows a failure toast. onCleared unregisters the
 * receiver, so startMessageService must have run first.
 */
package com.lanviren.swkrylzj.ui.home

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import com.hjq.toast.Toaster
import com.lanviren.swkrylzj.R
import com.lanviren.swkrylzj.YunbaoApplication
import com.lanviren.swkrylzj.util.MessageUtil

class BroadcastViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * 接收广播消息并更新状态
     */
    private val mMsgReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A null intent gives null, and a missing extra gives 0. Neither matches any branch,
            // so loadingState keeps its value.
            val paramValue = intent?.getIntExtra("key", 0)
            if (paramValue != null && paramValue == 11) {
                YunbaoApplication.loadingState.value = true
            } else if (paramValue != null && paramValue == 12) {
                YunbaoApplication.loadingState.value = false
            } else if (paramValue != null && paramValue == 31) {
                YunbaoApplication.loadingState.value = true
            } else if (paramValue != null && paramValue == 32) {
                // This is the only value that shows a toast; it also clears the flag like 12 and
                // 41.
                Toaster.show(R.string.toast_services_failure)
                YunbaoApplication.loadingState.value = false
            } else if (paramValue != null && paramValue == 41) {
                YunbaoApplication.loadingState.value = false
            }
        }
    }

    fun startMessageService() {
        // Cleared first so the flag reflects only replies that arrive after this call.
        YunbaoApplication.loadingState.value = false
        val receiverFilter = IntentFilter("com.lanviren.swkrylzj.action.activity")
        // On API 33+ the platform overload takes the flag directly; on older releases
        // ContextCompat applies the not-exported flag itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getApplication<YunbaoApplication>().registerReceiver(
                mMsgReceiver,
                receiverFilter,
                Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            ContextCompat.registerReceiver(getApplication(), mMsgReceiver, receiverFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
        }
        // Sent only after registration, so a reply cannot arrive before the receiver exists.
        MessageUtil.sendMessage(getApplication<Application>(), "com.lanviren.swkrylzj.action.service", 1)
    }

    override fun onCleared() {
        // Android throws IllegalArgumentException when unregistering a receiver that was never
        // registered.
        getApplication<YunbaoApplication>().unregisterReceiver(mMsgReceiver)
        super.onCleared()
    }
}
