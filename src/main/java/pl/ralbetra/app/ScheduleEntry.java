package pl.ralbetra.app;

/**
 * One row of the lessons widget: a day/time title, a people/vehicle subtitle and the flag that
 * selects the highlighted row background.
 */
public final class ScheduleEntry {
    public final String title;
    public final String subtitle;
    public final boolean completed;

    public ScheduleEntry(String title, String subtitle, boolean completed) {
        this.title = title;
        this.subtitle = subtitle;
        this.completed = completed;
    }
}
