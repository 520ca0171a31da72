package com.lanviren.swkrylzj.common

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.lanviren.swkrylzj.storage.MmkvDataManager
import com.lanviren.swkrylzj.util.LogUtils

/**
 * A changed clock, time zone or date invalidates the stored refresh time, so the home data is
 * loaded again from the server.
 */
class TimeChangedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        LogUtils.i("TimeChangedReceiver: ${intent.action}")
        MmkvDataManager.clearMainRefreshTime()
    }
}
