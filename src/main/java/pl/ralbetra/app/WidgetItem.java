/*
 * Mutable holder for one widget row: an int kind and four text fields.
 */
package pl.ralbetra.app;

public final class WidgetItem {
    public int kind;
    public String title;
    public String subtitle;
    public String time;
    public String detail;
}
