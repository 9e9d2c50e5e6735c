// Stand-in for Firebase's OptionalProvider (Firebase components, AAR-only): a provider whose delegate is installed once (TaskDispatcher kind 0); until then get() gives null.
package app.dispatch;

import java.util.function.Consumer;

import inject.Result;

public final class Provider<T> implements Result<T> {
    public static final Result<Object> EMPTY_DELEGATE = () -> null;

    /** Waits for the delegate; cleared when it is installed. */
    public Consumer<Result<T>> pendingHandler;
    @SuppressWarnings("unchecked")
    public volatile Result<T> delegate = (Result<T>) EMPTY_DELEGATE;

    @Override
    public T get() {
        return delegate.get();
    }
}
