package com.lanviren.swkrylzj.ui

import com.lanviren.swkrylzj.common.CommonDialogFragment

/** The "no VPN permission dialog" notice from requestStartVpn only informs. */
class RequestStartVpnErrorListener : CommonDialogFragment.DialogClickListener {
    override fun onConfirm() {}
    override fun onCancel() {}
}
