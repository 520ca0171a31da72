package unnamed

import android.view.View
import com.lanviren.swkrylzj.common.CommonDialogFragment

/**
 * Kind 0 is cancel, 1 close, 2 confirm. Every kind dismisses first; close calls no listener.
 */
class DialogButtonListener(val dialog: CommonDialogFragment, val kind: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        dialog.dismiss()
        when (kind) {
            0 -> dialog.listener?.onCancel()
            2 -> dialog.listener?.onConfirm()
        }
    }
}
