// Stand-in for androidx.work.WorkManager (AAR-only; minified l0.D_2): unique work by name, run on one background thread.
package l0;

import android.content.Context;

import androidx.work.WorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class D_2 {
    private static final D_2 INSTANCE = new D_2();
    private static final ScheduledThreadPoolExecutor EXECUTOR = new ScheduledThreadPoolExecutor(1, r -> {
        Thread t = new Thread(r, "WorkManager");
        t.setDaemon(true);
        return t;
    });
    /** First retry waits 30 s, doubling each time, at most 5 hours (WorkManager's exponential default). */
    private static final long BACKOFF_MILLIS = 30_000L, MAX_BACKOFF_MILLIS = 5 * 3_600_000L;

    private final Map<String, Entry> work = new HashMap<>();
    private Context context;

    private static final class Entry {
        final String name;
        final WorkRequest request;
        final Context context;
        int attempt;
        ScheduledFuture<?> future;

        Entry(String name, WorkRequest request, Context context) {
            this.name = name;
            this.request = request;
            this.context = context;
        }
    }

    /** getInstance. */
    public static D_2 i(Context ctx) {
        synchronized (INSTANCE) {
            INSTANCE.context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        }
        return INSTANCE;
    }

    /** enqueueUniqueWork(name, REPLACE, request): a pending run of that name is replaced. */
    public void g(String name, x_2 request) {
        enqueueUniqueWork(name, false, request);
    }

    /**
     * Unique work (one-time or androidx.work.PeriodicWorkRequest): with keepExisting an existing
     * work of that name stays and the request is dropped (KEEP), otherwise it replaces it (REPLACE).
     */
    public synchronized void enqueueUniqueWork(String name, boolean keepExisting, WorkRequest request) {
        Entry old = work.get(name);
        if (old != null) {
            if (keepExisting) return;
            old.future.cancel(false);
        }
        Entry entry = new Entry(name, request, context);
        work.put(name, entry);
        schedule(entry, request.b.g);
    }

    /** cancelUniqueWork: drops the work of that name; a run already under way finishes, its result ignored. */
    public synchronized void cancelWork(String name) {
        Entry entry = work.remove(name);
        if (entry != null) entry.future.cancel(false);
    }

    private void schedule(Entry entry, long delayMillis) {
        entry.future = EXECUTOR.schedule(() -> run(entry), delayMillis, TimeUnit.MILLISECONDS);
    }

    private void run(Entry entry) {
        synchronized (this) {
            if (work.get(entry.name) != entry) return;
        }
        t_2 result;
        try {
            Worker worker = (Worker) Class.forName(entry.request.b.c)
                    .getConstructor(Context.class, WorkerParameters.class)
                    .newInstance(entry.context, new WorkerParameters(entry.attempt));
            result = worker.c();
        } catch (Throwable error) {
            result = new q_2();
        }
        synchronized (this) {
            if (work.get(entry.name) != entry) return;
            if (result instanceof r_2) {
                entry.attempt++;
                schedule(entry, Math.min(BACKOFF_MILLIS << Math.min(entry.attempt - 1, 20), MAX_BACKOFF_MILLIS));
            } else if (entry.request.b.h > 0) {
                entry.attempt = 0;
                schedule(entry, entry.request.b.h);
            } else {
                work.remove(entry.name);
            }
        }
    }

    /**
     * For tests: runs all pending one-time work now (initial delays and retry backoffs skipped) and
     * waits until none is left; periodic work keeps its interval. False when timeoutMillis passed first.
     */
    public static boolean drain(long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            boolean pending = false;
            synchronized (INSTANCE) {
                for (Entry entry : INSTANCE.work.values()) {
                    if (entry.request.b.h > 0) continue;
                    pending = true;
                    if (entry.future.cancel(false)) INSTANCE.schedule(entry, 0);
                }
            }
            if (!pending) return true;
            try {
                EXECUTOR.submit(() -> { }).get(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            } catch (TimeoutException timeout) {
                return false;
            }
        }
    }
}
