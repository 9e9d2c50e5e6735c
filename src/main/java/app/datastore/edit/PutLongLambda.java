package app.datastore.edit;

import a2.i_2;

import functions.BiFunction;

import l0.D_2;

/**
 * Suspend lambda that stores one Long under a fixed key in the preferences object it receives.
 */
public final class PutLongLambda extends f2.g_2 implements BiFunction {
    public Object preferences;
    public final R.d_2 key;
    public final Long value;

    public PutLongLambda(R.d_2 requestKey, Long l, d2.c_2 completion) {
        super(2, completion);
        this.key = requestKey;
        this.value = l;
    }

    @Override
    public final d2.c_2 e(d2.c_2 completion, Object obj) {
        Long l = this.value;
        PutLongLambda lambda = new PutLongLambda(this.key, l, completion);
        lambda.preferences = obj;
        return lambda;
    }

    @Override
    public final Object h(Object result) {
        D_2.q(result);
        R.b_2 mutablePreferences = (R.b_2) this.preferences;
        Long l = this.value;
        // Only this key is touched; other entries in the object are left as they are.
        mutablePreferences.d(this.key, l);
        return i_2.a;
    }

    @Override
    public final Object invoke(Object obj, Object completion) {
        R.b_2 mutablePreferences = (R.b_2) obj;
        PutLongLambda lambda = (PutLongLambda) e((d2.c_2) completion, mutablePreferences);
        i_2 unit = i_2.a;
        lambda.h(unit);
        return unit;
    }
}
