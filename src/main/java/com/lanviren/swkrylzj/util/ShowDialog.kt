/*
 * Wraps CommonDialogFragment for the account deletion confirmation, with the title, message and
 * both button labels taken from string resources.
 */
package com.lanviren.swkrylzj.util

import androidx.fragment.app.FragmentActivity
import com.lanviren.swkrylzj.R
import com.lanviren.swkrylzj.common.CommonDialogFragment

object ShowDialog {
    /** Last confirmation before the account is deleted; the listener sends the request. */
    fun showDeleteAccountDialog(activity: FragmentActivity, listener: CommonDialogFragment.DialogClickListener) {
        // The order is title, message, cancel label, confirm label and listener, as in
        // Utils.showDialog.
        CommonDialogFragment.newInstance(
            activity.getString(R.string.delete_account),
            activity.getString(R.string.delete_info),
            activity.getString(R.string.cancel),
            activity.getString(R.string.confirm),
            listener
        ).show(activity.supportFragmentManager, "DeleteAccountDialog")
    }
}
