package pl.ralbetra.app;

import android.content.Context;

import androidx.work.PeriodicWorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

import l0.D_2;
import l0.s_2;
import l0.t_2;
import l0.w_2;
import l0.x_2;

import org.json.JSONObject;

/**
 * Background refresh of the offline copy with the offline credential, followed by the widgets,
 * the local lesson reminders and the launcher shortcuts. Runs every six hours while a credential
 * is stored, and once on an "offline_refresh" push. Does nothing without a credential.
 */
public final class OfflineRefreshWorker extends Worker {
    private static final String PERIODIC_NAME = "osk360-offline-refresh";
    private static final String ONCE_NAME = "osk360-offline-refresh-once";

    public OfflineRefreshWorker(Context ctx, WorkerParameters params) { super(ctx, params); }

    /** Periodic refresh; an already scheduled one is kept. */
    public static void schedule(Context ctx) {
        if (OskAppUtils.readOfflineCredential(ctx) == null) return;
        PeriodicWorkRequest request = new PeriodicWorkRequest(OfflineRefreshWorker.class, 6, TimeUnit.HOURS);
        request.b.j = networkConstraint();
        D_2.i(ctx.getApplicationContext()).enqueueUniqueWork(PERIODIC_NAME, true, request);
    }

    public static void ensureScheduled(Context ctx) {
        schedule(ctx);
    }

    /** One refresh as soon as there is network (push "offline_refresh"). */
    public static void enqueue(Context ctx) {
        if (OskAppUtils.readOfflineCredential(ctx) == null) return;
        w_2 builder = new w_2(OfflineRefreshWorker.class);
        builder.c.j = networkConstraint();
        D_2.i(ctx.getApplicationContext()).g(ONCE_NAME, (x_2) builder.a());
    }

    /** Refreshes on the calling thread (a worker's); failures are ignored. */
    public static void refreshNow(Context ctx) {
        if (OskAppUtils.readOfflineCredential(ctx) == null) return;
        refresh(ctx);
    }

    public static void cancel(Context ctx) {
        D_2 workManager = D_2.i(ctx.getApplicationContext());
        workManager.cancelWork(PERIODIC_NAME);
        workManager.cancelWork(ONCE_NAME);
    }

    @Override
    public final t_2 c() {
        Context ctx = this.a;
        if (OskAppUtils.readOfflineCredential(ctx) == null) return new s_2();
        // A failed fetch is retried (with backoff) below 8 attempts, as the completion sync does.
        return (!refresh(ctx) && this.b.c < 8) ? new l0.r_2() : new s_2();
    }

    /** Returns false when the fetch itself failed (network, server). */
    private static boolean refresh(Context ctx) {
        boolean fetched;
        try {
            fetched = OfflineSession.refreshOfflineSession(ctx);
        } catch (Exception e) {
            fetched = false;
        }
        OfflineWidgetProvider.refreshAll(ctx);
        try {
            OfflineCopyStore store = OfflineCopyStore.getInstance(ctx);
            if (store.readMetadata() != null) {
                JSONObject payload = store.decryptPayload();
                ReminderHelper.scheduleReminders(payload, ctx);
                OfflineQueueHelper.updateShortcuts(payload, ctx);
            }
        } catch (Exception ignored) {}
        return fetched;
    }

    /** Connected network required (type 2), nothing else. */
    private static l0.d_2 networkConstraint() {
        return new l0.d_2(v0.d_2.b, 2, false, false, false, false, -1L, -1L, kotlin.collections.SetsKt.emptySet());
    }
}
