/*
 * Fetches node data for every line concurrently, starting one async child per line, while a
 * three-permit semaphore limits how many fetches run at once. Results come back in the same order
 * as availableLines.
 */
package com.lanviren.swkrylzj.util

import com.lanviren.swkrylzj.util.SpeedTestManager.LineNodeData
import java.util.concurrent.Semaphore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
     * 预获取所有线路的节点数据
     */
    internal suspend fun CoroutineScope.fetchAllLineNodeData(
        availableLines: List<LineNodeData>,
        manager: SpeedTestManager): List<LineNodeData> {
        // 同时请求最多3个线路的节点数据
        val semaphore = Semaphore(3)

        // 为每个线路启动并发请求
        val deferredResults = availableLines.map { lineData ->
            async {
                // All children share the one semaphore.
                manager.fetchLineNodeDataWithSemaphore(semaphore, lineData)
            }
        }

        // 等待所有请求完成
        return deferredResults.awaitAll()
    }
