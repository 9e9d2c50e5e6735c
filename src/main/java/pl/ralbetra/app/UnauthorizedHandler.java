package pl.ralbetra.app;

import android.content.Context;

/**
 * A 401 from the server means the device credential is no longer accepted: everything offline is
 * cleared as on logout or a remote wipe (copy, credential, queue, reminders, work, widgets).
 */
public final class UnauthorizedHandler {
    private UnauthorizedHandler() {}

    public static void handle(Context ctx) {
        OfflineSession.clearOfflineData(ctx.getApplicationContext());
    }
}
