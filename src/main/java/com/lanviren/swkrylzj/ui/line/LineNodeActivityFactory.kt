/*
 * Builds the activity's LineNodeViewModel with the activity as loading handler, returning it
 * whatever modelClass is requested.
 */
package com.lanviren.swkrylzj.ui.line

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class LineNodeActivityFactory(private val activity: LineNodeActivity) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return LineNodeViewModel(activity) as T
    }
}
