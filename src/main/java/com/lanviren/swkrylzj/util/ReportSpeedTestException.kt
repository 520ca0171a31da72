/*
 * Turns an exception into a failure callback carrying its message.
 */
package com.lanviren.swkrylzj.util

private fun reportSpeedTestException(
    callback: SpeedTestManager.SpeedTestCallback,
    e: Exception
) {
    callback.onSpeedTestFailed("测速过程异常: ${e.message}")
}
