package com.lanviren.swkrylzj.ui.home

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.switchMap
import com.lanviren.swkrylzj.util.RequestHelper

class HomeViewModel(private val loadingHandler: RequestHelper.LoadingHandler) : ViewModel() {

    private val loadTrigger = MutableLiveData<Any>()

    /**
     * A new value on loadTrigger restarts loading. The value itself is ignored, and each trigger
     * calls startLoading(true).
     */
    val results = loadTrigger.switchMap { request ->
        loadingHandler.startLoading(true)
    }
}
