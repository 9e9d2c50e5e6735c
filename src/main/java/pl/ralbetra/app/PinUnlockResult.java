package pl.ralbetra.app;

import org.json.JSONObject;

/**
 * Outcome of PinCalendarHelper.checkPin. status: 0 ok, 1 wrong PIN, 2 locked out, 3 wiped after
 * too many misses, 4 no usable PIN. payload is the credential on success; revokeObject is the
 * credential read just before a wipe, so the caller can revoke it on the server.
 */
public final class PinUnlockResult {
    public final int status;
    public final long retryAfterMillis;
    public final int attemptsLeft;
    public final JSONObject payload;
    public final JSONObject revokeObject;

    public PinUnlockResult(int status, long retryAfterMillis, int attemptsLeft, JSONObject payload,
            JSONObject revokeObject) {
        this.status = status;
        this.retryAfterMillis = retryAfterMillis;
        this.attemptsLeft = attemptsLeft;
        this.payload = payload;
        this.revokeObject = revokeObject;
    }
}
