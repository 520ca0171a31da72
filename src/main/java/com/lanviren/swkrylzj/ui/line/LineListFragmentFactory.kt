/*
 * Builds the fragment's LineNodeViewModel with the host activity as its loading handler. It
 * returns that type whatever modelClass is requested, and requireActivity throws when the fragment
 * is detached.
 */
package com.lanviren.swkrylzj.ui.line

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.lanviren.swkrylzj.util.RequestHelper

class LineListFragmentFactory(private val fragment: LineListFragment) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        val loadingHandler = fragment.requireActivity() as RequestHelper.LoadingHandler
        @Suppress("UNCHECKED_CAST")
        return LineNodeViewModel(loadingHandler) as T
    }
}
