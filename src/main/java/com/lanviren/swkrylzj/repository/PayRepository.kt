package com.lanviren.swkrylzj.repository

import com.lanviren.swkrylzj.YunbaoApplication
import com.lanviren.swkrylzj.model.ProductInfo
import com.lanviren.swkrylzj.network.ApiProvider
import com.lanviren.swkrylzj.util.RequestHelper
import kotlinx.coroutines.Dispatchers

object PayRepository {
    /**
     * The product (VIP type) list, with the common params only.
     */
    fun vipType(handler: RequestHelper.LoadingHandler?) =
        RequestHelper.fire(Dispatchers.IO, handler) {
            val params = RequestHelper.buildCommonParams(YunbaoApplication.application)
            serverCall(params, ProductInfo::class.java, ApiProvider.apiService::getProductList)
        }
}
