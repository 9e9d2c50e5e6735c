// Stand-in for androidx.datastore.preferences.core.PreferencesKeys (minified u0.f_2; AAR-only library): x = stringSetKey.
package u0;

import R.d_2;

public final class f_2 {
    private f_2() {
    }

    public static d_2 x(String name) {
        return new d_2(name);
    }
}
