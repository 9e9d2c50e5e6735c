/*
 * Runs a caller-supplied Function1 against an R.b_2 through the f2.g_2 base. e binds a completion
 * and an argument into a new instance, h checks the incoming result and passes the stored argument
 * to block, and invoke chains the two so that block has run before invoke returns Unit.
 */
package app.datastore.edit;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlin.ResultKt;

public final class EditPreferencesLambda extends f2.g_2 implements Function2 {
    public Object preferences;
    public final Function1 block;

    public EditPreferencesLambda(Function1 reference, d2.c_2 completion) {
        super(2, completion);
        this.block = reference;
    }

    @Override
    public final d2.c_2 e(d2.c_2 completion, Object obj) {
        // A new instance per call leaves this one's preferences field unchanged, so the same
        // lambda can be invoked again with other arguments.
        EditPreferencesLambda lambda = new EditPreferencesLambda(this.block, completion);
        lambda.preferences = obj;
        return lambda;
    }

    @Override
    public final Object h(Object result) {
        ResultKt.throwOnFailure(result);
        R.b_2 mutablePreferences = (R.b_2) this.preferences;
        Function1 reference = this.block;
        reference.invoke(mutablePreferences);
        return Unit.INSTANCE;
    }

    @Override
    public final Object invoke(Object obj, Object completion) {
        R.b_2 mutablePreferences = (R.b_2) obj;
        EditPreferencesLambda lambda = (EditPreferencesLambda) e((d2.c_2) completion, mutablePreferences);
        Unit unit = Unit.INSTANCE;
        lambda.h(unit);
        return unit;
    }
}
