package com.lanviren.swkrylzj.ui.menu

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.switchMap
import com.lanviren.swkrylzj.YunbaoApplication
import com.lanviren.swkrylzj.util.RequestHelper
import unnamed.MenuMapper

/**
 * Change password and share info through MenuRepository; [loadingHandler] is the screen the
 * requests show their loading dialog with (none when null). Each new host screen sets itself here,
 * so a view model kept across a configuration change never holds a destroyed one.
 */
@Suppress("UNCHECKED_CAST")
class MenuViewModel(var loadingHandler: RequestHelper.LoadingHandler?) : ViewModel() {
    /** Change-password params (common params + username, password, newpassword). */
    val changeTrigger = MutableLiveData<Map<String, Any?>>()
    val changeResult = changeTrigger.switchMap { MenuMapper(this, 0)(it) as LiveData<Result<Any?>> }

    private val shareTrigger = MutableLiveData<Pair<Map<String, Any?>, Boolean>>()
    val shareResult = shareTrigger.switchMap { MenuMapper(this, 1)(it) as LiveData<Result<Any?>> }

    /** Requests the share info, with the loading dialog when needLoading. */
    fun refresh(needLoading: Boolean) {
        shareTrigger.value = Pair(RequestHelper.buildCommonParams(YunbaoApplication.application), needLoading)
    }
}
