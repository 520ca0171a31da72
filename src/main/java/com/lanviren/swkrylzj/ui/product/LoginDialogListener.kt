/*
 * Confirm starts LoginActivity from the product screen; cancel runs no code.
 */
package com.lanviren.swkrylzj.ui.product

import android.content.Intent
import com.lanviren.swkrylzj.common.CommonDialogFragment
import com.lanviren.swkrylzj.ui.login.LoginActivity

class LoginDialogListener(private val activity: ProductActivity) : CommonDialogFragment.DialogClickListener {
    override fun onConfirm() {
        activity.startActivity(Intent(activity, LoginActivity::class.java))
    }

    override fun onCancel() {}
}
