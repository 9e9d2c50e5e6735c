package pl.ralbetra.app;

/**
 * Outcome of PinCalendarHelper.syncCalendar: the message shown to the user, the counts of
 * inserted and updated calendar events, and whether the sync succeeded.
 */
public final class ApprovalData {
    public final String message;
    public final int added;
    public final int updated;
    public final boolean ok;

    public ApprovalData(String message, int added, int updated, boolean ok) {
        this.message = message;
        this.added = added;
        this.updated = updated;
        this.ok = ok;
    }
}
