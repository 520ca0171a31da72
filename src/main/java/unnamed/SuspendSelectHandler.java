/*
 * Three-argument Kotlin function that forwards to one of four static coroutine helpers by kind.
 * The stored target is cast to what that helper needs: a BufferedChannel for kind 0, a Function1
 * for 1, a MutexImpl for 2 and a SemaphoreAndMutexImpl for any other kind.
 */
package unnamed;

import kotlin.Unit;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;

import kotlinx.coroutines.CancellableContinuationImpl;
import kotlinx.coroutines.channels.BufferedChannel;
import kotlinx.coroutines.selects.SelectInstance;
import kotlinx.coroutines.sync.MutexImpl;
import kotlinx.coroutines.sync.SemaphoreAndMutexImpl;

public final class SuspendSelectHandler implements Function3 {
    public final int kind;
    public final Object target;

    public SuspendSelectHandler(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override // kotlin.jvm.functions.Function3
    public final Object invoke(Object first, Object second, Object third) {
        switch (this.kind) {
            case 0:
                // Kinds 0 and 2 take a SelectInstance first and pass the other two arguments
                // untyped.
                return BufferedChannel.b((BufferedChannel) this.target, (SelectInstance) first, second, third);
            case 1:
                // Kind 1 and the default branch take a Throwable first and a CoroutineContext
                // last, and the default also needs a Unit in the middle.
                return CancellableContinuationImpl.a((Function1) this.target, (Throwable) first, second, (CoroutineContext) third);
            case 2:
                return MutexImpl.c((MutexImpl) this.target, (SelectInstance) first, second, third);
            default:
                return SemaphoreAndMutexImpl.a((SemaphoreAndMutexImpl) this.target, (Throwable) first, (Unit) second, (CoroutineContext) third);
        }
    }
}
