/*
 * Forwards a progress percentage to the callback, logging and swallowing any exception the
 * callback throws so the caller keeps running.
 */
package com.lanviren.swkrylzj.util

import com.lanviren.swkrylzj.util.SpeedTestManager.SpeedTestCallback

private fun reportSpeedTestProgress(
        callback: SpeedTestCallback,
        percent: Int
    ) {
        try {
            callback.onSpeedTestProgress(percent)
        } catch (e: Exception) {
            LogUtils.w("SpeedTestManager: 调用onSpeedTestProgress回调时发生异常: ${e.message}")
        }
   }
