// Stand-in for com.google.android.gms.tasks.OnFailureListener (minified y1.d_2; Play services, AAR-only).
package y1;

public interface d_2 {
    void g(Exception exception);
}
