package com.lanviren.swkrylzj.ui.navigation

import android.net.VpnService
import com.lanviren.swkrylzj.common.CommonDialogFragment
import com.lanviren.swkrylzj.model.NavigationWebsite
import kotlin.jvm.internal.Ref

/**
 * The connect-first dialog: cancel opens the site directly; confirm asks for the VPN permission if
 * needed and then connects and opens it. [confirm] tells the dismiss listener a choice to connect
 * was made.
 */
class VpnConnectDialogListener(
    private val confirm: Ref.BooleanRef,
    private val fragment: NavigationFragment,
    private val website: NavigationWebsite
) : CommonDialogFragment.DialogClickListener {
    override fun onCancel() {
        fragment.openDirectly()
    }

    override fun onConfirm() {
        confirm.element = true
        val intent = VpnService.prepare(fragment.requireContext())
        if (intent == null) {
            fragment.selectWebsite(website)
            fragment.connectAndOpen()
        } else {
            fragment.pendingWebsite = website
            fragment.awaitingResult = true
            fragment.vpnPermissionLauncher.launch(intent)
        }
    }
}
