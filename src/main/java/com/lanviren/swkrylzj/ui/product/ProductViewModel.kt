package com.lanviren.swkrylzj.ui.product

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.switchMap
import com.lanviren.swkrylzj.repository.PayRepository
import com.lanviren.swkrylzj.util.RequestHelper

/** [loadingHandler] is set again by each new host screen (see LoginViewModel). */
class ProductViewModel(var loadingHandler: RequestHelper.LoadingHandler?) : ViewModel() {
    val request = MutableLiveData<Any>()
    /**
     * Each value set on request starts a fresh vipType call. The value itself is ignored.
     */
    val result = request.switchMap {
        PayRepository.vipType(loadingHandler)
    }
}
