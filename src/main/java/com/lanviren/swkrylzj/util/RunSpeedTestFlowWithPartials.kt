/*
 * Runs the manager's speed-test flow and overwrites the shared Ref with each batch of partial
 * results, so holders of the Ref can read the latest list.
 */
package com.lanviren.swkrylzj.util

import kotlin.jvm.internal.Ref

private suspend fun runSpeedTestFlowWithPartials(
    manager: SpeedTestManager,
    availableLines: List<SpeedTestManager.LineNodeData>,
    deadlineMs: Long,
    partialSpeedTestResults: Ref.ObjectRef<List<SpeedTestManager.SpeedTestResult>>
): SpeedTestManager.SpeedTestOutcome = manager.runSpeedTestFlow(
    availableLines = availableLines,
    deadlineMs = deadlineMs,
    onPartialResults = { partialSpeedTestResults.element = it }
)
