// Stand-in for Play-services Task<String> under the name tasks.TaskResult: the String task the Firebase stand-in completes.
package tasks;

import com.google.android.gms.tasks.Task;

public final class TaskResult extends Task<String> {
    public void setResult(String value) {
        complete(value, null);
    }

    public void setException(Exception error) {
        complete(null, error);
    }
}
