// Stand-in for com.google.android.gms.tasks.TaskCompletionSource (Play services, AAR-only): completes its task with a result or, through task, an exception.
package taskapi;

import concurrent.TaskCompletion;

public final class SubscriberTask {
    public final TaskCompletion<Object> task = new TaskCompletion<>();

    public void setResult(Object result) {
        task.set(result);
    }
}
