/*
 * Two-argument Kotlin function bound to one target object. By kind, it forwards each call either
 * to FutureKt.c with the target as a CompletableDeferred (kind 0) or to SafeCollector_commonKt.a
 * with the target as a SafeCollector.
 */
package unnamed;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CompletableDeferred;
import kotlinx.coroutines.flow.internal.SafeCollector;
import kotlinx.coroutines.flow.internal.SafeCollector_commonKt;
import kotlinx.coroutines.future.FutureKt;

public final class CoroutineInvokeAdapter implements Function2 {
    public final int kind;
    public final Object target;

    public CoroutineInvokeAdapter(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke(Object first, Object second) {
        switch (this.kind) {
            case 0:
                // Here the second argument must be a Throwable or null.
                return FutureKt.c((CompletableDeferred) this.target, first, (Throwable) second);
            default:
                // Here the first argument must be an Integer and the second a
                // CoroutineContext.Element.
                return SafeCollector_commonKt.a((SafeCollector) this.target, (Integer) first, (CoroutineContext.Element) second);
        }
    }
}
