/*
 * BiFunction that adapts a Kotlin Function2 to java.util.function, passing the value and the error
 * to FutureKt.d or FutureKt.e depending on kind.
 */
package unnamed;

import j$.util.function.BiFunction$_CC;

import java.util.function.BiFunction;
import java.util.function.Function;

import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.future.FutureKt;

public final class FutureBiFunction implements BiFunction {
    public final int kind;
    public final Function2 function;

    public FutureBiFunction(int kind, Function2 function) {
        this.kind = kind;
        this.function = function;
    }

    @Override 
    public BiFunction andThen(Function function) {
        switch (this.kind) {
            case 0:
            default:
                return BiFunction$_CC.$default$andThen(this, function);
        }
    }

    @Override 
    public final Object apply(Object value, Object error) {
        switch (this.kind) {
            case 0:
                // Kind 0 requires the stored function to be a CoroutineInvokeAdapter, or the cast
                // throws ClassCastException.
                return FutureKt.d((CoroutineInvokeAdapter) this.function, value, (Throwable) error);
            default:
                // The second argument is cast to Throwable, so it must be null or an exception.
                return FutureKt.e(this.function, value, (Throwable) error);
        }
    }
}
