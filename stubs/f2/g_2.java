// Stand-in for kotlin.coroutines.jvm.internal.SuspendLambda (minified f2.g_2): a suspend lambda of some arity bound to a completion; e = create, h = invokeSuspend.
package f2;

import d2.c_2;

public abstract class g_2 implements c_2 {
    public final int arity;
    public final c_2 completion;

    public g_2(int arity, c_2 completion) {
        this.arity = arity;
        this.completion = completion;
    }

    /** A new instance bound to completion, holding value as its argument. */
    public abstract c_2 e(c_2 completion, Object value);

    /** The lambda body, given the result the suspension resumed with. */
    public abstract Object h(Object result);
}
