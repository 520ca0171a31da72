package com.lanviren.swkrylzj.ui

import com.lanviren.swkrylzj.common.CommonDialogFragment

/** The "no VPN permission dialog" notice only informs; the dialog closes itself. */
class PermissionErrorListener : CommonDialogFragment.DialogClickListener {
    override fun onConfirm() {}
    override fun onCancel() {}
}
