/*
 * Measures each line's latency one at a time through the V2Ray core and turns the JSON replies
 * into SpeedTestResult entries. The manager is checked before the start and before each line. One
 * deadline, set from batchTimeoutMs, caps the whole loop rather than each line. Each line
 * attempted bumps the manager's progress counter. A stop before the start, a missing V2Ray
 * instance or an uncaught exception gives an empty list. A stop or timeout mid-loop returns what
 * was collected so far.
 */
package com.lanviren.swkrylzj.util

import android.os.SystemClock
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lanviren.swkrylzj.service.YunbaoServiceManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

private suspend fun CoroutineScope.runV2RayBatchSpeedTest(
    manager: SpeedTestManager,
    lineDataList: List<SpeedTestManager.LineNodeData>,
    batchTimeoutMs: Long
): List<SpeedTestManager.SpeedTestResult> {
    LogUtils.d("SpeedTestManager: 开始V2Ray测速，共 ${lineDataList.size} 条线路")

    // 检查是否应该继续测速
    if (!manager.shouldContinueSpeedTest()) {
        LogUtils.w("SpeedTestManager: 测速开始前检查，不应继续测速，返回空结果")
        return emptyList()
    }

    return try {
        val v2RayPoint = YunbaoServiceManager.getV2RayPoint()
        if (v2RayPoint == null) {
            LogUtils.w("SpeedTestManager: V2RayPoint实例为null，无法进行V2Ray测速")
            return emptyList()
        }

        val gson = Gson()
        val listType = object : TypeToken<List<SpeedTestManager.SpeedTestResultV2Ray>>() {}.type
        // The deadline is fixed once, so later lines get only the time earlier ones left. For
        // example, with 10000 ms and a first line taking 4000 ms, about 6000 ms remain for the
        // second.
        val v2RayDeadline = SystemClock.elapsedRealtime() + batchTimeoutMs
        val results = mutableListOf<SpeedTestManager.SpeedTestResult>()
        var v2rayJson: String?

        LogUtils.d("SpeedTestManager: 调用V2Ray测速接口，并发数: 1")

        // 逐条线路进行V2Ray实测
        for (eachNode in lineDataList) {
            // isActive catches coroutine cancellation, and shouldContinueSpeedTest catches a stop
            // from the manager. Either one ends the loop but keeps the results gathered so far.
            if (!isActive || !manager.shouldContinueSpeedTest()) {
                LogUtils.w("SpeedTestManager: V2Ray测速进行中协程被取消或测速已停止")
                break
            }

            val remainingTimeout = v2RayDeadline - SystemClock.elapsedRealtime()
            if (remainingTimeout <= 0L) {
                LogUtils.w("SpeedTestManager: V2Ray测速剩余时间不足，停止后续测速")
                break
            }

            // Each line is wrapped in a one-element JSON array for the batch call.
            val nodeArray = gson.toJson(listOf(eachNode))
            v2rayJson = try {
                // The call gets the time left until the shared deadline, never less than 1 ms.
                v2RayPoint.batchMeasureDelayWithTimeout(
                    nodeArray,
                    "https://www.gstatic.com/generate_204",
                    1,
                    remainingTimeout.coerceAtLeast(1L)
                )
            } catch (e: Exception) {
                // A throwing call is logged and replaced by an empty string, so the loop goes on
                // to the next line.
                LogUtils.e("SpeedTestManager: V2Ray单条测速异常: ${e.message}")
                ""
            }

            val parsed: List<SpeedTestManager.SpeedTestResultV2Ray> = try {
                gson.fromJson(v2rayJson, listType)
            } catch (e: Exception) {
                LogUtils.e("SpeedTestManager: 解析V2Ray测速结果失败: ${e.message}")
                emptyList()
            }

            // With nothing parsed, the line is recorded as failed with Long.MAX_VALUE as ping, a
            // value no real delay can exceed. The log names it by nodeId, or by lineId when nodeId
            // is null.
            if (parsed.isEmpty()) {
                val nodeIdentifier = eachNode.nodeId ?: eachNode.lineId
                LogUtils.w("SpeedTestManager: 线路 $nodeIdentifier V2Ray测速失败: 无结果")
                results.add(
                    SpeedTestManager.SpeedTestResult(
                        lineNodeData = eachNode,
                        pingTime = Long.MAX_VALUE,
                        isSuccess = false,
                        failureReason = "测速失败"
                    )
                )
            } else {
                // Line data is rebuilt from each V2Ray reply entry instead of reusing eachNode.
                // Failed entries also get Long.MAX_VALUE and keep the reported error as their
                // reason.
                parsed.forEach { item ->
                    val lineData = item.toLineNodeData()
                    val delay = if (item.success) item.delay else Long.MAX_VALUE
                    if (item.success) {
                        LogUtils.d("SpeedTestManager: 线路 ${item.nodeId} V2Ray测速成功，耗时: ${item.delay}ms")
                    } else {
                        LogUtils.w("SpeedTestManager: 线路 ${item.nodeId} V2Ray测速失败: ${item.error}")
                    }
                    results.add(
                        SpeedTestManager.SpeedTestResult(
                            lineNodeData = lineData,
                            pingTime = delay,
                            isSuccess = item.success,
                            failureReason = if (!item.success) item.error else null
                        )
                    )
                }
            }

            // Progress grows by one for each line attempted, whether it passed or failed. Lines
            // skipped by a break are not counted.
            manager.incrementSpeedTestProgressCompleted()
        }

        LogUtils.d("SpeedTestManager: V2Ray测速结果转换完成，成功: ${results.count { it.isSuccess }}, 失败: ${results.count { !it.isSuccess }}")
        results

    } catch (e: Exception) {
        // An exception here drops any results already collected, and the function returns an empty
        // list.
        LogUtils.e("SpeedTestManager: V2Ray测速异常: ${e.message}")
        e.printStackTrace()
        emptyList()
    }
}
