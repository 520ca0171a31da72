package com.lanviren.swkrylzj.util

import com.lanviren.swkrylzj.databinding.ActivitySignupBinding
import com.lanviren.swkrylzj.ui.login.SignupActivity
import unnamed.SignupClickListener

/**
 * The signup submit: SignupClickListener checks the input and posts the request. When nothing was
 * posted (emulator or invalid input), onNotSent gives the button back; otherwise the signup result
 * handler does.
 */
object SignupLogic {
    fun performSignup(activity: SignupActivity, binding: ActivitySignupBinding, onNotSent: () -> Unit) {
        val trigger = activity.loginViewModel.signupTrigger
        val before = trigger.value
        SignupClickListener(activity, 1).onClick(binding.signupButton)
        if (trigger.value === before) onNotSent()
    }

    fun performSignupDebug(activity: SignupActivity, binding: ActivitySignupBinding, onNotSent: () -> Unit) {
        LogUtils.d("SignupLogic: signup as ${binding.usernameInput.text}")
        performSignup(activity, binding, onNotSent)
    }
}
