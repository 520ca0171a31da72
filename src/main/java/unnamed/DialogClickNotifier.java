/*
 * Static confirm and cancel entry points taking a DialogClickListener; both bodies are empty.
 */
package unnamed;

import com.lanviren.swkrylzj.common.UpgradeDialogFragment;

public abstract class DialogClickNotifier {
    public static void notifyConfirm(UpgradeDialogFragment.DialogClickListener dialog) {
    }

    public static void notifyCancel(UpgradeDialogFragment.DialogClickListener dialog) {
    }
}
