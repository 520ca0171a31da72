/*
 * Critical section run under a SynchronizationGuard. It takes the JobInfoScheduler from the
 * uploader's d field and calls its a with the stored context, attempt + 1 (so 0 becomes 1) and
 * false.
 */
package unnamed;

import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoScheduler;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

public final class RescheduleUploadTask implements SynchronizationGuard.CriticalSection {
    public final int attempt;
    public final TransportContext context;
    public final Uploader uploader;

    public RescheduleUploadTask(Uploader uploader, TransportContext transportContext, int attempt) {
        this.uploader = uploader;
        this.context = transportContext;
        this.attempt = attempt;
    }

    @Override
    public final Object execute() {
        ((JobInfoScheduler) this.uploader.d).a(this.context, this.attempt + 1, false);
        // Returns null because the section produces no result.
        return null;
    }
}
