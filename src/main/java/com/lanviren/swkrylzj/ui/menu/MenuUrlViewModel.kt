package com.lanviren.swkrylzj.ui.menu

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class MenuUrlViewModel : ViewModel() {

    // 保存第一个URL
    private val _firstUrl = MutableLiveData<String>()
    /**
     * Exposes the same MutableLiveData as the private field, so callers can also set values.
     */
    val firstUrl: MutableLiveData<String> = _firstUrl

    // 保存第二个URL
    private val _secondUrl = MutableLiveData<String>()
    val secondUrl: MutableLiveData<String> = _secondUrl
}
