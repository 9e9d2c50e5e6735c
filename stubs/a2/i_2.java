// Stand-in for kotlin.Unit (minified a2.i_2; one name for core.UnitValue too): the single value a Kotlin function without a result returns.
package a2;

public final class i_2 {
    public static final i_2 a = new i_2();

    private i_2() {
    }

    @Override
    public String toString() {
        return "kotlin.Unit";
    }
}
