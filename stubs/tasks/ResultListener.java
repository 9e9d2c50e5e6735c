// Stand-in for Play-services OnCompleteListener<String> under the name tasks.ResultListener: onComplete hands the task on to onResult.
package tasks;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public interface ResultListener extends OnCompleteListener<String> {
    void onResult(TaskResult result);

    @Override
    default void onComplete(Task<String> task) {
        onResult((TaskResult) task);
    }
}
