package com.lanviren.swkrylzj.model

/**
 * nodedata is the node's V2Ray configuration as a JSON string.
 */
data class NodeInfo(
    val code: Int,
    val message: String?,
    val result: Result
) {
    data class Result(val nodeid: Int, val nodedata: String)
}
