/*
 * Stores a fixed R.d_2 key and Long value and, when invoked with an R.b_2, hands both to that
 * object's d method, using the same e, h and invoke chain on f2.g_2 as the other edit lambda. Each
 * invoke builds a fresh copy that holds the argument, so the key and value stay fixed across
 * calls.
 */
package app.datastore.edit;

import kotlin.Unit;

import kotlin.jvm.functions.Function2;

import kotlin.ResultKt;

public final class PutLongLambda extends f2.g_2 implements Function2 {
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
        // ResultKt.throwOnFailure rethrows if result is a Kotlin failure; when reached from
        // invoke, result is Unit, so execution goes straight on to the d call.
        ResultKt.throwOnFailure(result);
        R.b_2 mutablePreferences = (R.b_2) this.preferences;
        Long l = this.value;
        mutablePreferences.d(this.key, l);
        return Unit.INSTANCE;
    }

    @Override
    public final Object invoke(Object obj, Object completion) {
        R.b_2 mutablePreferences = (R.b_2) obj;
        PutLongLambda lambda = (PutLongLambda) e((d2.c_2) completion, mutablePreferences);
        Unit unit = Unit.INSTANCE;
        lambda.h(unit);
        return unit;
    }
}
