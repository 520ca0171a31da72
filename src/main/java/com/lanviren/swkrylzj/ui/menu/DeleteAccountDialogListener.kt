package com.lanviren.swkrylzj.ui.menu

import com.lanviren.swkrylzj.YunbaoApplication
import com.lanviren.swkrylzj.common.CommonDialogFragment
import com.lanviren.swkrylzj.storage.MmkvDataManager
import com.lanviren.swkrylzj.util.RequestHelper

class DeleteAccountDialogListener(
    private val activity: DeleteAccountActivity,
    private val password: String
)  : CommonDialogFragment.DialogClickListener {
    /**
     * Disables delete until deleteAccountResult arrives, then sends the username, the password
     * and an empty otpcode. Throws if no username is stored.
     */
    override fun onConfirm() {
        activity.binding.deleteButton.isEnabled = false

        val viewModel = activity.loginViewModel
        val username = MmkvDataManager.getUserName()!!
        viewModel.deleteAccountTrigger.value = RequestHelper.buildCommonParams(
            YunbaoApplication.application).apply {
            put("username", username)
            put("password", password)
            put("otpcode", "")
        }
    }

    override fun onCancel() {
    }
}
