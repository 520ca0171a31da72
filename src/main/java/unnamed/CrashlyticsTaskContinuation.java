/*
 * Task Continuation that holds a Callable. When the preceding Task finishes, it hands both to one
 * of four static CrashlyticsWorker methods chosen by kind and returns that method's result.
 */
package unnamed;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.internal.concurrency.CrashlyticsWorker;

import java.util.concurrent.Callable;

public final class CrashlyticsTaskContinuation implements Continuation {
    public final int kind;
    public final Callable callable;

    public CrashlyticsTaskContinuation(Callable callable, int i) {
        this.kind = i;
        this.callable = callable;
    }

    @Override 
    public final Object then(Task task) {
        switch (this.kind) {
            case 0:
                return CrashlyticsWorker.b(this.callable, task);
            case 1:
                return CrashlyticsWorker.g(this.callable, task);
            case 2:
                return CrashlyticsWorker.a(this.callable, task);
            // Kinds 3 and above, and negative kinds, all land on f.
            default:
                return CrashlyticsWorker.f(this.callable, task);
        }
    }
}
