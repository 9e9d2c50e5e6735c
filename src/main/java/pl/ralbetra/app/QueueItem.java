package pl.ralbetra.app;

/** One lesson completion waiting in the encrypted offline queue (OfflineQueueHelper). */
public final class QueueItem {
    /** client_op_id: stays the same when the same lesson is queued again. */
    public final String clientOpId;
    public final long lessonId;
    public final String label;
    public final String notes;
    public final long completedAtMillis;

    public QueueItem(String clientOpId, long lessonId, String label, String notes, long completedAtMillis) {
        this.clientOpId = clientOpId;
        this.lessonId = lessonId;
        this.label = label;
        this.notes = notes;
        this.completedAtMillis = completedAtMillis;
    }
}
