package com.lanviren.swkrylzj.ui.login

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.switchMap
import com.lanviren.swkrylzj.repository.MenuRepository
import com.lanviren.swkrylzj.util.RequestHelper

/**
 * [loadingHandler] is the screen that shows the loading dialog. Each new host screen sets itself
 * here, so a view model kept across a configuration change never holds a destroyed one.
 */
class LoginViewModel(var loadingHandler: RequestHelper.LoadingHandler) : ViewModel() {
    val signupTrigger = MutableLiveData<Any>()
    val loginTrigger = MutableLiveData<Any>()
    val deleteAccountTrigger = MutableLiveData<Any>()

    /**
     * Each new trigger value starts loading through the handler. switchMap drops the previous
     * source when the trigger changes.
     */
    val signupResult = signupTrigger.switchMap { request ->
        MenuRepository.signup(request as Map<*, *>, loadingHandler)
    }

    val loginResult = loginTrigger.switchMap { request ->
        MenuRepository.login(request as Map<*, *>, loadingHandler)
    }

    val deleteAccountResult = deleteAccountTrigger.switchMap { request ->
        MenuRepository.deleteAccount(request as Map<*, *>, loadingHandler)

    }
}
