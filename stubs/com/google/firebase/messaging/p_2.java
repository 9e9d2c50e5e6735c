// Stand-in for a Firebase messaging value source (minified com.google.firebase.messaging.p_2; AAR-only): a() yields the value a task is completed with.
package com.google.firebase.messaging;

public interface p_2 {
    Object a() throws Exception;
}
