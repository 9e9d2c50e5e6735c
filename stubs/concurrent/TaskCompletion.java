// Stand-in for the Play-services Task implementation that a TaskCompletionSource completes (Firebase/Play services, AAR-only): set or setException completes it once.
package concurrent;

import com.google.android.gms.tasks.Task;

public final class TaskCompletion<T> extends Task<T> {
    public void set(T value) {
        complete(value, null);
    }

    public void setException(Exception error) {
        complete(null, error);
    }
}
