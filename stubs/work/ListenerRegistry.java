// Stand-in for androidx.work.impl.Processor's listener list (AAR-only library; short name): listeners told of finished work while lock is held (TaskDispatcher kind 25).
package work;

import java.util.ArrayList;
import java.util.List;

import workmodel.ListenerEvent;

public final class ListenerRegistry {
    /** androidx.work.impl.ExecutionListener. */
    public interface Listener {
        void onEvent(ListenerEvent event, boolean needsReschedule);
    }

    public final Object lock = new Object();
    public final List<Listener> listeners = new ArrayList<>();
}
