// Stand-in for androidx.work.impl.background.greedy.TimeLimiter (AAR-only library; short name): stops timed-out work through target (TaskDispatcher kind 26).
package scheduler;

import work.Message;

public final class MessageSender {
    /** androidx.work.impl.WorkLauncher: dispatch = stopWork(token, reason). */
    public interface Target {
        void dispatch(Message message, int reason);
    }

    public final Target target;

    public MessageSender(Target target) {
        this.target = target;
    }
}
