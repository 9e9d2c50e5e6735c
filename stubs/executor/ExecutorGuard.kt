// Stand-in for Firebase's SequentialExecutor (Firebase components, AAR-only): runs tasks one at a time on delegate; each task schedules the next when it ends (TaskDispatcher kind 8).
package executor

import app.dispatch.TaskDispatcher
import java.util.ArrayDeque
import java.util.concurrent.Executor

class ExecutorGuard(private val delegate: Executor) : Executor {
    private val tasks = ArrayDeque<Runnable>()
    private var active: Runnable? = null

    @Synchronized
    override fun execute(command: Runnable) {
        tasks.add(TaskDispatcher(8, command, this))
        if (active == null) scheduleNext()
    }

    @Synchronized
    fun scheduleNext() {
        active = tasks.poll()
        active?.let { delegate.execute(it) }
    }
}
