package app.adapters;

import android.app.PendingIntent;
import android.os.CancellationSignal;

import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.playservices.controllers.ResponseUtils;
import androidx.credentials.playservices.controllers.identityauth.beginsignin.CredentialProviderBeginSignInController;
import androidx.credentials.playservices.controllers.identityauth.createpassword.CredentialProviderCreatePasswordController;
import androidx.credentials.playservices.controllers.identityauth.createpublickeycredential.CredentialProviderCreatePublicKeyCredentialController;
import androidx.credentials.playservices.controllers.identityauth.getsigninintent.CredentialProviderGetSignInIntentController;
import androidx.credentials.playservices.controllers.identitycredentials.createdigitalcredential.CreateDigitalCredentialController;
import androidx.credentials.playservices.controllers.identitycredentials.createpasswordcredential.CreatePasswordCredentialController;
import androidx.credentials.playservices.controllers.identitycredentials.getdigitalcredential.CredentialProviderGetDigitalCredentialController;

import java.util.concurrent.Executor;

import identityrequests.CredentialRequest;
import identityrequests.DigitalCredentialRequest;
import kotlin.jvm.functions.Function1;
import authrequests.BeginSignInRequest;
import authrequests.CreatePasswordRequest;
import O1.j_2;
import scheduling.DelayedRunnable;
import handlers.HandlerHolder;
import kotlinx.coroutines.CompletableDeferred;
import kotlinx.coroutines.Job;
import kotlin.Unit;

/**
 * One-argument function whose behaviour is chosen by the variant; the two captured values
 * are interpreted differently by each variant.
 */
public final class CredentialResultFunction implements Function1 {
    public final int variant;

    /**
     * The meaning of first and second depends on the variant. For 2 to 8, first is a
     * CancellationSignal and second the matching controller. Variant 0 takes an Executor and a
     * callback, 1 a Dispatcher and a String, and 9 a HandlerHolder and a DelayedRunnable. All
     * others take a CompletableDeferred and a Job. A mismatch shows up only as a ClassCastException in
     * invoke.
     */
    public CredentialResultFunction(int variant, Object first, Object second) {
        this.variant = variant;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke(Object argument) {
        switch (this.variant) {
            case 0:
                GetCredentialException getCredentialException = (GetCredentialException) argument;
                return ResponseUtils.Companion.e((Executor) this.first, (CredentialManagerCallback) this.second, getCredentialException);
            case 1:
                // The preferences store the date from second as the last-used date, and the date
                // is then removed from the set that held it. The getClass call makes a null or
                // wrongly typed first fail here, even though lastDateKey is static.
                R.b_2 preferences = (R.b_2) argument;
                ((j_2) this.first).getClass();
                R.d_2 lastDateKey = j_2.d;
                String date = (String) this.second;
                preferences.e(lastDateKey, date);
                j_2.f(preferences, date);
                return null;
            case 2:
                BeginSignInRequest beginSignInRequest = (BeginSignInRequest) argument;
                return CredentialProviderBeginSignInController.d((CancellationSignal) this.first, (CredentialProviderBeginSignInController) this.second, beginSignInRequest);
            case 3:
                CreatePasswordRequest createPasswordRequest = (CreatePasswordRequest) argument;
                return CredentialProviderCreatePasswordController.j((CancellationSignal) this.first, (CredentialProviderCreatePasswordController) this.second, createPasswordRequest);
            case 4:
                PendingIntent pendingIntent = (PendingIntent) argument;
                return CredentialProviderCreatePublicKeyCredentialController.x((CancellationSignal) this.first, (CredentialProviderCreatePublicKeyCredentialController) this.second, pendingIntent);
            case 5:
                PendingIntent pendingIntent2 = (PendingIntent) argument;
                return CredentialProviderGetSignInIntentController.i((CancellationSignal) this.first, (CredentialProviderGetSignInIntentController) this.second, pendingIntent2);
            case 6:
                CredentialRequest credentialRequest = (CredentialRequest) argument;
                return CreateDigitalCredentialController.f((CancellationSignal) this.first, (CreateDigitalCredentialController) this.second, credentialRequest);
            case 7:
                CredentialRequest credentialRequest2 = (CredentialRequest) argument;
                return CreatePasswordCredentialController.p((CancellationSignal) this.first, (CreatePasswordCredentialController) this.second, credentialRequest2);
            case 8:
                DigitalCredentialRequest digitalCredentialRequest = (DigitalCredentialRequest) argument;
                return CredentialProviderGetDigitalCredentialController.c((CancellationSignal) this.first, (CredentialProviderGetDigitalCredentialController) this.second, digitalCredentialRequest);
            case 9:
                // The throwable is ignored. Whatever the cause, the pending runnable is removed
                // from the handler so it will not run later.
                Throwable cause = (Throwable) argument;
                ((HandlerHolder) this.first).handler.removeCallbacks((DelayedRunnable) this.second);
                return Unit.INSTANCE;
            default:
                // The cause is ignored here too. getClass only makes a null or wrongly typed Job
                // fail before the CompletableDeferred is completed with null.
                Throwable cause2 = (Throwable) argument;
                ((Job) this.second).getClass();
                ((CompletableDeferred) this.first).complete(null);
                return Unit.INSTANCE;
        }
    }
    public final Object first;
    public final Object second;
}
