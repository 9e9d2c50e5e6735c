// Stand-in for kotlin.jvm.functions.Function1 (Kotlin lambdas of one argument; one name for k2.l_2 too): non-generic, as the Kotlin callers name it.
package functions;

public interface Reference {
    Object invoke(Object argument);
}
