// Stand-in for androidx.work.impl.model.WorkGenerationalId (AAR-only library; short name): which work a listener event is about.
package workmodel;

public final class ListenerEvent {
}
