/*
 * Acts as the callback for navigation website entries, and action chooses the behaviour. Action 0
 * records the site, then either opens it at once or, when loadingState is not true, asks through a
 * dialog whether to connect first. Any other action stores the site and loads it in the fragment.
 */
package unnamed

import com.lanviren.swkrylzj.R
import com.lanviren.swkrylzj.YunbaoApplication
import com.lanviren.swkrylzj.common.CommonDialogFragment
import com.lanviren.swkrylzj.model.NavigationWebsite
import com.lanviren.swkrylzj.ui.navigation.NavigationFragment
import com.lanviren.swkrylzj.ui.navigation.VpnConnectDialogListener
import kotlin.jvm.internal.Ref

class NavigationWebsiteAction(
    val fragment: NavigationFragment,
    val action: Int,
) : (NavigationWebsite) -> Unit {

    override fun invoke(website: NavigationWebsite) {
        when (action) {
            0 -> {
                fragment.selectWebsite(website)
                // A null or false loadingState both lead to the dialog.
                if (YunbaoApplication.loadingState.value == true) {
                    fragment.openDirectly()
                } else {
                    // Shared flag between the dialog's button callback and the dismiss listener.
                    val confirm = Ref.BooleanRef()
                    val dialogFragment = CommonDialogFragment.newInstance(
                        fragment.getString(R.string.dialog_title),
                        fragment.getString(R.string.nav_vpn_connect_prompt),
                        fragment.getString(R.string.nav_open_directly),
                        fragment.getString(R.string.nav_connect_and_open),
                        VpnConnectDialogListener(confirm, fragment, website)
                    )
                    dialogFragment.show(fragment.childFragmentManager, "VpnConnectDialog")

                    // show() only commits a transaction. Running it now creates the dialog so the
                    // dismiss listener can be attached; if dialog is still null, no listener is
                    // set.
                    fragment.childFragmentManager.executePendingTransactions()
                    dialogFragment.dialog?.setOnDismissListener(NavigationDismissListener(confirm, fragment))
                }
            }

            else -> {
                fragment.selectedWebsite = website
                fragment.loadWebsite()
            }
        }
    }
}
