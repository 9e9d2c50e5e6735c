/*
 * Takes the Credential Manager result of a native Google sign-in that was started for one document
 * epoch. On success it hands the Google ID token to the page by running a JavaScript hook in the
 * web view. It does this only while the same document is loaded and its URL is on a trusted host.
 * A stale epoch or an untrusted URL drops the result with no notice, and wrong credential types,
 * parse errors and onError all report a sign-in failure.
 */
package pl.ralbetra.app;

import android.net.Uri;

import androidx.credentials.Credential;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import org.json.JSONObject;

/** Native Google Sign-In result. */
public final class GoogleSignInCallback implements
        CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
  public final MainActivity activity;
  /**
   * The document epoch captured when the request began. onResult compares it with the current
   * epoch.
   */
  public final long requestId;

  public GoogleSignInCallback(MainActivity activity, long requestId) {
    this.activity = activity;
    this.requestId = requestId;
  }

  @Override // androidx.credentials.CredentialManagerCallback
  public final void onResult(GetCredentialResponse getCredentialResponse) {
    MainActivity mainActivity = this.activity;
    // Ignore results for a page that has since been replaced
    long epoch = MainActivity.documentEpochOf(mainActivity);
    if (epoch == requestId) {
      // Check URL is still the app's own
      String url = MainActivity.webViewOf(mainActivity).getUrl();
      if (url == null) {
        url = "";
      }
      // A blank or untrusted URL drops the result silently, without calling the failure notice.
      boolean isAppUrl = PinCalendarHelper.isTrustedHostUrl(Uri.parse(url));
      if (isAppUrl) {
        Credential credential = getCredentialResponse.getCredential();
        // Only a CustomCredential of the Google ID token type is accepted. Any other credential
        // takes the failure path.
        if ((credential instanceof CustomCredential) && "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL".equals(credential.getType())) {
          try {
            // Token is quoted as a JS string literal before it goes into the script.
            String idToken = GoogleIdTokenCredential.createFrom(credential.getData()).getIdToken();
            // The && guard makes the script do nothing when the page defines no completion hook.
            String script = "window.pjCompleteNativeGoogleSignIn && window.pjCompleteNativeGoogleSignIn("
                    + JSONObject.quote(idToken) + ");";
            MainActivity.webViewOf(mainActivity).evaluateJavascript(script, null);
          } catch (RuntimeException e) {
            MainActivity.notifyGoogleSignInFailureOf(mainActivity);
          }
        } else {
          MainActivity.notifyGoogleSignInFailureOf(mainActivity);
        }
      }
    }
  }

  @Override // androidx.credentials.CredentialManagerCallback
  public final void onError(GetCredentialException getCredentialException) {
    // Errors are reported without the epoch or URL checks that onResult applies.
    MainActivity.notifyGoogleSignInFailureOf(this.activity);
  }
}
