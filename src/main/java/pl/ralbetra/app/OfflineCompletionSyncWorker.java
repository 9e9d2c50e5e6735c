/*
 * Sends queued offline lesson completions to the server. enqueueSync is called after the
 * completion screen saves an entry, and it submits a work request for this class under a fixed
 * name. c() then loads the queue, adds the stored push-device id and secret as headers, and POSTs
 * each entry. Entries leave the queue on success or on a final rejection and stay on other
 * failures. A 401 stops the run. Any success triggers an immediate offline-data refresh.
 */
package pl.ralbetra.app;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import api.ApiClient;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import l0.s_2;
import l0.t_2;
import l0.w_2;
import l0.x_2;

import org.json.JSONObject;

public final class OfflineCompletionSyncWorker extends Worker {
    public OfflineCompletionSyncWorker(Context ctx, WorkerParameters params) { super(ctx, params); }

    public static void enqueueSync(Activity ctx) {
        LinkedHashSet triggers = new LinkedHashSet<>();
        v0.d_2 networkRequest = new v0.d_2(null);
        // The trigger set is always empty here: on newer SDKs it is an empty copy of triggers, and
        // on older ones it is emptySet.
        Set triggerSet = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? CollectionsKt.toSet(triggers) : SetsKt.emptySet();
        // Constraints built by hand (network type 2, no other requirements).
        l0.d_2 constraints = new l0.d_2(networkRequest, 2, false, false, false, false, -1L, -1L, triggerSet);
        l0.E_2 builder = new w_2(OfflineCompletionSyncWorker.class);
        builder.c.j = constraints;
        x_2 request = (x_2) ((w_2) builder.d(30L, TimeUnit.SECONDS)).a();
        // The request is handed over under a fixed name, so each call refers to the same named
        // work.
        l0.D_2.i(ctx.getApplicationContext()).g("osk360-offline-completions-sync", request);
    }

    @Override
    public final t_2 c() {
        Context ctx = this.a;
        ArrayList<QueueItem> queue = OfflineQueueHelper.loadQueue(ctx);
        // An empty queue ends the run with no network traffic.
        if (queue.isEmpty()) return new s_2();

        JSONObject pushDevice = PushSupport.loadBinding(ctx);
        // Without a stored push-device binding there are no credentials to send, so the queue
        // stays untouched until a later run.
        if (pushDevice == null) return new s_2();

        HashMap<String, String> extra = new HashMap<>();
        extra.put("X-Push-Device-Id", pushDevice.optString("id"));
        extra.put("X-Push-Device-Secret", pushDevice.optString("secret"));

        boolean retryNeeded = false;
        boolean anySuccess = false;
        // The literal 'Z' suffix is only correct because the formatter's zone is set to UTC on the
        // next line.
        DateFormat isoFmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        isoFmt.setTimeZone(TimeZone.getTimeZone("UTC"));

        for (QueueItem item : queue) {
            try {
                JSONObject payload = new JSONObject()
                        .put("client_op_id", item.clientOpId)
                        .put("notes", item.notes)
                        .put("completed_at", isoFmt.format(new Date(item.completedAtMillis)));

                // Each completion goes to a URL keyed by its lessonId, carrying the client_op_id
                // the activity kept stable for that lesson.
                int code = ApiClient.request("POST", "/api/mobile/lesson-complete/" + item.lessonId, payload.toString(), extra).status;

                if (code == 200 || code == 201) {
                    OfflineQueueHelper.removeFromQueue(ctx, item.clientOpId);
                    anySuccess = true;
                }
                else if (code == 401) {
                    UnauthorizedHandler.handle(ctx);
                    // Stops the whole run: entries not yet sent stay queued, and no refresh or
                    // retry result follows.
                    return new s_2();
                }
                else if (code == 403 || code == 404 || code == 409 || code == 422) {
                    // Rejected for good: drop it from the queue instead of retrying.
                    OfflineQueueHelper.removeFromQueue(ctx, item.clientOpId);
                } else {
                    // Any other status, such as 500 or 503, keeps the entry so a later run can
                    // send it again.
                    retryNeeded = true;
                }
            } catch (Exception ex) {
                retryNeeded = true;
            }
        }

        if (anySuccess) {
            OfflineRefreshWorker.refreshNow(ctx);
        }

        // A retry is asked for only when at least one entry failed softly and this.b.c is below 8;
        // otherwise s_2 is returned even though items may remain queued.
        return (retryNeeded && this.b.c < 8) ? new l0.r_2() : new s_2();
    }
}
