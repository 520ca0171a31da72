/*
 * Holds home and help URL LiveData; the public properties are the same mutable objects, so callers
 * can set them.
 */
package com.lanviren.swkrylzj.ui.menu

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class MenuUrlViewModel : ViewModel() {

    // 保存首页URL
    private val _homeUrl = MutableLiveData<String>()
    val homeUrl: MutableLiveData<String> = _homeUrl

    // 保存帮助URL
    private val _helpUrl = MutableLiveData<String>()
    val helpUrl: MutableLiveData<String> = _helpUrl
}
