/*
 * Builds the MenuViewModel for ChangePwdActivity, passing that activity in whatever model class is
 * requested.
 */
package com.lanviren.swkrylzj.ui.menu

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class ChangePwdMenuViewModelFactory(
    private val activity: ChangePwdActivity
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return MenuViewModel(activity) as T
    }
}
