// Stand-in for androidx.credentials.CustomCredential (AAR-only library): a credential of a provider-defined type.
package androidx.credentials;

import android.os.Bundle;

public class CustomCredential extends Credential {
    public CustomCredential(String type, Bundle data) {
        super(type, data);
    }
}
