/*
 * Holds a logger tag and three values fixed at construction: the store, a force-backoff flag and a
 * component name pointing at SystemJobService in this app's package.
 */
package app.compat;

import android.content.ComponentName;
import android.content.Context;

import androidx.work.impl.background.systemjob.SystemJobService;

import work.Logger;
import work.Store;

public final class SystemJobInfoConverter
{
    public static final String TAG = Logger.get("SystemJobInfoConverter");

    public final ComponentName mWorkServiceComponent;
    public final boolean mForceBackoff;
    public final Store mWorkManagerConfig;

    public SystemJobInfoConverter(Context context, Store store, boolean forceBackoff)
    {
        this.mWorkManagerConfig = store;
        // ComponentName takes only the package name from the context and pairs it with the
        // SystemJobService class name.
        Context applicationContext = context.getApplicationContext();
        this.mWorkServiceComponent = new ComponentName(applicationContext, SystemJobService.class);
        this.mForceBackoff = forceBackoff;
    }
}
