package com.lanviren.swkrylzj.ui

import com.lanviren.swkrylzj.common.CommonDialogFragment
import com.lanviren.swkrylzj.util.Utils

/** Confirming the logout dialog clears the stored login and shows the logged-out profile. */
class LogoutDialogListener(private val fragment: MyFragment) : CommonDialogFragment.DialogClickListener {
    override fun onConfirm() {
        Utils.clearLoginState(fragment.requireContext())
        fragment.refreshUserInfo()
    }

    override fun onCancel() {}
}
