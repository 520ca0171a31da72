package com.lanviren.swkrylzj.ui.login

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.switchMap
import com.lanviren.swkrylzj.util.RequestHelper

class LoginViewModel(private val loadingHandler: RequestHelper.LoadingHandler) : ViewModel() {
    private val firstTrigger = MutableLiveData<Any>()
    private val secondTrigger = MutableLiveData<Any>()
    private val thirdTrigger = MutableLiveData<Any>()

    /**
     * Each new trigger value starts loading through the handler. switchMap drops the previous
     * source when the trigger changes.
     */
    val firstResult = firstTrigger.switchMap { request ->
        loadingHandler.startLoading()
    }

    val secondResult = secondTrigger.switchMap { request ->
        loadingHandler.startLoading()
    }

    val thirdResult = thirdTrigger.switchMap { request ->
        loadingHandler.startLoading()

    }
}
