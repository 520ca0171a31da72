/*
 * Responds to a speed test's callbacks for a HomeFragment by reading and changing that fragment's
 * fields directly. On success it stores the chosen node, labels the line and starts the V2Ray
 * service. On failure it picks a random enabled line from the stored line list, requests that
 * line's node info off the main thread, stores it in both stores and then starts the same service.
 * Every dead end goes to resetConnectionUi. Start and progress callbacks drive the progress
 * overlay through the shared speedTestProgressVisible flag. Binding access is guarded by isAdded
 * and a non-null binding.
 */
package com.lanviren.swkrylzj.ui

import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import com.hjq.toast.Toaster
import com.lanviren.swkrylzj.R
import com.lanviren.swkrylzj.model.NodeInfo
import com.lanviren.swkrylzj.network.ApiProvider
import com.lanviren.swkrylzj.service.YunbaoServiceManager
import com.lanviren.swkrylzj.storage.MmkvDataManager
import com.lanviren.swkrylzj.util.LogUtils
import com.lanviren.swkrylzj.util.SpeedTestManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 处理自动选择线路过程中的网络测速结果与回退逻辑：
 * - onSpeedTestComplete  — 选择最快线路成功后写入缓存并启动 V2Ray
 * - onSpeedTestFailed    — 回退到随机线路；无可用线路时重置 UI
 * - onSpeedTestProgress  — 测速进度更新；测速已停止时隐藏进度提示
 * - onSpeedTestStart     — 标记测速开始并将进度置为 0
 */
class HomeSpeedTestCallback(private val fragment: HomeFragment) : SpeedTestManager.SpeedTestCallback {

    /**
     * 重置连接 UI 到"未连接"状态并提示错误
     */
    fun resetConnectionUi() {
        // This is only called after the caller has checked that binding is non-null, so the
        // binding!! below relies on that check.
        fragment.buttonAnimationManager.stopAnimation()
        fragment.buttonAnimationManager.isAnimating = false
        // Both flags are cleared so the fragment's state matches the disconnected label set below.
        fragment.isConnecting = false
        fragment.isVpnStarting = false
        fragment.binding!!.powerStatus.text = fragment.getString(R.string.disconnected)
        fragment.buttonAnimationManager.setStatus(fragment.powerStatus, fragment.powerIcon, false)
        Toaster.show(R.string.error_line)
    }

    override fun onSpeedTestComplete(data: SpeedTestManager.LineNodeData?) {
        // The overlay is hidden before the attachment check, so the progress state is cleared even
        // if the fragment has since been detached.
        fragment.speedTestProgressVisible = false
        fragment.hideSpeedTestProgressOverlay()
        if (fragment.isAdded && fragment.binding != null) {
            // A null result means no usable line was found, and it ends in the same error reset as
            // a failure with nothing to fall back to.
            if (data != null) {
                // 将最快线路的节点信息写入缓存
                data.nodeData?.let {
                    // Each key is written only when its value is present. A missing nodeId leaves
                    // the earlier SELECTED_NODE_ID in place.
                    MmkvDataManager.serverMmkv?.encode("SELECTED_SERVER", it)
                }
                data.nodeId?.let {
                    MmkvDataManager.serverMmkv?.encode("SELECTED_NODE_ID", it.toInt())
                }
                fragment.binding!!.lineNameText.text = fragment.getString(R.string.auto_match_fastest_line)
                fragment.binding!!.lineIcon.setImageResource(R.drawable.home_line_icon)
                // The service is started only after both cache writes, so the node that starts is
                // the one just stored.
                YunbaoServiceManager.startV2Ray(fragment.requireContext())
            } else {
                resetConnectionUi()
            }
        }
    }

    override fun onSpeedTestFailed(error: String) {
        LogUtils.i("HomeFragment: 测速失败 - $error，尝试随机选择线路连接")
        fragment.speedTestProgressVisible = false
        fragment.hideSpeedTestProgressOverlay()
        if (fragment.isAdded && fragment.binding != null) {
            // 从线路列表中随机选择一条可用线路
            val lineInfo = MmkvDataManager.getLineInfo()
            if (lineInfo != null) {
                // Each entry pairs the line id as a string, used as the request's line_id, with a
                // display label.
                val availableLines = mutableListOf<Pair<String, String>>()
                lineInfo.vip.forEach { vipCategory ->
                    vipCategory.linelist.forEach { line ->
                        if (line.enable == 1) {
                            val displayId = line.id.toString()
                            // For example, country name "Japan" and line name "Tokyo" give the
                            // label "Japan-Tokyo".
                            val displayName = "${vipCategory.country.name}-${line.name}"
                            availableLines.add(Pair(displayId, displayName))
                        }
                    }
                }
                if (availableLines.isNotEmpty()) {
                    // 随机选择一条线路
                    val randomLine = availableLines.random()
                    val randomLineId = randomLine.first
                    val randomLineName = randomLine.second
                    // 获取随机线路的节点信息
                    fragment.viewLifecycleOwner.lifecycleScope.launch {
                        try {
                            withContext(Dispatchers.IO) {
                                // If the fragment is detached, requireContext throws. The catch
                                // below then finds isAdded false and skips the UI reset.
                                val context = fragment.requireContext().applicationContext
                                // 获取随机线路节点信息
                                val params = com.lanviren.swkrylzj.util.RequestHelper.buildCommonParams(context)
                                params.put("line_id", randomLineId)
                                val encrypted = com.lanviren.swkrylzj.util.RequestHelper.encryptRequest(params)
                                val response = ApiProvider.executeRequest(ApiProvider.apiService.getNodeInfo(encrypted.nValue, encrypted.body))
                                // The response is decrypted with the same nValue that encrypted
                                // this request.
                                val decryptedJson = com.lanviren.swkrylzj.util.RequestHelper.decryptResponse(response.bytes(), encrypted.nValue)
                                val nodeInfo = Gson().fromJson(decryptedJson, NodeInfo::class.java)
                                // Both a 200 code and a non-null result are required. Otherwise
                                // the throw below sends control to the catch and the UI reset.
                                if (nodeInfo.code == 200 && nodeInfo.result != null) {
                                    withContext(Dispatchers.Main) {
                                        // The check is repeated because the fragment may have been
                                        // detached during the network call.
                                        if (fragment.isAdded && fragment.binding != null) {
                                            // 将获取到的节点信息写入缓存
                                            MmkvDataManager.serverMmkv?.encode(
                                                "SELECTED_SERVER", nodeInfo.result.nodedata)
                                            MmkvDataManager.serverMmkv?.encode(
                                                "SELECTED_NODE_ID", nodeInfo.result.nodeid)
                                            // ============ 缓存随机选择的线路节点信息 ============
                                            val persistentMmkv = MmkvDataManager.secureStore
                                            persistentMmkv.putInt("FASTEST_NODE_ID", nodeInfo.result.nodeid)
                                            persistentMmkv.putString("FASTEST_NODE_DATA", nodeInfo.result.nodedata)
                                            persistentMmkv.putLong("FASTEST_NODE_CACHE_TIME", System.currentTimeMillis())
                                            // 24 * 60 * 60 * 1000 gives 86,400,000 ms, a one-day
                                            // cache lifetime stored next to the timestamp above.
                                            persistentMmkv.putLong("FASTEST_NODE_CACHE_DURATION", 24 * 60 * 60 * 1000L)
                                            fragment.binding!!.lineNameText.text = randomLineName
                                            fragment.binding!!.lineIcon.setImageResource(R.drawable.home_line_icon)
                                            // 启动VPN连接
                                            YunbaoServiceManager.startV2Ray(fragment.requireContext())
                                        }
                                    }
                                } else {
                                    throw Exception("获取节点信息失败: ${nodeInfo.message}")
                                }
                            }
                        } catch (e: Exception) {
                            if (fragment.isAdded && fragment.binding != null) {
                                resetConnectionUi()
                            }
                        }
                    }
                    // Returning here stops the code from falling through to the reset, because the
                    // coroutine now owns the outcome.
                    return
                }
            }
            // This is reached when there is no stored line list or no line has enable == 1.
            resetConnectionUi()
        }
    }

    override fun onSpeedTestProgress(progress: Int) {
        if (!fragment.isAdded || fragment.binding == null) return
        // A progress update can arrive after the test has stopped. In that case the overlay is
        // hidden instead of updated.
        if (!fragment.speedTestManager.isSpeedTestRunning()) {
            fragment.speedTestProgressVisible = false
            fragment.hideSpeedTestProgressOverlay()
            return
        }
        fragment.updateSpeedTestProgress(progress)
    }

    override fun onSpeedTestStart() {
        if (fragment.isAdded && fragment.binding != null) {
            fragment.speedTestProgressVisible = true
            // The bar starts at 0 so that it does not show a previous run's value.
            fragment.updateSpeedTestProgress(0)
        }
    }
}
