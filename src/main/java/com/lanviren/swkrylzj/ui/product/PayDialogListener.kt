/*
 * Confirm hands off to ProductActivity.launchPay; cancel runs no code.
 */
package com.lanviren.swkrylzj.ui.product

import com.lanviren.swkrylzj.common.CommonDialogFragment

class PayDialogListener(private val activity: ProductActivity) : CommonDialogFragment.DialogClickListener {
    override fun onConfirm() {
        activity.launchPay()
    }

    override fun onCancel() {}
}
