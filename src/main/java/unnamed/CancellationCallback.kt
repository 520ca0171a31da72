/*
 * Packs two unrelated callbacks into one Function1, picked by type. Type 0 casts the three fields
 * for TasksKt.a and passes the value as a nullable Throwable; every other type casts them for
 * Transformations.a and passes the value unchanged.
 */
package unnamed

import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Transformations
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.TaskCompletionSource
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.tasks.TasksKt

class CancellationCallback(val source: Any, val input: Any, val target: Any, val type: Int) : Function1<Any?, Any?> { override fun invoke(value: Any?): Any? { return when (type) {
    0 -> {
            // If the value is not null and not a Throwable, the cast throws ClassCastException
            // before TasksKt.a runs.
            TasksKt.a(source as CancellationTokenSource,
            input as Deferred<out Any>,
            target as TaskCompletionSource<Any>,
            value as Throwable?)
        }
    else -> {
            Transformations.a(source as Function1<Any, Any?>,
            input as Ref.ObjectRef<Any>,
            target as MediatorLiveData<Any>,
            value)
        }
    }
 }}
