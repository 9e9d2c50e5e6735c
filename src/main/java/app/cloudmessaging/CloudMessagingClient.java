/*
 * Binds to the cloud messaging service. It gives the base client a fixed value from b(), the
 * service interface descriptor, the start action, a true flag from o() and the full feature list.
 * It also turns a service binder into a CloudMessagingProxy.
 */
package app.cloudmessaging;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import api.ConnectionCallbacks;
import api.ConnectionFailedListener;

import feature.Feature;

import featuresets.Features;

import remote.ClientSettings;

/** Client for the cloud messaging service. */
public final class CloudMessagingClient extends com.google.android.gms.common.internal.a_2 {

  public CloudMessagingClient(
      Context context,
      Looper looper,
      int id,
      ClientSettings clientSettings,
      ConnectionCallbacks connectionCallbacks,
      ConnectionFailedListener connectionFailedListener) {
    super(context, looper, id, clientSettings, connectionCallbacks, connectionFailedListener);
  }

  @Override
  public final int b() {
    return 261200000;
  }

  @Override
  public final String j() {
    return "com.google.android.gms.cloudmessaging.internal.ICloudMessagingService";
  }

  @Override
  public final String k() {
    return "com.google.android.gms.cloudmessaging.service.START";
  }

  @Override
  public final boolean o() {
    return true;
  }

  @Override
  public final IInterface c(IBinder iBinder) {
    // A null binder gives null. Otherwise a same-process object that is already a
    // CloudMessagingProxy is reused, and any other binder is wrapped in a new proxy.
    CloudMessagingProxy iInterface;
    if (iBinder == null) {
      iInterface = null;
    } else {
      // The descriptor used for the local lookup is the same string that j() returns.
      IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.cloudmessaging.internal.ICloudMessagingService");
      iInterface = queryLocalInterface instanceof CloudMessagingProxy
          ? (CloudMessagingProxy) queryLocalInterface
          : new CloudMessagingProxy(iBinder);
    }
    return iInterface;
  }

  @Override
  public final Feature[] f() {
    return Features.ALL;
  }
}
