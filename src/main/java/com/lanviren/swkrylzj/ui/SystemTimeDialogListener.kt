/*
 * Confirm launches the platform's date settings from the hosting fragment, so back returns to it;
 * cancel runs no code.
 */
package com.lanviren.swkrylzj.ui

import android.content.Intent
import android.provider.Settings
import com.lanviren.swkrylzj.common.CommonDialogFragment

/** "Adjust time" opens the system date settings. */
class SystemTimeDialogListener(val fragment: HomeFragment) : CommonDialogFragment.DialogClickListener {
    override fun onConfirm() {
        fragment.startActivity(Intent(Settings.ACTION_DATE_SETTINGS))
    }

    override fun onCancel() {}
}
