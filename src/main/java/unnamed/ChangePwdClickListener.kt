/*
 * Handles clicks on the change-password screen, with kind choosing the action: 0 closes the
 * activity, 1 checks the new password and submits it, and any other value switches the password
 * field between two input types. The listener reads and writes the activity's binding,
 * menuViewModel and flag directly, so these must be set up before the first click. Submitting only
 * posts the params to changeTrigger; whatever observes that trigger sends the request.
 */
package unnamed

import android.view.View

import com.lanviren.swkrylzj.R
import com.lanviren.swkrylzj.YunbaoApplication
import com.lanviren.swkrylzj.ui.menu.ChangePwdActivity
import com.lanviren.swkrylzj.util.RequestHelper

class ChangePwdClickListener(
    val activity: ChangePwdActivity,
    val kind: Int
) : View.OnClickListener {
    override fun onClick(widget: View) {
        when (kind) {
            0 -> {
                activity.finish()
            }
            1 -> {
                val newPwd = activity.binding.newPasswordInput.getText().toString()
                // Empty input is checked first so it gets its own message; lengths 1 to 5 get the
                // length message, e.g. "abc" fails and "abcdef" passes.
                if (newPwd.length == 0) {
                    activity.binding.errorText.setText(activity.getString(R.string.check_new_pwd))
                    activity.binding.errorText.setVisibility(View.VISIBLE)
                } else if (newPwd.length < 6) {
                    activity.binding.errorText.setText(activity.getString(R.string.check_pwd_length))
                    activity.binding.errorText.setVisibility(View.VISIBLE)
                } else {
                    // Save is disabled before posting so repeated taps cannot post twice; nothing
                    // in this listener enables it again.
                    activity.binding.saveButton.setEnabled(false)
                    val viewModel = activity.menuViewModel
                    val params = RequestHelper.buildCommonParams(YunbaoApplication.application)
                    params["newpassword"] = newPwd
                    viewModel.changeTrigger.setValue(params)
                }
            }
            else -> {
                // Toggle between hidden and visible password input
                if (activity.flag) {
                    activity.binding.newPasswordInput.setInputType(0x81)
                } else {
                    activity.binding.newPasswordInput.setInputType(0x91)
                }
                activity.binding.newPasswordInput.setSelection(activity.binding.newPasswordInput.getText().length)
                // flag flips only after the type is set, so true on entry means the field ends up
                // with 0x81.
                activity.flag = !activity.flag
            }
        }
    }
}
