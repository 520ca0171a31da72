package unnamed

import com.lanviren.swkrylzj.common.CommonDialogFragment
import com.lanviren.swkrylzj.ui.HomeFragment

/**
 * Kind 0 answers the login dialog (opens sign-up), any other kind the VPN permission dialog
 * (asks the system for the permission and connects).
 */
class HomeDialogClickListener(val fragment: HomeFragment, val kind: Int) : CommonDialogFragment.DialogClickListener {
    override fun onConfirm() {
        when (kind) {
            0 -> fragment.openSignup()
            else -> fragment.requestStartVpn()
        }
    }

    override fun onCancel() {}
}
