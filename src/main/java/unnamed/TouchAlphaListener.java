package unnamed;

import android.view.MotionEvent;
import android.view.View;

import com.lanviren.swkrylzj.ui.navigation.WebsiteCardAdapter;

public final class TouchAlphaListener implements View.OnTouchListener {
    public final int kind;

    public TouchAlphaListener(int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        switch (this.kind) {
            default:
                int i = WebsiteCardAdapter.ViewHolder.VIEW_TYPE;
                // Action 0 is ACTION_DOWN, 1 is ACTION_UP and 3 is ACTION_CANCEL. Moves and other
                // actions leave alpha unchanged.
                int actionMasked = motionEvent.getActionMasked();
                // Dim the view while pressed, restore it on release or cancel.
                if (actionMasked != 0) {
                    if (actionMasked == 1 || actionMasked == 3) {
                        view.setAlpha(1.0f);
                    }
                } else {
                    view.setAlpha(0.5f);
                }
                // Returning false leaves the event unconsumed, so the view's own click handling
                // still runs.
                return false;
        }
    }
}
