// Stand-in for kotlinx.coroutines.CompletableDeferred (coroutines internals under a short name): completes once with a value.
package jobs;

public final class Completable {
    private boolean completed;
    private Object value;

    /** False when already completed; the first value stays. */
    public synchronized boolean complete(Object value) {
        if (completed) return false;
        completed = true;
        this.value = value;
        return true;
    }
}
