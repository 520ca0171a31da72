package unnamed

import android.view.View

public class LayoutChangeCallback(
    private val action: () -> Any?,
    private val consumer: (View) -> Unit,
    private val kind: Int
) : View.OnLayoutChangeListener {
    public override fun onLayoutChange(
        view: View?,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        // Both kinds behave the same: action runs first, then consumer gets the view, which must
        // be non-null.
        when (kind) {
            0 -> {
                action.invoke()
                consumer.invoke(view!!)
            }
            else -> {
                action.invoke()
                consumer.invoke(view!!)
            }
        }
    }
}
