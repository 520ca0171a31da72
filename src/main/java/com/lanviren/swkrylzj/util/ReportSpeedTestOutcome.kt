/*
 * Reports the fastest line as completion, or else a failure using the outcome's message or a
 * default text.
 */
package com.lanviren.swkrylzj.util

private fun reportSpeedTestOutcome(
    outcome: SpeedTestManager.SpeedTestOutcome,
    callback: SpeedTestManager.SpeedTestCallback
) {
    outcome.fastestLine?.let {
        callback.onSpeedTestComplete(it)
    } ?: run {
        callback.onSpeedTestFailed(outcome.failureMessage ?: "测速失败")
    }
}
