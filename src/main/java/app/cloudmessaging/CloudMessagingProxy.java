/*
 * Holds a service binder and returns it from asBinder, with no transaction methods of its own.
 */
package app.cloudmessaging;

import android.os.IBinder;
import android.os.IInterface;

/** Proxy for cloud messaging service. */
public final class CloudMessagingProxy implements IInterface {
  public final IBinder binder;

  public CloudMessagingProxy(IBinder iBinder) {
    this.binder = iBinder;
  }

  @Override // android.os.IInterface
  public final IBinder asBinder() {
    return this.binder;
  }
}
