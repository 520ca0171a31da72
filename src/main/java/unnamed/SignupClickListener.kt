/*
 * Handles a click on the signup screen, with actionId picking back, submit, password visibility
 * toggle or close. Submit reads the three inputs and stops at the first failed rule, showing an
 * error on that field. On success it disables the button and assigns a parameter map to the
 * activity's signupTrigger. The toggle swaps the password field's input type and icon, then flips
 * passwordVisible, which the activity holds as shared state.
 */
package unnamed

import android.content.Intent
import android.text.InputType
import android.view.View
import com.lanviren.swkrylzj.R
import com.lanviren.swkrylzj.YunbaoApplication
import com.lanviren.swkrylzj.ui.login.LoginActivity
import com.lanviren.swkrylzj.ui.login.SignupActivity
import com.lanviren.swkrylzj.util.RequestHelper
import com.lanviren.swkrylzj.util.showToast

/**
 * Merged click listener for SignupActivity.
 * actionId: 0=back, 1=signup button(doSignup), 2=password eye toggle,
 * other=close, opening LoginActivity when fromHomeFragment is set
 */
class SignupClickListener(
    @JvmField val activity: SignupActivity,
    @JvmField val actionId: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (actionId) {
            0 -> activity.finish()
            1 -> {
                // The emulator check comes first, so on a detected emulator no input is read,
                // validated or sent.
                if (activity.emulatorDetected) {
                    activity.showToast(activity.getString(R.string.emulator_detector))
                    return
                }
                val user = activity.binding.usernameInput.text.toString().trim()
                val pass = activity.binding.passwordInput.text.toString().trim()
                // The invite code is stored on the activity before validation and is never
                // checked, so it may be empty.
                activity.inviteCode = activity.binding.inviteCodeInput.text.toString().trim()
                when {
                    user.isEmpty() -> {
                        activity.binding.usernameInput.requestFocus()
                        activity.binding.usernameInput.error = activity.getString(R.string.check_input_email)
                    }
                    // Length limits apply only to usernames that are not email addresses: "bob"
                    // fails here at 3 characters, while any address matching EMAIL_ADDRESS skips
                    // both length rules.
                    !android.util.Patterns.EMAIL_ADDRESS.matcher(user).matches() && user.length < 4 -> {
                        activity.binding.usernameInput.requestFocus()
                        activity.binding.usernameInput.error = activity.getString(R.string.check_username_4)
                    }
                    !android.util.Patterns.EMAIL_ADDRESS.matcher(user).matches() && user.length > 60 -> {
                        activity.binding.usernameInput.requestFocus()
                        activity.binding.usernameInput.error = activity.getString(R.string.check_username_60)
                    }
                    pass.isEmpty() -> {
                        activity.binding.passwordInput.requestFocus()
                        activity.binding.passwordInput.error = activity.getString(R.string.input_login_pwd_tips)
                    }
                    // Both inputs are trimmed first, so "  abc  " counts as 3 characters and fails
                    // this rule.
                    pass.length < 6 -> {
                        activity.binding.passwordInput.requestFocus()
                        activity.binding.passwordInput.error = activity.getString(R.string.check_pwd_length)
                    }
                    else -> {
                        // Disabled before the request is posted so further taps cannot submit
                        // again; this listener never re-enables it.
                        activity.binding.signupButton.isEnabled = false
                        activity.loginViewModel.signupTrigger.value = RequestHelper.buildCommonParams(
                            YunbaoApplication.application
                        ).apply {
                            put("username", user)
                            put("password", pass)
                            put("recomm_code", activity.inviteCode)
                        }
                    }
                }
            }
            2 -> {
                // passwordVisible true means the password is visible now, so this tap masks it again.
                if (activity.passwordVisible) {
                    activity.binding.passwordInput.inputType = InputType.TYPE_CLASS_TEXT or
                        InputType.TYPE_TEXT_VARIATION_PASSWORD
                    activity.binding.passwordToggle.setBackgroundResource(R.drawable.input_icon_eyeclose)
                } else {
                    activity.binding.passwordInput.inputType = InputType.TYPE_CLASS_TEXT or
                        InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    activity.binding.passwordToggle.setBackgroundResource(R.drawable.input_icon_eyeopen)
                }
                // Moves the cursor to the end of the text after the input type change.
                activity.binding.passwordInput.setSelection(activity.binding.passwordInput.text.length)
                activity.passwordVisible = !activity.passwordVisible
            }
            else -> {
                // When opened from the home fragment, LoginActivity is started before this screen
                // closes; otherwise the screen just closes.
                if (activity.fromHomeFragment) {
                    activity.startActivity(Intent(activity, LoginActivity::class.java))
                    activity.finish()
                } else {
                    activity.finish()
                }
            }
        }
    }
}
