/*
 * Dispatches clicks from MyFragment's controls by action code. Code 0 opens login, 1 shares the
 * fragment's shareText, and 2, 5 and 6 open the product, change-password and delete-account
 * screens. Code 3 switches the activity's bottom navigation to the share tab, 4 opens the help
 * page, and any other value takes the logout path. It keeps no state of its own; it reads the
 * token from MmkvDataManager and helpUrl and shareText from the fragment at click time.
 */
package unnamed

import android.content.Intent
import android.view.View
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.lanviren.swkrylzj.R
import com.lanviren.swkrylzj.common.CommonDialogFragment
import com.lanviren.swkrylzj.storage.MmkvDataManager
import com.lanviren.swkrylzj.ui.ChromeViewActivity
import com.lanviren.swkrylzj.ui.LogoutDialogListener
import com.lanviren.swkrylzj.ui.MyFragment
import com.lanviren.swkrylzj.ui.login.LoginActivity
import com.lanviren.swkrylzj.ui.menu.ChangePwdActivity
import com.lanviren.swkrylzj.ui.menu.DeleteAccountActivity
import com.lanviren.swkrylzj.ui.product.ProductActivity
import com.lanviren.swkrylzj.util.Utils
import com.lanviren.swkrylzj.util.showToast

class MyFragmentClickListener(
    val fragment: MyFragment,
    val action: Int,
) : View.OnClickListener {

    override fun onClick(view: View?) {
        when (action) {
            0 -> {
                val token = MmkvDataManager.getUserToken()
                // Null and empty tokens both count as logged out; when a token is present, the tap
                // does nothing.
                if (token.isNullOrEmpty()) {
                    fragment.startActivity(Intent(fragment.context, LoginActivity::class.java))
                }
            }

            1 -> {
                Utils.shareApp(fragment.requireContext(), fragment.shareText)
            }

            2 -> {
                fragment.startActivity(Intent(fragment.context, ProductActivity::class.java))
            }

            3 -> {
                // The !! throws if the host activity has no view with R.id.bottomNavigation.
                // Setting selectedItemId selects that tab as if it had been tapped.
                val bottomNavigationView =
                    fragment.requireActivity().findViewById<BottomNavigationView>(R.id.bottomNavigation)!!
                bottomNavigationView.selectedItemId = R.id.nav_share
            }

            4 -> {
                // An empty helpUrl shows the loading string as a toast instead of opening
                // ChromeViewActivity with no address.
                if (fragment.helpUrl.length > 0) {
                    val intent = Intent(fragment.context, ChromeViewActivity::class.java).apply {
                        putExtra("extra_url", fragment.helpUrl)
                        putExtra("extra_title", fragment.getString(R.string.faq))
                    }
                    fragment.startActivity(intent)
                } else {
                    fragment.requireContext().showToast(fragment.getString(R.string.loading))
                }
            }

            5 -> {
                fragment.startActivity(Intent(fragment.context, ChangePwdActivity::class.java))
            }

            6 -> {
                fragment.startActivity(Intent(fragment.context, DeleteAccountActivity::class.java))
            }

            else -> {
                val token = MmkvDataManager.getUserToken()
                // Confirmation is asked for only when a token exists, and the dialog's result is
                // handled by LogoutDialogListener. Without a token the notlogin toast is shown.
                if (!token.isNullOrEmpty()) {
                    val dialog = CommonDialogFragment.newInstance(
                        fragment.getString(R.string.dialog_title),
                        fragment.getString(R.string.logout_msg),
                        fragment.getString(R.string.cancel),
                        fragment.getString(R.string.confirm),
                        LogoutDialogListener(fragment)
                    )
                    dialog.show(fragment.parentFragmentManager, "LogoutDialogFragment")
                } else {
                    fragment.requireContext().showToast(fragment.getString(R.string.notlogin))
                }
            }
        }
    }
}
