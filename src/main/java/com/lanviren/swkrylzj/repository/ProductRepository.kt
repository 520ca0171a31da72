package com.lanviren.swkrylzj.repository

import com.lanviren.swkrylzj.model.ProductInfo
import com.lanviren.swkrylzj.network.ApiProvider
import com.lanviren.swkrylzj.util.RequestHelper
import kotlinx.coroutines.Dispatchers

object ProductRepository {
    fun request(params: Map<*, *>, handler: RequestHelper.LoadingHandler?) =
        RequestHelper.fire(Dispatchers.IO, handler) {
            serverCall(params, ProductInfo::class.java, ApiProvider.apiService::getProductList)
        }
}
