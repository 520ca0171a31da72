/*
 * One holder of three untyped objects that serves three callback interfaces, each casting them
 * differently. As a critical section they are a DefaultScheduler, TransportContext and
 * EventInternal. As a cancel listener they are a Runnable, a Transition and a Runnable. As a
 * Continuation they are a TaskCompletionSource, an AtomicBoolean and a CancellationTokenSource. An
 * instance must be built with the types of the interface it will be called through, or the casts
 * throw ClassCastException.
 */
package unnamed;

import androidx.core.os.CancellationSignal;
import androidx.transition.FragmentTransitionSupport;
import androidx.transition.Transition;

import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.scheduling.DefaultScheduler;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoScheduler;
import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.crashlytics.internal.concurrency.CrashlyticsTasks;

import java.util.concurrent.atomic.AtomicBoolean;

public final class ScheduleEventTask implements Continuation, SynchronizationGuard.CriticalSection, CancellationSignal.OnCancelListener {
    public final Object scheduler;
    public final Object transportContext;
    public final Object event;

    public ScheduleEventTask(Object scheduler, Object transportContext, Object event) {
        this.scheduler = scheduler;
        this.transportContext = transportContext;
        this.event = event;
    }

    @Override 
    public Object execute() {
        // First the scheduler's SQLiteEventStore field d receives the context and event through u,
        // then the JobInfoScheduler field a is called with the context, attempt 1 and false.
        // Reordering these changes which runs first.
        DefaultScheduler defaultScheduler = (DefaultScheduler) this.scheduler;
        TransportContext transportContext = (TransportContext) this.transportContext;
        EventInternal eventInternal = (EventInternal) this.event;
        ((SQLiteEventStore) defaultScheduler.d).u(transportContext, eventInternal);
        ((JobInfoScheduler) defaultScheduler.a).a(transportContext, 1, false);
        // Returns null because the section produces no result.
        return null;
    }

    @Override 
    public void onCancel() {
        // The fields are read in constructor order as Runnable, Transition, Runnable.
        FragmentTransitionSupport.a((Runnable) this.scheduler, (Transition) this.transportContext, (Runnable) this.event);
    }

    @Override 
    public Object then(Task task) {
        // Returns whatever CrashlyticsTasks.a yields for the finished task.
        return CrashlyticsTasks.a((TaskCompletionSource) this.scheduler, (AtomicBoolean) this.transportContext, (CancellationTokenSource) this.event, task);
    }
}
