// Stand-in for kotlin.jvm.internal.Ref.ObjectRef (minified q_2; declared in Java since Kotlin sources may not use the kotlin package): a variable captured and reassigned by a lambda.
package kotlin.jvm.internal;

public final class q_2<T> {
    public T element;
}
