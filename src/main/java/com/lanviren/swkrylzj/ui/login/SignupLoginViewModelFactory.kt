/*
 * Builds the LoginViewModel for SignupActivity, passing that activity in whatever model class is
 * requested.
 */
package com.lanviren.swkrylzj.ui.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class SignupLoginViewModelFactory(
    private val activity: SignupActivity
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return LoginViewModel(activity) as T
    }
}
