// Stand-in for com.google.android.gms.tasks.OnCompleteListener (Play services tasks, AAR-only).
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
