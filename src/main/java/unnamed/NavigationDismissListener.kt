/*
 * Forwards a dialog's dismissal to the navigation fragment unless a shared flag is set.
 */
package unnamed

import android.content.DialogInterface
import com.lanviren.swkrylzj.ui.navigation.NavigationFragment
import kotlin.jvm.internal.Ref

class NavigationDismissListener(
    val flagRef: Ref.BooleanRef,
    val fragment: NavigationFragment
) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        // The flag is a shared Ref, so a later change made elsewhere still suppresses the call.
        if (flagRef.element) return
        fragment.handleDialogDismissed()
    }
}
