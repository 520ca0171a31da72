package com.lanviren.swkrylzj.repository

import com.lanviren.swkrylzj.model.SystemConf
import com.lanviren.swkrylzj.network.ApiProvider
import com.lanviren.swkrylzj.util.RequestHelper
import kotlinx.coroutines.Dispatchers

object HomeRepository {
    fun request(params: Map<*, *>, handler: RequestHelper.LoadingHandler?) =
        RequestHelper.fire(Dispatchers.IO, handler) {
            serverCall(params, SystemConf::class.java, ApiProvider.apiService::getSystemConf)
        }
}
