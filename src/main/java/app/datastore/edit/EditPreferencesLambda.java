package app.datastore.edit;

import a2.i_2;

import functions.BiFunction;
import functions.Reference;

import l0.D_2;

/**
 * Suspend lambda of two arguments that runs the stored block against the preferences object it
 * receives.
 */
public final class EditPreferencesLambda extends f2.g_2 implements BiFunction {
    public Object preferences;
    public final Reference block;

    public EditPreferencesLambda(Reference reference, d2.c_2 completion) {
        super(2, completion);
        this.block = reference;
    }

    /**
     * Returns a new instance bound to completion, so the block is shared but each call keeps its
     * own argument.
     */
    @Override
    public final d2.c_2 e(d2.c_2 completion, Object obj) {
        EditPreferencesLambda lambda = new EditPreferencesLambda(this.block, completion);
        lambda.preferences = obj;
        return lambda;
    }

    @Override
    public final Object h(Object result) {
        D_2.q(result);
        R.b_2 mutablePreferences = (R.b_2) this.preferences;
        Reference reference = this.block;
        reference.invoke(mutablePreferences);
        return i_2.a;
    }

    /**
     * Runs synchronously: a new instance is built through e and its h runs at once.
     */
    @Override
    public final Object invoke(Object obj, Object completion) {
        R.b_2 mutablePreferences = (R.b_2) obj;
        EditPreferencesLambda lambda = (EditPreferencesLambda) e((d2.c_2) completion, mutablePreferences);
        i_2 unit = i_2.a;
        lambda.h(unit);
        return unit;
    }
}
