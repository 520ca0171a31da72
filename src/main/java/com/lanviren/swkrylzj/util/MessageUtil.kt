package com.lanviren.swkrylzj.util

import android.content.Context
import android.content.Intent

/**
 * In-app broadcasts carrying an int "key": the UI listens on the activity action, the VPN
 * service on the service action. Both receivers are not exported, so the intents stay in this
 * package.
 */
object MessageUtil {
    fun sendMsg2UI(context: Context, key: Int) {
        sendMessage(context, "com.lanviren.swkrylzj.action.activity", key)
    }

    fun sendMessage(context: Context, action: String, key: Int) {
        context.sendBroadcast(Intent(action).setPackage(context.packageName).putExtra("key", key))
    }
}
