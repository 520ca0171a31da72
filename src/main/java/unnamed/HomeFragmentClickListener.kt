/*
 * Routes a click by type. Type 0 always toggles the route mode. Types 1 and 2 toggle only when
 * mode 0 or mode 1, respectively, is not already selected. Type 3 runs the power-button flow, and
 * any other type opens the line node screen.
 */
package unnamed

import android.view.View
import com.hjq.toast.Toaster
import com.lanviren.swkrylzj.R
import com.lanviren.swkrylzj.YunbaoApplication
import com.lanviren.swkrylzj.ui.HomeFragment
import com.lanviren.swkrylzj.util.Utils
import com.lanviren.swkrylzj.util.isNetworkAvailable

class HomeFragmentClickListener(val fragment: HomeFragment, val type: Int) : View.OnClickListener {
    override fun onClick(view: View?): Unit {
        when (type) {
        0 -> {
                fragment.toggleRouteMode()
            }
        1 -> {
                if (fragment.selectedRouteMode != 0) {
                    fragment.toggleRouteMode()
                }
            }
        2 -> {
                if (fragment.selectedRouteMode != 1) {
                    fragment.toggleRouteMode()
                }
            }
        3 -> {
                // The animation plays before any check. The checks then run in order: no network,
                // then loadingState true, then VPN permission, and only the first match acts.
                fragment.buttonAnimationManager.playConnectedAnimation()
                if (!fragment.requireContext().isNetworkAvailable()) {
                    Toaster.show(R.string.toast_network_unavailable)
                    // The animation status is reset to match loadingState, with null treated as
                    // false.
                    fragment.buttonAnimationManager.setStatus(fragment.powerStatus, fragment.powerIcon, YunbaoApplication.loadingState.value == true)
                } else if (YunbaoApplication.loadingState.value == true) {
                    Utils.showVipRequiredDialog(fragment.requireContext())
                } else {
                    if (Utils.hasVpnPermission()) {
                        fragment.requestStartVpn()
                    } else {
                        // Without VPN permission, the request result goes to
                        // HomeDialogClickListener with index 1 instead of starting the VPN
                        // here.
                        Utils.requestVpnPermission(fragment.requireContext(), fragment.childFragmentManager, HomeDialogClickListener(fragment, 1))
                    }
                }
            }
        else -> {
                fragment.startLineNodeActivity()
            }
        }
    }
}
