package com.lanviren.swkrylzj.ui.line

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.switchMap
import com.lanviren.swkrylzj.YunbaoApplication
import com.lanviren.swkrylzj.util.RequestHelper
import unnamed.LineNodeMapper

/**
 * Each request LiveData feeds a switchMap, so results follow only the latest request.
 * [loadingHandler] is set again by each new host screen (see LoginViewModel).
 */
class LineNodeViewModel(@JvmField var loadingHandler: RequestHelper.LoadingHandler?) : ViewModel() {

    val nodeRequests = MutableLiveData<Any>()
    val nodeResults = nodeRequests.switchMap(LineNodeMapper(this, 0))

    /**
     * 配对类型：Pair<公共请求参数, checkToken 标志>
     */
    private val lineRequests = MutableLiveData<Pair<Map<String, Any>, Boolean>>()
    val lineResults = lineRequests.switchMap(LineNodeMapper(this, 1))

    val detailRequests = MutableLiveData<Any>()
    val detailResults = detailRequests.switchMap(LineNodeMapper(this, 2))


    /**
     * 统一获取线路的函数
     */
    fun loadLines(checkToken: Boolean) {
        val commonParams = RequestHelper.buildCommonParams(YunbaoApplication.application)
        // 用新的 Pair 传递公共参数和 checkToken 标志
        lineRequests.postValue(Pair(commonParams, checkToken))
    }
}
