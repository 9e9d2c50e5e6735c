// Stand-in for com.google.firebase.inject.Provider (Firebase components, AAR-only): supplies a value on get().
package inject;

public interface Result<T> {
    T get();
}
