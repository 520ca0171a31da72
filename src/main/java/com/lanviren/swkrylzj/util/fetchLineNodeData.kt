/*
 * Looks up node info for one line and returns a copy of the input marked as a success or a
 * failure, so callers get one result per line instead of an exception.
 */
package com.lanviren.swkrylzj.util

import com.lanviren.swkrylzj.util.SpeedTestManager.LineNodeData
import java.util.concurrent.CancellationException

/**
     * 获取线路节点数据
     */
    internal suspend fun SpeedTestManager.fetchLineNodeData(lineData: LineNodeData): LineNodeData {
        return try {
            val nodeInfo = getNodeInfoGlobally(lineData.lineId)
            if (nodeInfo != null) {
                lineData.copy(
                    nodeId = nodeInfo.nodeid,
                    nodeData = nodeInfo.nodedata,
                    isSuccess = true
                )
            } else {
                LogUtils.w("SpeedTestManager: 线路 ${lineData.lineId} 后台获取节点信息失败")
                lineData.copy(isSuccess = false)
            }
        } catch (e: Exception) {
            // Cancellation, including the timeout raised by fetchLineNodeDataWithSemaphore, is
            // rethrown so the coroutine stops, while any other error becomes a failed copy.
            if (e is CancellationException) {
                LogUtils.w("SpeedTestManager: 线路 ${lineData.lineId} 获取节点信息被取消: ${e.message}")
                throw e // 重新抛出CancellationException
            } else {
                LogUtils.e("SpeedTestManager: 线路 ${lineData.lineId} 后台获取节点信息异常: ${e.message}")
                lineData.copy(isSuccess = false)
            }
        }
    }
