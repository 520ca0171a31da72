/*
 * Requests node details for one line. It builds the common params, adds the line id, encrypts
 * them, sends them through the API service, decrypts the reply and parses it as NodeInfo. Only
 * code 200 gives back its result. Any other code, or an exception at any step, is logged and
 * becomes null.
 */
package com.lanviren.swkrylzj.util

import com.google.gson.Gson
import com.lanviren.swkrylzj.YunbaoApplication
import com.lanviren.swkrylzj.exception.BusinessKickedException
import com.lanviren.swkrylzj.model.NodeInfo
import com.lanviren.swkrylzj.network.ApiProvider

/**
 * 全局获取节点信息（用于获取特定线路的节点信息）
 */
suspend fun fetchNodeInfoGlobally(lineId: String): NodeInfo.Result? {
    return try {
        val app = YunbaoApplication.application
        val context = app.applicationContext
        val params = RequestHelper.buildCommonParams(context)
        params["line_id"] = lineId

        val requestData = RequestHelper.encryptRequest(params)

        val responseBody = ApiProvider.executeRequest(
            ApiProvider.apiService.getNodeInfo(
                requestData.nValue,
                requestData.body
            )
        )

        // The reply is decrypted with the nValue of the same encrypted request, so both must come
        // from one encryptRequest call.
        val decrypted = RequestHelper.decryptResponse(responseBody.bytes(), requestData.nValue)
        LogUtils.d("SpeedTestManager: 全局获取节点信息响应 for lineId $lineId: $decrypted")

        val nodeInfo = Gson().fromJson(decrypted, NodeInfo::class.java)

        if (nodeInfo.code == 200) {
            nodeInfo.result
        } else {
            LogUtils.w("SpeedTestManager: 全局获取节点信息失败 - code: ${nodeInfo.code}, message: ${nodeInfo.message}")

            // 针对错误码6666的特殊处理
            if (nodeInfo.code == BusinessKickedException.CODE) {
                // The kicked-out code only adds a log line; the function still returns null as for
                // other failures.
                LogUtils.w("SpeedTestManager: 用户被踢出，跳过当前线路: $lineId")
            }

            null
        }
    } catch (e: Exception) {
        LogUtils.e("SpeedTestManager: 全局获取节点信息异常 for lineId $lineId: ${e.message}")
        null
    }
}
