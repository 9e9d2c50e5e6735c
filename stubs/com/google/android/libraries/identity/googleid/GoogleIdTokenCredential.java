// Stand-in for com.google.android.libraries.identity.googleid.GoogleIdTokenCredential (AAR-only library): reads the ID token from a credential's data bundle.
package com.google.android.libraries.identity.googleid;

import android.os.Bundle;

import androidx.credentials.CustomCredential;

public final class GoogleIdTokenCredential extends CustomCredential {
    public static final String TYPE_GOOGLE_ID_TOKEN_CREDENTIAL =
            "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL";
    public static final String BUNDLE_KEY_ID_TOKEN =
            "com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN";

    private final String idToken;

    private GoogleIdTokenCredential(String idToken, Bundle data) {
        super(TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data);
        this.idToken = idToken;
    }

    /** Throws IllegalArgumentException when the bundle holds no ID token. */
    public static GoogleIdTokenCredential createFrom(Bundle data) {
        String idToken = data == null ? null : data.getString(BUNDLE_KEY_ID_TOKEN);
        // A missing or empty token gives IllegalArgumentException in this stub, while the
        // library's createFrom reports unreadable data with GoogleIdTokenParsingException.
        if (idToken == null || idToken.isEmpty()) {
            throw new IllegalArgumentException("The credential data holds no Google ID token");
        }
        return new GoogleIdTokenCredential(idToken, data);
    }

    public String getIdToken() {
        return idToken;
    }
}
