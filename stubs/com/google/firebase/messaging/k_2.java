// Stand-in for a Firebase messaging intent handler (minified com.google.firebase.messaging.k_2; AAR-only): handles one Intent.
package com.google.firebase.messaging;

import android.content.Intent;

public interface k_2 {
    void a(Intent intent);
}
