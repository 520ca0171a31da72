/*
 * Serves ProductActivity both as the callback for a launched activity's result and as the tab
 * strategy for a TabLayoutMediator. On RESULT_OK it clears the main refresh time and shows a
 * confirmation dialog with unpaid and paid buttons, whose clicks go to PaymentDialogListener. Any
 * other result code does nothing.
 */
package unnamed

import android.app.Activity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.lanviren.swkrylzj.R
import com.lanviren.swkrylzj.common.CommonDialogFragment
import com.lanviren.swkrylzj.storage.MmkvDataManager
import com.lanviren.swkrylzj.ui.product.PaymentDialogListener
import com.lanviren.swkrylzj.ui.product.ProductActivity

class PaymentResultCallback(
    val activity: ProductActivity,
) : ActivityResultCallback<ActivityResult>, TabLayoutMediator.TabConfigurationStrategy {

    override fun onActivityResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            MmkvDataManager.clearMainRefreshTime()
            CommonDialogFragment.newInstance(
                activity.getString(R.string.payment_confirm),
                activity.getString(R.string.payment_msg),
                activity.getString(R.string.unpaid),
                activity.getString(R.string.paid),
                PaymentDialogListener(activity)
            ).show(activity.supportFragmentManager, "PaymentDialogFragment")
        }
    }

    override fun onConfigureTab(tab: TabLayout.Tab, position: Int) {
        // Every tab gets the same vip_desc label, whatever its position.
        tab.text = activity.getString(R.string.vip_desc)
    }
}
