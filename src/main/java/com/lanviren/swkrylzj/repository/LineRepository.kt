package com.lanviren.swkrylzj.repository

import com.lanviren.swkrylzj.model.LineInfo
import com.lanviren.swkrylzj.model.MemberInfo
import com.lanviren.swkrylzj.model.NodeInfo
import com.lanviren.swkrylzj.network.ApiProvider
import com.lanviren.swkrylzj.util.RequestHelper
import kotlinx.coroutines.Dispatchers

object LineRepository {
    /** Node info for params["line_id"]. */
    @JvmStatic
    fun loadNodes(params: Map<*, *>, handler: RequestHelper.LoadingHandler?) =
        RequestHelper.fire(Dispatchers.IO, handler) {
            serverCall(params, NodeInfo::class.java, ApiProvider.apiService::getNodeInfo)
        }

    /** The line list. */
    @JvmStatic
    fun loadLineList(params: Map<*, *>, handler: RequestHelper.LoadingHandler?) =
        RequestHelper.fire(Dispatchers.IO, handler) {
            serverCall(params, LineInfo::class.java, ApiProvider.apiService::getLineList)
        }

    /** The member detail. */
    @JvmStatic
    fun loadMemberDetail(params: Map<*, *>, handler: RequestHelper.LoadingHandler?) =
        RequestHelper.fire(Dispatchers.IO, handler) {
            serverCall(params, MemberInfo::class.java, ApiProvider.apiService::getMemberDetail)
        }
}
