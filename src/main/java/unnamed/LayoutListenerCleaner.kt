package unnamed

import android.view.View
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlin.jvm.internal.Ref

public class LayoutListenerCleaner(
    private val view: View,
    private val layoutListener: Ref.ObjectRef<View.OnLayoutChangeListener?>,
    private val attachListener: Ref.ObjectRef<View.OnAttachStateChangeListener?>,
    private val lifecycleObserver: Ref.ObjectRef<LifecycleEventObserver?>,
    private val owner: LifecycleOwner?,
    private val kind: Int
) : () -> Unit? {
    /**
     * Both kinds run the same cleanup; kind only picks between identical branches.
     */
    public override fun invoke(): Unit? {
        when (kind) {
            0 -> { return cleanUp() }
            else -> { return cleanUp() }
        }
    }

    // Detaches both view listeners and, if one was registered, the lifecycle observer
    private fun cleanUp(): Unit? {
        // Throws if the layout listener was never set, before anything has been removed.
        val listener = layoutListener.element ?: throw UninitializedPropertyAccessException(
            "lateinit property layoutListener has not been initialized"
        )
        view.removeOnLayoutChangeListener(listener)
        // A missing attach listener throws after the layout listener has already been removed.
        val listener2 = attachListener.element ?: throw UninitializedPropertyAccessException(
            "lateinit property attachListener has not been initialized"
        )
        view.removeOnAttachStateChangeListener(listener2)
        // Returns null when no observer was registered or owner is null.
        return lifecycleObserver.element?.let { owner?.lifecycle?.removeObserver(it) }
    }
}
