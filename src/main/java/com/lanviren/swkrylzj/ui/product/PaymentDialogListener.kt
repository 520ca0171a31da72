package com.lanviren.swkrylzj.ui.product

import com.lanviren.swkrylzj.YunbaoApplication
import com.lanviren.swkrylzj.common.CommonDialogFragment
import com.lanviren.swkrylzj.util.RequestHelper

/**
 * "Paid" refreshes the member detail; the result handler then closes the page.
 */
class PaymentDialogListener(private val activity: ProductActivity) : CommonDialogFragment.DialogClickListener {
    override fun onConfirm() {
        activity.returnedFromPay = true
        activity.lineNodeViewModel.detailRequests.value =
            RequestHelper.buildCommonParams(YunbaoApplication.application) to true
    }

    override fun onCancel() {}
}
