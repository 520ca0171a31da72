/*
 * Handles clicks in ProductActivity. Kind 0 closes the activity, and any other kind runs the pay
 * checks in order. Without a stored user token it offers a login dialog. With no tab chosen it
 * shows a toast. Otherwise it either launches payment or, when an order number is already held,
 * shows that number in a dialog handled by PayDialogListener.
 */
package unnamed

import android.view.View
import com.lanviren.swkrylzj.R
import com.lanviren.swkrylzj.common.CommonDialogFragment
import com.lanviren.swkrylzj.storage.MmkvDataManager
import com.lanviren.swkrylzj.ui.product.LoginDialogListener
import com.lanviren.swkrylzj.ui.product.PayDialogListener
import com.lanviren.swkrylzj.ui.product.ProductActivity
import com.lanviren.swkrylzj.util.showToast

class ProductClickListener(
    val activity: ProductActivity,
    val kind: Int,
) : View.OnClickListener {

    override fun onClick(view: View?) {
        when (kind) {
            0 -> activity.finish()

            else -> {
                val token = MmkvDataManager.getUserToken()
                // A null token and an empty token both count as logged out. The return skips the
                // later checks, so payment is never launched without a token.
                if (token.isNullOrEmpty()) {
                    CommonDialogFragment.newInstance(
                        activity.getString(R.string.dialog_title),
                        activity.getString(R.string.login_pay_msg),
                        activity.getString(R.string.cancel),
                        activity.getString(R.string.login_member),
                        LoginDialogListener(activity)
                    ).show(activity.supportFragmentManager, "DailyDialogFragment")
                    return
                }
                if (activity.tabIndex == null) {
                    activity.showToast(activity.getString(R.string.pay_select_toast))
                    return
                }
                // An empty orderNo is treated like null and leads to launchPay, so the !! below is
                // reached only with a non-empty number. That dialog passes an empty string as its
                // first button label.
                if (activity.orderNo.isNullOrEmpty()) {
                    activity.launchPay()
                } else {
                    CommonDialogFragment.newInstance(
                        activity.getString(R.string.dialog_title),
                        activity.orderNo!!,
                        "",
                        activity.getString(R.string.ok),
                        PayDialogListener(activity)
                    ).show(activity.supportFragmentManager, "PayDialogFragment")
                }
            }
        }
    }
}
