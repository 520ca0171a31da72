package com.lanviren.swkrylzj.ui.home

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.switchMap
import com.lanviren.swkrylzj.util.RequestHelper
import unnamed.CallbackDispatcher

class HomeViewModel(val loadingHandler: RequestHelper.LoadingHandler?) : ViewModel() {

    val initDataRequest = MutableLiveData<Pair<Map<String, Any>, Boolean>>()

    /**
     * Each (params, needLoading) posted on initDataRequest restarts the system config request;
     * results follow only the latest one.
     */
    val initDataResults = initDataRequest.switchMap { request ->
        @Suppress("UNCHECKED_CAST")
        CallbackDispatcher(this, 8)(request) as LiveData<Result<Any?>>
    }
}
