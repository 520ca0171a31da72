/*
 * Critical section over the uploader's SQLiteEventStore, read from its c field. By kind, it either
 * reports whether the transport context has a matching row in events or returns the Iterable
 * produced by the store's s method.
 */
package unnamed;

import android.database.sqlite.SQLiteDatabase;

import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader;
import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

public final class UploadCriticalSection implements SynchronizationGuard.CriticalSection {
    public final int kind;
    public final TransportContext context;
    public final Uploader uploader;

    public UploadCriticalSection(Uploader uploader, TransportContext transportContext, int kind) {
        this.kind = kind;
        this.uploader = uploader;
        this.context = transportContext;
    }

    @Override
    public final Object execute() {
        switch (this.kind) {
            case 0:
                TransportContext transportContext = this.context;
                SQLiteEventStore eventStore = (SQLiteEventStore) this.uploader.c;
                // The id lookup and the row probe both run between beginTransaction and
                // endTransaction.
                SQLiteDatabase database = eventStore.q();
                database.beginTransaction();
                try {
                    Long contextId = SQLiteEventStore.r(database, transportContext);
                    // A null id from r short-circuits to FALSE with no query. Otherwise the query
                    // asks for at most one row with that context_id, bound as a string parameter,
                    // and y turns the cursor into the Boolean.
                    Boolean hasEvents = contextId == null ? Boolean.FALSE : (Boolean) SQLiteEventStore.y(eventStore.q().rawQuery("SELECT 1 FROM events WHERE context_id = ? LIMIT 1", new String[]{contextId.toString()}), new com.google.android.datatransport.runtime.scheduling.persistence.c(1));
                    // The transaction is marked successful before returning, so endTransaction in
                    // the finally block commits instead of rolling back.
                    database.setTransactionSuccessful();
                    // Throws NullPointerException if the probe produced null instead of a Boolean.
                    hasEvents.getClass();
                    return hasEvents;
                } finally {
                    // Runs on every exit. If r or the query throws, the transaction was never
                    // marked successful and is rolled back.
                    database.endTransaction();
                }
            default:
                SQLiteEventStore store = (SQLiteEventStore) this.uploader.c;
                store.getClass();
                // Builds persistence.a from the store, the context and 1, hands it to the store's
                // s, and casts the result to Iterable.
                return (Iterable) store.s(new com.google.android.datatransport.runtime.scheduling.persistence.a(store, this.context, 1));
        }
    }
}
