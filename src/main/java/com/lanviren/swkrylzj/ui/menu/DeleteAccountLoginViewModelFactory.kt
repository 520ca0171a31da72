/*
 * Builds the LoginViewModel for DeleteAccountActivity, passing that activity in whatever model
 * class is requested.
 */
package com.lanviren.swkrylzj.ui.menu

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.lanviren.swkrylzj.ui.login.LoginViewModel

class DeleteAccountLoginViewModelFactory(
    private val activity: DeleteAccountActivity
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return LoginViewModel(activity) as T
    }
}
