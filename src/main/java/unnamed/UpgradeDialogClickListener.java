/*
 * Click listener for an UpgradeDialogFragment. Kind 0 only dismisses the dialog; any other kind
 * dismisses it and then notifies the fragment's DialogClickListener of a confirm.
 */
package unnamed;

import android.view.View;

import com.lanviren.swkrylzj.common.UpgradeDialogFragment;

public final class UpgradeDialogClickListener implements View.OnClickListener {
    public final UpgradeDialogFragment dialog;
    public final int kind;

    public UpgradeDialogClickListener(UpgradeDialogFragment dialogFragment, int kind) {
        this.kind = kind;
        this.dialog = dialogFragment;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                this.dialog.dismiss();
                return;
            default:
                UpgradeDialogFragment dialogFragment = this.dialog;
                // Dismiss is called before the listener runs, so onConfirm sees a dialog already
                // being dismissed.
                dialogFragment.dismiss();
                UpgradeDialogFragment.DialogClickListener listener = dialogFragment.dialogClickListener;
                // With no listener set, the confirm click just dismisses the dialog.
                if (listener != null) {
                    listener.onConfirm();
                    return;
                }
                return;
        }
    }
}
