/*
 * Shows a dialog with a single confirm button that back presses and outside taps can't close. Its
 * background drawable, title, message and button text come from arguments, which the caller must
 * set, since there is no factory. The title text is set but kept invisible. The binding lives from
 * onCreateView to onDestroyView, and onStart sizes the window to the screen width less a margin on
 * each side.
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
import com.lanviren.swkrylzj.R
import com.lanviren.swkrylzj.databinding.DialogCustomBinding
import unnamed.ClickActionHandler

class CustomDialogFragment : DialogFragment() {
    private var binding: DialogCustomBinding? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply {
            setCancelable(false)
            setCanceledOnTouchOutside(false)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = DialogCustomBinding.inflate(inflater, container, false)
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

        dialog?.setCancelable(false)
        dialog?.setCanceledOnTouchOutside(false)

        // The default covers a missing key, and the elvis covers null arguments, so dialog_bg is
        // used in both cases.
        val background = arguments?.getInt("background", R.drawable.dialog_bg) ?: R.drawable.dialog_bg
        val title = arguments?.getString("title")
        val message = arguments?.getString("message")
        val confirmText = arguments?.getString("confirm_text")

        binding!!.run {
            layoutContent.background = ResourcesCompat.getDrawable(resources, background, null)
            tvTitle.text = title
            // INVISIBLE still reserves the title's space in the layout, unlike GONE.
            tvTitle.visibility = View.INVISIBLE
            tvMessage.text = message
            btnConfirm.text = confirmText
            // The handler gets this fragment and code 1; no other button in this dialog is wired.
            btnConfirm.setOnClickListener(ClickActionHandler(this@CustomDialogFragment, 1))
        }
    }
}
