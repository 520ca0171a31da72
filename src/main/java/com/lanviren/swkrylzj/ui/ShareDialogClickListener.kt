/*
 * Copies the share fragment's content and URL, joined by a newline, to the clipboard when the
 * dialog is confirmed, then opens a system chooser to send the same text as plain text; cancelling
 * does nothing.
 */
package com.lanviren.swkrylzj.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import com.lanviren.swkrylzj.R
import com.lanviren.swkrylzj.common.CommonDialogFragment
import com.lanviren.swkrylzj.util.showToast

class ShareDialogClickListener(private val fragment: ShareFragment) : CommonDialogFragment.DialogClickListener {
    override fun onConfirm() {
        // Get clipboard manager
        val clipboard = fragment.requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

        // Create ClipData
        val clip = ClipData.newPlainText("share", "${fragment.shareContent}\n${fragment.shareUrl}")

        // Set the clipboard
        clipboard.setPrimaryClip(clip)

        // Create the intent to open the share
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, "${fragment.shareContent}\n${fragment.shareUrl}")
        }

        // Start the activity
        fragment.startActivity(Intent.createChooser(send, fragment.getString(R.string.share_app)))
        // The chooser launch returns at once, so this success toast appears whether or not the
        // user actually picks an app.
        fragment.requireContext().showToast(fragment.getString(R.string.share_success))

    }

    override fun onCancel() {

    }

}
