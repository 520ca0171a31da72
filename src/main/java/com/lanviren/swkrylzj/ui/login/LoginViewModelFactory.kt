/*
 * Builds a LoginViewModel with the given LoginActivity as its loading handler, whatever class is
 * requested.
 */
package com.lanviren.swkrylzj.ui.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class LoginViewModelFactory(private val activity: LoginActivity) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return LoginViewModel(activity) as T
    }

}
