// Stand-in for Firebase's LazySet (Firebase components, AAR-only): collects providers (TaskDispatcher kind 1) and resolves them into a set on the first get().
package app.dispatch;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import inject.Result;

public final class ResultHolder<T> implements Result<Set<T>> {
    /** Null until resolved. */
    public volatile Set<T> values;
    public final Set<Result<T>> providers = ConcurrentHashMap.newKeySet();

    @Override
    public Set<T> get() {
        if (values == null) {
            synchronized (this) {
                if (values == null) {
                    Set<T> resolved = ConcurrentHashMap.newKeySet();
                    for (Result<T> provider : providers) resolved.add(provider.get());
                    providers.clear();
                    values = resolved;
                }
            }
        }
        return Collections.unmodifiableSet(values);
    }
}
