/*
 * Shows a confirmation dialog that back presses and outside taps can't close, with a title, a
 * message, an optional cancel button, a close button and a confirm button. newInstance puts the
 * four texts into arguments and keeps the listener in a field, and show fills in default title and
 * button strings. The view binding exists only between onCreateView and onDestroyView.
 * onViewCreated reads the arguments into it and gives each button a DialogButtonListener built
 * with this fragment and a code: 0 for cancel, 1 for close, 2 for confirm.
 */
package com.lanviren.swkrylzj.common

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.lanviren.swkrylzj.R
import com.lanviren.swkrylzj.databinding.DialogCommonBinding
import unnamed.DialogButtonListener

class CommonDialogFragment : DialogFragment() {
    /**
     * Unlike the texts, this is not in arguments, so a fragment recreated by the system starts
     * with it null.
     */
    var listener: DialogClickListener? = null

    interface DialogClickListener {
        fun onCancel()
        fun onConfirm()
    }

    /**
     * Null outside the onCreateView to onDestroyView span; clearing it in onDestroyView drops the
     * view references.
     */
    private var binding: DialogCommonBinding? = null

    companion object {
        fun newInstance(
            title: String,
            message: String,
            cancelText: String,
            confirmText: String,
            listener: DialogClickListener
        ): CommonDialogFragment {
            return CommonDialogFragment().apply {
                this.listener = listener
                // Arguments survive fragment recreation, so the texts are restored with it.
                arguments = Bundle().apply {
                    putString("title", title)
                    putString("message", message)
                    putString("cancel_text", cancelText)
                    putString("confirm_text", confirmText)
                }
            }
        }

        /**
         * The title and both button texts come from resources, so the cancel button is shown
         * whenever R.string.cancel is not empty.
         */
        fun show(activity: FragmentActivity, message: String, listener: DialogClickListener) {
            newInstance(
                activity.getString(R.string.dialog_title), message, activity.getString(R.string.cancel),
                activity.getString(R.string.confirm), listener
            ).show(activity.supportFragmentManager, "CommonDialogFragment")
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply {
            setCancelable(false)
            setCanceledOnTouchOutside(false)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = DialogCommonBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.let { window ->
            val margin = resources.getDimensionPixelSize(R.dimen.dialog_margin)
            // Width is the screen width less one margin per side, e.g. a 1080 px screen with a 48
            // px margin gives 984 px. The transparent window background lets the dialog_bg
            // drawable's own shape show.
            window.setLayout(resources.displayMetrics.widthPixels - 2 * margin, WindowManager.LayoutParams.WRAP_CONTENT)
            window.setBackgroundDrawableResource(android.R.color.transparent)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Applied again once the dialog exists, keeping it non-cancellable whatever state the
        // DialogFragment set up.
        dialog?.setCancelable(false)
        dialog?.setCanceledOnTouchOutside(false)

        // A missing key gives null, which leaves that text view empty.
        val title = arguments?.getString("title")
        val message = arguments?.getString("message")
        val cancelText = arguments?.getString("cancel_text")
        val confirmText = arguments?.getString("confirm_text")

        binding!!.run {
            layoutContent.background = ResourcesCompat.getDrawable(resources, R.drawable.dialog_bg, null)
            tvTitle.text = title
            tvMessage.text = message
            btnConfirm.text = confirmText

            // A null or empty cancel text removes the button from the layout instead of showing an
            // empty one.
            if (!cancelText.isNullOrEmpty()) {
                btnCancel.text = cancelText
                btnCancel.setOnClickListener(DialogButtonListener(this@CommonDialogFragment, 0))
            } else {
                btnCancel.visibility = View.GONE
            }

            btnClose.setOnClickListener(DialogButtonListener(this@CommonDialogFragment, 1))
            btnConfirm.setOnClickListener(DialogButtonListener(this@CommonDialogFragment, 2))
        }
    }
}
