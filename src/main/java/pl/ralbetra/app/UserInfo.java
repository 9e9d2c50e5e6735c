package pl.ralbetra.app;

/** Clear metadata of the stored offline copy (OfflineCopyStore.readMetadata). */
public final class UserInfo {
    /** generated_at of the copy, in seconds. */
    public final long generatedAt;
    /** When the copy counts as stale, in milliseconds. */
    public final long staleAt;
    public final String etag;
    public final String role;

    public UserInfo(long generatedAt, long staleAt, String etag, String role) {
        this.generatedAt = generatedAt;
        this.staleAt = staleAt;
        this.etag = etag;
        this.role = role;
    }
}
