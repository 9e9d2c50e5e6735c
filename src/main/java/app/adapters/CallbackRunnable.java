/*
 * Wraps a single callback in a Runnable so it can be queued and later handed, in one call, to a
 * static target picked by an integer. The constructor fixes both values, and run reads them and
 * makes exactly one call per invocation. Running the same instance twice repeats that call with
 * the same callback.
 */
package app.adapters;

import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.playservices.CredentialProviderPlayServicesImpl;
import androidx.credentials.playservices.controllers.ResponseUtils;
import androidx.credentials.playservices.controllers.identitycredentials.createpublickeycredential.CreatePublicKeyCredentialController;
import androidx.credentials.playservices.controllers.identitycredentials.getcredential.GetCredentialController;
import androidx.credentials.playservices.controllers.identitycredentials.signalcredentialstate.SignalCredentialStateController;

/**
 * Notifies a callback through one of several provider handlers, chosen by the variant.
 */
public final class CallbackRunnable implements Runnable {
    /**
     * Selects the target in run: 0 to 11 each have their own branch, and every other value,
     * negative ones included, goes to the default branch.
     */
    public final int variant;

    /**
     * Neither argument is checked here, so an out-of-range variant is not rejected and a null
     * callback is passed on unchanged when run executes.
     */
    public CallbackRunnable(CredentialManagerCallback credentialManagerCallback, int variant) {
        this.variant = variant;
        this.callback = credentialManagerCallback;
    }

    @Override
    public final void run() {
        // Example: variant 5 calls the fourth of the eight CredentialProviderPlayServicesImpl
        // targets, which cover variants 2 to 9, while 12 or -1 falls through to
        // GetCredentialController.
        switch (this.variant) {
            case 0:
                ResponseUtils.Companion.b(this.callback);
                return;
            case 1:
                SignalCredentialStateController.g(this.callback);
                return;
            case 2:
                CredentialProviderPlayServicesImpl.$r8$lambda$e26_TJ45BetGQtJZIcAQ5s9rm3c(this.callback);
                return;
            case 3:
                CredentialProviderPlayServicesImpl.$r8$lambda$v2_cK85gsZZQw32xnN1qU13GbKQ(this.callback);
                return;
            case 4:
                CredentialProviderPlayServicesImpl.$r8$lambda$eKxW_gs1lUPICybr1syVFaQsVp0(this.callback);
                return;
            case 5:
                CredentialProviderPlayServicesImpl.$r8$lambda$Qhj5bSmYMsKY2IK3G30xvMhtcXQ(this.callback);
                return;
            case 6:
                CredentialProviderPlayServicesImpl.$r8$lambda$hCjUIdJpkFZZ_R4jPEVDfW9xTXk(this.callback);
                return;
            case 7:
                CredentialProviderPlayServicesImpl.$r8$lambda$v5kLi_w59Ybz8Cu6DmJc3hm3YW4(this.callback);
                return;
            case 8:
                CredentialProviderPlayServicesImpl.$r8$lambda$ZmeORH0b9a1FJ17DY04w0WU6DDE(this.callback);
                return;
            case 9:
                CredentialProviderPlayServicesImpl.$r8$lambda$27hAKj8hhFiHQnNA1lTKsiG_Oxw(this.callback);
                return;
            case 10:
                CreatePublicKeyCredentialController.i(this.callback);
                return;
            case 11:
                CreatePublicKeyCredentialController.h(this.callback);
                return;
            default:
                GetCredentialController.d(this.callback);
                return;
        }
    }
    public final CredentialManagerCallback callback;
}
