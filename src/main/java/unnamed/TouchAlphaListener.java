package unnamed;

import android.view.MotionEvent;
import android.view.View;

public final class TouchAlphaListener implements View.OnTouchListener {
    public final int kind;

    public TouchAlphaListener(int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        switch (this.kind) {
            default:
                // Moves and other actions leave alpha unchanged.
                int actionMasked = motionEvent.getActionMasked();
                // Dim the view while pressed, restore it on release or cancel.
                if (actionMasked != MotionEvent.ACTION_DOWN) {
                    if (actionMasked == MotionEvent.ACTION_UP || actionMasked == MotionEvent.ACTION_CANCEL) {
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
