/*
 * Runnable that, when run, passes the stored view to BottomAppBar.a if kind is 0 and to
 * ViewHelper.updateView for any other kind.
 */
package unnamed;

import android.view.View;

import com.google.android.material.bottomappbar.BottomAppBar;

public final class BottomAppBarTask implements Runnable {
    public final int kind;
    public final View view;

    public BottomAppBarTask(View view, int kind) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                BottomAppBar.a(this.view);
                return;
            default:
                ViewHelper.updateView(this.view);
                return;
        }
    }
}
