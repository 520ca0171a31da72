package com.lanviren.swkrylzj.ui

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

/**
 * 持续触发 [Unit] 的流，用于驱动每秒更新一次的剩余时间显示。
 * 首次立即发射，之后每 1000ms 发射一次。被协程取消时自动停止。
 */
internal suspend fun FlowCollector<Unit>.emitRemainingTime() {
    while (true) {
        emit(Unit)
        // The loop has no other exit; it ends only through cancellation.
        delay(1000)
    }
}
