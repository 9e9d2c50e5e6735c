// Stand-in for Firebase's CustomThreadFactory (Firebase components, AAR-only): threads that first set this priority and StrictMode policy (TaskDispatcher kind 2).
package concurrent

import android.os.StrictMode
import app.dispatch.TaskDispatcher
import java.util.concurrent.ThreadFactory

class ThreadConfig(@JvmField val priority: Int, @JvmField val threadPolicy: StrictMode.ThreadPolicy?) : ThreadFactory {
    override fun newThread(runnable: Runnable): Thread = Thread(TaskDispatcher(2, this, runnable))
}
