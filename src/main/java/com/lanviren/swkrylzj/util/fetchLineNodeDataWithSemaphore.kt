/*
 * Runs one line fetch under a shared permit with a three-second limit, and turns a timeout into a
 * failed copy of the line.
 */
package com.lanviren.swkrylzj.util

import com.lanviren.swkrylzj.util.SpeedTestManager.LineNodeData
import java.util.concurrent.Semaphore

import kotlinx.coroutines.withTimeoutOrNull

/**
     * 带信号量控制的节点数据获取
     */
    internal suspend fun SpeedTestManager.fetchLineNodeDataWithSemaphore(
        semaphore: Semaphore,
        lineData: LineNodeData
    ): LineNodeData {
        semaphore.acquire()
        return try {
            // 添加超时保护（3秒）
            withTimeoutOrNull(3000L) {
                fetchLineNodeData(lineData)
            } ?: run {
                LogUtils.w("SpeedTestManager: 线路 ${lineData.lineId} 后台获取节点信息超时")
                lineData.copy(isSuccess = false)
            }
        } finally {
            // Releasing in finally returns the permit even on timeout or cancellation, so later
            // lines are not left waiting.
            semaphore.release()
        }
    }
