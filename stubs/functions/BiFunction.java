// Stand-in for kotlin.jvm.functions.Function2 (Kotlin lambdas of two arguments; one name for k2.p_2 too): non-generic, as the Kotlin callers name it.
package functions;

public interface BiFunction {
    Object invoke(Object a, Object b);
}
