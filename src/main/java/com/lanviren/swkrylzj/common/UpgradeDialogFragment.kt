package com.lanviren.swkrylzj.common

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.DialogFragment
import com.lanviren.swkrylzj.R
import com.lanviren.swkrylzj.databinding.DialogCommonBinding
import unnamed.UpgradeDialogClickListener

/**
 * Upgrade prompt on the common dialog layout. A cancelable one has a close button; a forced one
 * can only be left through confirm.
 */
class UpgradeDialogFragment : DialogFragment() {

    interface DialogClickListener {
        fun onConfirm() {}
        fun onCancel() {}
    }

    /** Lives only in this field, so it is null after the fragment is recreated. */
    @JvmField
    var dialogClickListener: DialogClickListener? = null

    private var binding: DialogCommonBinding? = null

    companion object {
        fun newInstance(
            title: String,
            message: String,
            confirmText: String,
            cancelable: Boolean,
            listener: DialogClickListener
        ): UpgradeDialogFragment {
            return UpgradeDialogFragment().apply {
                dialogClickListener = listener
                isCancelable = cancelable
                arguments = Bundle().apply {
                    putString("title", title)
                    putString("message", message)
                    putString("confirm_text", confirmText)
                    putBoolean("cancelable", cancelable)
                }
            }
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
            window.setLayout(resources.displayMetrics.widthPixels - 2 * margin, WindowManager.LayoutParams.WRAP_CONTENT)
            window.setBackgroundDrawableResource(android.R.color.transparent)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val cancelable = arguments?.getBoolean("cancelable", true) ?: true
        dialog?.setCanceledOnTouchOutside(false)

        binding!!.run {
            layoutContent.background = ResourcesCompat.getDrawable(resources, R.drawable.dialog_bg, null)
            tvTitle.text = arguments?.getString("title")
            tvMessage.text = arguments?.getString("message")
            btnConfirm.text = arguments?.getString("confirm_text")
            btnCancel.visibility = View.GONE
            btnConfirm.setOnClickListener(UpgradeDialogClickListener(this@UpgradeDialogFragment, 1))
            if (cancelable) {
                btnClose.setOnClickListener(UpgradeDialogClickListener(this@UpgradeDialogFragment, 0))
            } else {
                btnClose.visibility = View.GONE
            }
        }
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        dialogClickListener?.onCancel()
    }
}
