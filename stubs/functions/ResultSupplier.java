// Stand-in for kotlin.jvm.functions.Function0 (Kotlin lambdas of no argument; one name for k2.a_2 too): non-generic, as the Kotlin callers name it.
package functions;

public interface ResultSupplier {
    Object invoke();
}
