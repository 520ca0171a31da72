package com.lanviren.swkrylzj.util

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/** Builds any view model whose constructor takes only a loading handler, passing this one. */
class LoadingHandlerViewModelFactory(private val handler: RequestHelper.LoadingHandler?) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        modelClass.getConstructor(RequestHelper.LoadingHandler::class.java).newInstance(handler)
}
