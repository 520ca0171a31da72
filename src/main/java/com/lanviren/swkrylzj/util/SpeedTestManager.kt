/*
 * Runs a one-at-a-time latency test over the enabled VIP lines and reports the fastest one through
 * SpeedTestCallback. performSpeedTestFlow first answers from a stored fastest node if its cache
 * window has not expired; otherwise processAvailableLinesForSpeedTest collects the lines and
 * launches a background run. The run fetches node info, passes the lines through the V2Ray point
 * for processing, batch-measures their delay, then picks and stores the fastest line. The running
 * flag, the current job and the progress counters are shared by the run, the progress reminder and
 * stopSpeedTestIfRunning. Clearing the flag is how a stop reaches the run: later checks see it and
 * end the run without a result callback.
 */
package com.lanviren.swkrylzj.util

import android.content.Context
import android.os.SystemClock
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lanviren.swkrylzj.model.LineInfo
import com.lanviren.swkrylzj.model.NodeInfo
import com.lanviren.swkrylzj.service.YunbaoServiceManager
import com.lanviren.swkrylzj.storage.MmkvDataManager
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 测速管理器
 * 封装异步测速流程，提供统一的测速接口
 */
class SpeedTestManager {
    
    /**
     * Both the total budget and the batch cap are 45 s, so the batch is in practice limited by
     * what remains of the total, less the margin.
     */
    companion object {
        private const val NODE_INFO_REQUEST_TIMEOUT_MS = 3000L
        private const val MAX_CONCURRENT_NODE_REQUESTS = 3
        private const val MAX_CONCURRENT_V2RAY_TESTS = 1
        /**
         * A VIP group whose country icon parses to exactly this integer is skipped; icons that are
         * not numeric parse to null and are kept.
         */
        private const val EXCLUDED_COUNTRY_ICON_VALUE = 612
        
        // 总超时：整个测速流程的总超时时间
        private const val SPEED_TEST_TOTAL_TIMEOUT_MS = 45_000L
        
        // 批量测速超时配置（V2Ray批量测速阶段）
        private const val SPEED_TEST_BATCH_TIMEOUT_MS = 45_000L  // 批量测速单独超时（毫秒）
        // Time kept back from the batch for returning its results before the total timeout.
        private const val SPEED_TEST_RESULT_MARGIN_MS = 1_000L
        
        // 进度提醒间隔
        private const val SPEED_TEST_PROGRESS_INTERVAL_MS = 1000L  // 每1000ms提醒一次进度
        
        // 懒加载单例对象
        val shared: SpeedTestManager by lazy { SpeedTestManager() }
    }
    
    // 测速相关变量
    private var progressReminderJob: Job? = null
    /**
     * Holds the current run's job so that stopSpeedTestIfRunning can cancel it, and so that a
     * run's finally block can tell whether it is still the current run.
     */
    private var speedTestJob: Job? = null
    /**
     * Set when a run starts and cleared on completion, failure or stop; shouldContinueSpeedTest
     * reads it, so it also serves as the stop signal checked between stages.
     */
    private val isSpeedTestRunning = AtomicBoolean(false)
    
    // 进度跟踪
    private val speedTestProgressPercent = AtomicInteger(0)
    /**
     * Total is set once the number of testable lines is known; completed counts results as they
     * are mapped, and the percent is derived from the two.
     */
    private val speedTestProgressTotal = AtomicInteger(0)
    private val speedTestProgressCompleted = AtomicInteger(0)
    
    /**
     * 测速结果数据类（使用v2ray测速）
     */
    data class SpeedTestResultV2Ray(
        val lineId: String,
        val nodeId: Int?,
        val nodeData: String?,
        val nodeInfo: String?,
        val delay: Long,
        val success: Boolean,
        val error: String? = null
    ) {
        /**
         * 转换为 LineNodeData
         */
        fun toLineNodeData(): LineNodeData {
            // Delay and error are not carried over; performSpeedTest keeps them in the
            // SpeedTestResult built alongside.
            return LineNodeData(
                lineId = lineId,
                nodeId = nodeId,
                nodeData = nodeData,
                nodeInfo = nodeInfo,
                isSuccess = success
            )
        }
    }
    
    /**
     * 线路节点数据类（包含Java处理的线路数据）
     */
    data class LineNodeData(
        val lineId: String,
        val nodeId: Int? = null,
        val nodeData: String? = null,
        val nodeInfo: String? = null,
        val isSuccess: Boolean = false
    )
    
    /**
     * 测速结果数据类
     */
    data class SpeedTestResult(
        val lineNodeData: LineNodeData,
        val pingTime: Long,
        val isSuccess: Boolean,
        val failureReason: String? = null
    )

    /**
     * Runs on the IO dispatcher and gives up after 3 000 ms, so a null result covers both a
     * timeout and a null returned by fetchNodeInfoGlobally.
     */
    internal suspend fun getNodeInfoGlobally(lineId: String): NodeInfo.Result? {
        return withContext(Dispatchers.IO) {
            withTimeoutOrNull(NODE_INFO_REQUEST_TIMEOUT_MS) {
                fetchNodeInfoGlobally(lineId)
            }
        }
    }
    
    /**
     * 测速回调接口
     */
    interface SpeedTestCallback {
        /**
         * 测速开始回调
         */
        fun onSpeedTestStart()
        
        /**
         * 测速进度更新回调
         * @param progressPercent 进度百分比 (0-100)
         */
        fun onSpeedTestProgress(progressPercent: Int)
        
        /**
         * 测速完成回调
         * @param fastestLine 最快的线路节点数据
         */
        fun onSpeedTestComplete(fastestLine: LineNodeData?)
        
        /**
         * 测速失败回调
         * @param error 错误信息
         */
        fun onSpeedTestFailed(error: String)
    }

    /**
     * Each caller sets exactly one field non-null. A null failureMessage with no line
     * falls back to a default text when reported.
     */
    data class SpeedTestOutcome(
        val fastestLine: LineNodeData?,
        val failureMessage: String?
    )

    private fun currentSpeedTestProgressPercent(): Int {
        return speedTestProgressPercent.get()
    }

    /**
     * Called at every start and on stop, so a new run never shows the percent left over from an
     * earlier one.
     */
    private fun resetSpeedTestProgress() {
        speedTestProgressTotal.set(0)
        speedTestProgressCompleted.set(0)
        speedTestProgressPercent.set(0)
    }

    /**
     * A negative total becomes 0, which leaves the percent at 0 and makes every later increment a
     * no-op.
     */
    private fun initSpeedTestProgress(total: Int) {
        val safeTotal = total.coerceAtLeast(0)
        speedTestProgressTotal.set(safeTotal)
        speedTestProgressCompleted.set(0)
        updateSpeedTestProgress(safeTotal, 0)
    }

    /**
     * Ignored while total is 0, i.e. before initSpeedTestProgress or after a reset by stop.
     * Example: with total 4, the third call yields completed 3 and a percent of 75.
     */
    internal fun incrementSpeedTestProgressCompleted() {
        val total = speedTestProgressTotal.get()
        if (total <= 0) return
        val completed = speedTestProgressCompleted.incrementAndGet()
        updateSpeedTestProgress(total, completed)
    }
    
    /**
     * 处理可用线路列表进行测速
     * 统一管理后续大部分操作，包括线路处理、筛选、测速等
     * @param lineInfoList 线路信息列表
     * @param callback 测速回调
     * @return 是否成功启动测速流程
     */
    private fun processAvailableLinesForSpeedTest(lineInfoList: LineInfo.Result, callback: SpeedTestCallback): Boolean {
        // 过滤VIP优先线路
        val vipLines = lineInfoList.vip
        
        // 提取可用线路信息（只检查线路是否启用）
        val lineDataList = mutableListOf<LineNodeData>()
        
        // 处理VIP优先线路（国家图标不等于指定值）
        for (vipItem in vipLines) {
            if (vipItem.country.icon.toIntOrNull() == EXCLUDED_COUNTRY_ICON_VALUE) {
                continue
            }
            
            // Every line of a non-excluded group with enable == 1 is queued by its id alone; node
            // fields stay null until runSpeedTestFlow fetches them.
            val lineItems = vipItem.linelist
            for (lineItem in lineItems) {
                // 只检查线路是否启用，不进行节点筛选
                if (lineItem.enable == 1) {
                    lineDataList.add(LineNodeData(lineId = lineItem.id.toString()))
                }
            }
        }
        
        // 检查是否有可用线路
        if (lineDataList.isEmpty()) {
            // False here makes the caller report that there are no lines, unless a run is already
            // in progress.
            return false
        }

        // A flag left set without an active job is treated as stale and cleared so a new run can
        // start; with an active job this returns false, and the caller then returns silently
        // because the flag is still set.
        if (isSpeedTestRunning.get()) {
            if (speedTestJob?.isActive == true) {
                return false
            }
            isSpeedTestRunning.set(false)
            speedTestJob = null
        }
        
        // 标记测速开始并重置进度状态
        isSpeedTestRunning.set(true)
        resetSpeedTestProgress()

        // 通知回调测速开始
        try {
            // Invoked on the caller's thread, before the background run exists; an exception here
            // is only logged and does not prevent the run.
            callback.onSpeedTestStart()
        } catch (e: Exception) {
            LogUtils.w("SpeedTestManager: 调用onSpeedTestStart回调时发生异常: ${e.message}")
        }

        // 在后台异步处理测速流程
        var partialSpeedTestResults: List<SpeedTestResult> = emptyList()

        // 启动超时计时
        val startTimeMs = SystemClock.elapsedRealtime()
        // The deadline uses elapsedRealtime, which counts monotonically, so wall-clock changes do
        // not shorten or extend the budget.
        val deadlineMs = startTimeMs + SPEED_TEST_TOTAL_TIMEOUT_MS

        // Each run gets a fresh scope with a SupervisorJob; the launched job becomes the run's
        // identity, compared in the finally block below.
        speedTestJob = CoroutineScope(Dispatchers.IO + SupervisorJob()).launch {
            // 启动进度提醒定时器
            startProgressReminder(this, callback)
            try {
                // runSpeedTestFlow always returns an outcome, so null here means only that the
                // total timeout fired.
                val outcome = withTimeoutOrNull(SPEED_TEST_TOTAL_TIMEOUT_MS) {
                    runSpeedTestFlow(lineDataList, deadlineMs) { partialSpeedTestResults = it }
                }

                // Cancels the batch that may still be in progress in the V2Ray point; cancelling
                // the coroutine alone does not stop that call.
                if (outcome == null) {
                    // 超时：取消当前批量测速
                    YunbaoServiceManager.getV2RayPoint()?.cancelBatchMeasureDelay()
                }

                // After a stop the flag is already false, so the run ends without any result
                // callback.
                if (!isActive || !isSpeedTestRunning.get()) {
                    return@launch
                }

                // partialSpeedTestResults is filled only after performSpeedTest returns; if the
                // timeout struck before that, the list is empty and the outcome is a plain
                // timeout.
                val resolved = outcome ?: buildTimeoutOutcome(partialSpeedTestResults)

                // 停止进度提醒定时器
                progressReminderJob?.cancel()
                // The reminder is cancelled before the flag is cleared, so no progress callback
                // arrives after the final one.
                progressReminderJob = null

                // 标记测速结束（在切换到主线程执行回调前标记）
                isSpeedTestRunning.set(false)

                // 切换到主线程执行回调
                withContext(Dispatchers.Main) {
                    // A non-null line is always treated as success, whatever failureMessage holds.
                    if (resolved.fastestLine != null) {
                        try {
                            callback.onSpeedTestComplete(resolved.fastestLine)
                        } catch (e: Exception) {
                            val message = e.message ?: "未知错误"
                            LogUtils.w("SpeedTestManager: 调用onSpeedTestComplete回调时发生异常: $message")
                        }
                    } else {
                        try {
                            callback.onSpeedTestFailed(resolved.failureMessage ?: "未找到可用节点")
                        } catch (callbackException: Exception) {
                            val message = callbackException.message ?: "未知错误"
                            LogUtils.w("SpeedTestManager: 调用onSpeedTestFailed回调时发生异常: $message")
                        }
                    }
                }
            } catch (e: CancellationException) {
                // 协程取消，正常退出，不需要处理异常
                LogUtils.w("SpeedTestManager: 测速任务被取消: ${e.message}")
            } catch (e: Exception) {
                // Reached by failures outside the handled stages, such as a node fetch or the
                // batch call throwing; these are reported as failures with the exception's
                // message.
                LogUtils.e("SpeedTestManager: 测速流程异常: ${e.message}")

                // Same guard as the success path: a stopped or cancelled run reports nothing.
                if (!isActive || !isSpeedTestRunning.get()) {
                    return@launch
                }

                // 停止进度提醒定时器
                progressReminderJob?.cancel()
                progressReminderJob = null

                // 标记测速结束
                isSpeedTestRunning.set(false)

                // 切换到主线程执行回调
                withContext(Dispatchers.Main) {
                    val errorMessage = e.message ?: "未知错误"
                    try {
                        callback.onSpeedTestFailed("测速过程中发生异常: $errorMessage")
                    } catch (callbackException: Exception) {
                        val message = callbackException.message ?: "未知错误"
                        LogUtils.w("SpeedTestManager: 调用onSpeedTestFailed回调时发生异常: $message")
                    }
                }
            } finally {
                // Only while this run is still the current one: a stopped run that ends late
                // leaves a newer run's flag, job and reminder alone.
                if (speedTestJob === coroutineContext[Job]) {
                    // 确保进度提醒定时器被停止
                    progressReminderJob?.cancel()
                    progressReminderJob = null
                    // 确保标记已重置
                    isSpeedTestRunning.set(false)
                    // 清理 Job 引用，释放资源
                    speedTestJob = null
                }
            }
        }
        
        // True means a background run was launched; its outcome arrives only through the callback.
        return true
    }

    /**
     * Checks the deadline and the stop flag between stages. A stop throws CancellationException,
     * which the launching coroutine logs without calling back. Every other early exit returns an
     * outcome carrying a failure message.
     */
    internal suspend fun runSpeedTestFlow(
        availableLines: List<LineNodeData>,
        deadlineMs: Long,
        onPartialResults: (List<SpeedTestResult>) -> Unit
    ): SpeedTestOutcome {
        // 1) 并发获取节点信息（限流并发：最多MAX_CONCURRENT_NODE_REQUESTS个，超时NODE_INFO_REQUEST_TIMEOUT_MS）
        val nodeDataResults = coroutineScope {
            // At most three fetches run at once, each capped at 3 s; with 7 lines the worst case
            // is three waves, about 9 s.
            val semaphore = Semaphore(MAX_CONCURRENT_NODE_REQUESTS)
            availableLines.map { lineData ->
                async {
                    semaphore.withPermit {
                        val nodeInfo = getNodeInfoGlobally(lineData.lineId)
                        if (nodeInfo != null) {
                            LineNodeData(
                                lineId = lineData.lineId,
                                nodeId = nodeInfo.nodeid,
                                nodeData = nodeInfo.nodedata,
                                isSuccess = true
                            )
                        } else {
                            // A failed or timed-out fetch keeps its line id but is marked
                            // unsuccessful, so the filter below drops it.
                            LineNodeData(
                                lineId = lineData.lineId,
                                nodeId = null,
                                nodeData = null,
                                isSuccess = false
                            )
                        }
                    }
                }
            }.awaitAll()
        }

        // 2) 筛选成功节点
        val successfulLines = nodeDataResults.filter { it.isSuccess }
        if (successfulLines.isEmpty()) {
            return SpeedTestOutcome(null, "无法获取节点信息")
        }

        // Node fetching may have used up the whole budget; in that case stop before calling the
        // V2Ray point at all.
        if (remainingTimeMs(deadlineMs) <= 0L) {
            return SpeedTestOutcome(null, "测速超时")
        }

        if (!shouldContinueSpeedTest()) {
            throw CancellationException("speed test stopped")
        }

        // Any exception from processing, including a missing V2Ray point, becomes a failure
        // outcome rather than propagating.
        val lineDataWithProcessed = try {
            processLineDataList(successfulLines)
        } catch (e: Exception) {
            LogUtils.e("SpeedTestManager: V2RayPoint处理线路数据时发生异常: ${e.message}")
            return SpeedTestOutcome(null, "V2RayPoint处理失败: ${e.message}")
        }

        if (!shouldContinueSpeedTest()) {
            throw CancellationException("speed test stopped")
        }

        // nodeInfo is filled only by the processing step, so a line it left without nodeInfo,
        // nodeId or nodeData is not measured.
        val validLinesForSpeedTest = lineDataWithProcessed.filter { lineData ->
            !lineData.nodeInfo.isNullOrEmpty() && lineData.nodeId != null && !lineData.nodeData.isNullOrEmpty()
        }

        if (validLinesForSpeedTest.isEmpty()) {
            return SpeedTestOutcome(null, "没有有效的线路数据")
        }

        // Progress counts only the lines that will actually be measured, so lines dropped earlier
        // do not hold the percent below 100.
        initSpeedTestProgress(validLinesForSpeedTest.size)

        // The batch gets what remains of the total budget less a margin, so its results come back
        // before the total timeout. For example, if node fetching took 6 000 ms, the batch gets
        // min(45 000, 39 000 - 1 000) = 38 000 ms.
        val batchTimeoutMs = minOf(SPEED_TEST_BATCH_TIMEOUT_MS, remainingTimeMs(deadlineMs) - SPEED_TEST_RESULT_MARGIN_MS)
        // Zero or less means fewer than the 1 000 ms margin remains, too little to measure and
        // still return in time.
        if (batchTimeoutMs <= 0L) {
            return SpeedTestOutcome(null, "测速超时")
        }

        if (!shouldContinueSpeedTest()) {
            throw CancellationException("speed test stopped")
        }

        val speedTestResults = performSpeedTest(validLinesForSpeedTest, batchTimeoutMs)
        // Handed out before the fastest line is selected, so a total timeout that fires later can
        // still choose from these results.
        onPartialResults(speedTestResults)

        if (speedTestResults.isEmpty()) {
            return SpeedTestOutcome(null, "没有找到可用线路")
        }

        // A size mismatch is only logged; selection proceeds with whatever results came back.
        if (speedTestResults.size != validLinesForSpeedTest.size) {
            val expectedSize = validLinesForSpeedTest.size
            val actualSize = speedTestResults.size
            LogUtils.w("SpeedTestManager: 测速结果数量不匹配 - 预期: $expectedSize, 实际: $actualSize")
        }

        // Selection also stores the winner in the secure store, so a non-null line here is already
        // cached.
        val fastestLine = selectFastestLine(speedTestResults)
        return if (fastestLine != null) {
            SpeedTestOutcome(fastestLine = fastestLine, failureMessage = null)
        } else {
            SpeedTestOutcome(fastestLine = null, failureMessage = "没有找到可用线路")
        }
    }

    /**
     * Negative once the deadline has passed.
     */
    private fun remainingTimeMs(deadlineMs: Long): Long {
        return deadlineMs - SystemClock.elapsedRealtime()
    }

    /**
     * Used only on the total-timeout path; returns a line when any partial result succeeded.
     */
    private fun buildTimeoutOutcome(partialResults: List<SpeedTestResult>): SpeedTestOutcome {
        if (partialResults.isEmpty()) {
            return SpeedTestOutcome(fastestLine = null, failureMessage = "测速超时")
        }
        val fastestLine = selectFastestLine(partialResults)
        return if (fastestLine != null) {
            SpeedTestOutcome(fastestLine = fastestLine, failureMessage = null)
        } else {
            SpeedTestOutcome(fastestLine = null, failureMessage = "测速超时，未找到可用节点")
        }
    }

    /**
     * Round-trips the lines through JSON: the V2Ray point receives and returns a JSON array, which
     * Gson maps back to LineNodeData. Throws when no V2Ray point is available, and
     * runSpeedTestFlow turns that into a failure outcome.
     */
    private fun processLineDataList(availableLines: List<LineNodeData>): List<LineNodeData> {
        if (availableLines.isEmpty()) {
            return emptyList()
        }

        val v2RayPoint = YunbaoServiceManager.getV2RayPoint()
            ?: throw IllegalStateException("V2RayPoint实例不可用")
        val gson = Gson()
        val availableLinesJson = gson.toJson(availableLines)
        val processedLinesJson = v2RayPoint.processLineDataList(availableLinesJson)
        val lineDataListType = object : TypeToken<List<LineNodeData>>() {}.type
        return gson.fromJson(processedLinesJson, lineDataListType)
    }

    private suspend fun performSpeedTest(
        validLines: List<LineNodeData>,
        batchTimeoutMs: Long
    ): List<SpeedTestResult> {
        return withContext(Dispatchers.IO) {
            // Without a V2Ray point this yields no results, which runSpeedTestFlow reports as no
            // usable line.
            val v2RayPoint = YunbaoServiceManager.getV2RayPoint() ?: return@withContext emptyList<SpeedTestResult>()
            val gson = Gson()
            // Blocks this IO thread until the batch returns; the timeout is passed to the V2Ray
            // point, which enforces it.
            val resultsJson = v2RayPoint.batchMeasureDelay(gson.toJson(validLines), batchTimeoutMs)
            val resultType = object : TypeToken<List<SpeedTestResultV2Ray>>() {}.type
            val v2RayResults: List<SpeedTestResultV2Ray> = gson.fromJson(resultsJson, resultType)
            // Progress is incremented while the returned list is mapped, so the percent moves from
            // 0 to 100 only after the batch call has returned.
            v2RayResults.map { result ->
                incrementSpeedTestProgressCompleted()
                SpeedTestResult(result.toLineNodeData(), result.delay, result.success, result.error)
            }
        }
    }
    
    /**
     * 选择最快的线路
     * @param speedTestResults 测速结果列表
     * @return 最快的线路节点数据
     */
    private fun selectFastestLine(speedTestResults: List<SpeedTestResult>): LineNodeData? {
        // A stopped run selects nothing, so nothing is written to the cache.
        if (!shouldContinueSpeedTest()) {
            return null
        }
        if (speedTestResults.isEmpty()) {
            return null
        }
        
        val successfulResults = speedTestResults.filter { it.isSuccess }
        
        return if (successfulResults.isNotEmpty()) {
            // 找到延迟最短的成功节点
            val fastestResult = successfulResults.minByOrNull { it.pingTime }
            saveFastestNodeAndReturn(fastestResult)
        } else {
            val totalResults = speedTestResults.size
            LogUtils.w("SpeedTestManager: 所有${totalResults}个线路测速都失败了")
            null
        }
    }

    /**
     * Writes the winner's id and data, the save time and a 72-hour lifetime (259 200 000 ms);
     * performSpeedTestFlow reads these keys to skip testing.
     */
    private fun saveFastestNodeAndReturn(fastestResult: SpeedTestResult?): LineNodeData? {
        if (fastestResult == null) {
            return null
        }
        fastestResult.lineNodeData.nodeId?.let { nodeId ->
            MmkvDataManager.secureStore.putInt("FASTEST_NODE_ID", nodeId)
        }
        fastestResult.lineNodeData.nodeData?.let { nodeData ->
            MmkvDataManager.secureStore.putString("FASTEST_NODE_DATA", nodeData)
        }
        MmkvDataManager.secureStore.putLong("FASTEST_NODE_CACHE_TIME", System.currentTimeMillis())
        // The stored lifetime is the same 72 hours that performSpeedTestFlow assumes when none is
        // stored.
        MmkvDataManager.secureStore.putLong("FASTEST_NODE_CACHE_DURATION", 72 * 3_600_000L)
        return fastestResult.lineNodeData
    }
    
    /**
     * 启动进度提醒定时器
     */
    private fun startProgressReminder(scope: CoroutineScope, callback: SpeedTestCallback) {
        // Launched in the run's own scope, so cancelling the run's job cancels this loop too. The
        // first percent is sent immediately and then once every second while the flag stays set.
        progressReminderJob = scope.launch(Dispatchers.IO) {
            try {
                while (isSpeedTestRunning.get() && isActive) {
                    val progressPercent = currentSpeedTestProgressPercent()
                    
                    // 再次检查是否仍在运行，避免在测速结束后切换到主线程
                    if (isSpeedTestRunning.get() && isActive) {
                        // 切换到主线程执行进度回调，因为回调可能涉及 UI 操作
                        withContext(Dispatchers.Main) {
                            callback.onSpeedTestProgress(progressPercent)
                        }
                    }
                    
                    delay(SPEED_TEST_PROGRESS_INTERVAL_MS)
                }
            } catch (e: Exception) {
                // Cancellation is how this loop normally ends, so only other exceptions are
                // logged.
                if (e !is CancellationException) {
                    LogUtils.w("SpeedTestManager: 进度提醒任务异常: ${e.message}")
                }
            }
        }
    }

    /**
     * Read between stages of runSpeedTestFlow and in selectFastestLine; false there means the run
     * was stopped or has finished.
     */
    internal fun shouldContinueSpeedTest(): Boolean {
        return isSpeedTestRunning.get()
    }
    
    /**
     * 更新测速进度
     * @param total 总数
     * @param completed 已完成数
     */
    private fun updateSpeedTestProgress(total: Int, completed: Int) {
        // 计算进度百分比（0-100）
        val progressPercent = if (total > 0) {
            ((completed.toDouble() / total) * 100).toInt().coerceAtMost(100)
        } else {
            0
        }
        
        speedTestProgressPercent.set(progressPercent)
    }
    
    /**
     * 获取当前测速进度百分比（0-100）
     * @return 进度百分比，如果未开始测速则返回0
     */
    fun getSpeedTestProgressPercent(): Int {
        return speedTestProgressPercent.get()
    }
    
    /**
     * 检查测速是否正在运行
     * @return 是否正在测速
     */
    fun isSpeedTestRunning(): Boolean {
        return isSpeedTestRunning.get()
    }
    
    /**
     * 执行测速流程（使用v2ray测速）
     * 包括：检查缓存 -> 获取线路列表 -> 筛选可用线路 -> 测速 -> 选择最快线路 -> 保存结果
     * 
     * @param context 上下文
     * @param callback 测速回调
     */
    fun performSpeedTestFlow(context: Context, callback: SpeedTestCallback) {
        // 第一步：检查缓存的测速结果
        val currentTimeMillis = System.currentTimeMillis()
        // A missing save time reads as 0, which the check below treats as no cache.
        val lastCacheTime = MmkvDataManager.secureStore.getLong("FASTEST_NODE_CACHE_TIME", 0L)
        val timeDiff = currentTimeMillis - lastCacheTime

        val cacheDuration = MmkvDataManager.secureStore.getLong("FASTEST_NODE_CACHE_DURATION", 0L)
        // A stored lifetime of 0 or less falls back to 72 hours. Example: a node saved 10 hours
        // ago gives 36 000 000 ms, below 259 200 000 ms, so the cached node is used.
        val effectiveCacheDuration = if (cacheDuration <= 0L) 72 * 3_600_000L else cacheDuration

        // 如果缓存有效，直接返回缓存结果
        if (timeDiff < effectiveCacheDuration && lastCacheTime > 0) {
            val nodeId = MmkvDataManager.secureStore.getInt("FASTEST_NODE_ID", 0)
            val nodeData = MmkvDataManager.secureStore.getString("FASTEST_NODE_DATA", "")
            // A cached result is returned synchronously on the caller's thread, with lineId "-1",
            // and no run is started.
            if (nodeId > 0 && !nodeData.isNullOrEmpty()) {
                val lineNodeData = LineNodeData(
                    lineId = "-1", // 特殊线路ID，用于标识缓存的线路
                    nodeId = nodeId,
                    nodeData = nodeData,
                    isSuccess = true
                )
                callback.onSpeedTestComplete(lineNodeData)
                return
            }
        }

        // 第二步：获取线路列表
        val lineInfoList = MmkvDataManager.getLineInfo()


        // A null line list fails at once; no run is started, so there is no job or flag to reset.
        if (lineInfoList != null) {
            // 第二步：处理线路信息，统一管理后续操作
            val hasValidLines = processAvailableLinesForSpeedTest(lineInfoList, callback)
            if (hasValidLines) {
                // 如果处理成功，直接返回，后续操作由processAvailableLinesForSpeedTest统一管理
                return
            } else {
                // False while the flag is still set means a run is already active, so this call
                // returns silently and leaves that run to report.
                if (isSpeedTestRunning.get()) {
                    return
                }
                // 无可用线路处理
                progressReminderJob?.cancel()
                progressReminderJob = null
                callback.onSpeedTestFailed("没有可用线路")
            }
        } else {
            // 无法获取线路列表处理
            progressReminderJob?.cancel()
            progressReminderJob = null
            callback.onSpeedTestFailed("无法获取线路列表")
        }
    }

    /**
     * 立刻停止测速
     */
    fun stopSpeedTestIfRunning() {
        // Does nothing when there is neither a set flag nor an active job.
        val jobActive = speedTestJob?.isActive == true
        if (!isSpeedTestRunning.get() && !jobActive) {
            return
        }
        // The native batch is cancelled first so the blocked IO call can return, then the
        // coroutine is cancelled.
        YunbaoServiceManager.getV2RayPoint()?.cancelBatchMeasureDelay()
        speedTestJob?.cancel()
        // Clearing the reference makes the old run's finally identity check fail, so a late finish
        // cannot reset a newer run's state.
        speedTestJob = null
        progressReminderJob?.cancel()
        progressReminderJob = null
        resetSpeedTestProgress()
        // Clearing the flag makes an in-flight run skip its callbacks at its next check.
        isSpeedTestRunning.set(false)
    }
}
