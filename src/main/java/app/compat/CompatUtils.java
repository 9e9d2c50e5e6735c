/*
 * Groups static one-call wrappers around newer platform APIs. They cover countdown chronometers on
 * notifications and widgets, job content triggers, the quick settings tile's label, state and
 * launch, the first locale of a list, keystore biometric invalidation and spliterators with fixed
 * characteristics. Each method only forwards its arguments and adds no state or checks.
 */
package app.compat;

import android.app.Notification;
import android.app.job.JobInfo;
import android.content.Intent;
import android.net.Uri;
import android.os.LocaleList;
import android.security.keystore.KeyGenParameterSpec;
import android.service.quicksettings.Tile;
import android.widget.RemoteViews;

import java.util.Locale;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.BiConsumer;

import collection.OrderedCollection;

import pl.ralbetra.app.Osk360QuickTileService;
import pl.ralbetra.app.R;

import security.SecurityCheckResult;

/** newApi wrappers. */
public abstract class CompatUtils
{
    public static Notification.Builder withCountDown(Notification.Builder builder)
    {
        return builder.setChronometerCountDown(true);
    }

    public static JobInfo.TriggerContentUri newContentTrigger(Uri uri, int flags)
    {
        return new JobInfo.TriggerContentUri(uri, flags);
    }

    public static Tile getQuickTile(Osk360QuickTileService tileService)
    {
        return tileService.getQsTile();
    }

    public static Locale firstLocale(LocaleList localeList)
    {
        // Index 0 is the highest-priority locale in the list.
        return localeList.get(0);
    }

    public static Spliterator spliterator(OrderedCollection collection)
    {
        // This Spliterators overload reads the size from the collection's size() and adds SIZED
        // and SUBSIZED. The flags here add immutable, non-null and encounter-ordered.
        return Spliterators.spliterator(collection, Spliterator.IMMUTABLE | Spliterator.NONNULL | Spliterator.ORDERED);
    }

    public static Spliterator spliterator(SecurityCheckResult securityCheckResult)
    {
        // This overload takes a Collection, so the security check result is iterated like any
        // other collection, with the same three flags.
        return Spliterators.spliterator(securityCheckResult, Spliterator.IMMUTABLE | Spliterator.NONNULL | Spliterator.ORDERED);
    }

    public static void requireBiometricInvalidation(KeyGenParameterSpec.Builder builder)
    {
        // Keys built from this spec become unusable once a new biometric is enrolled on the
        // device.
        builder.setInvalidatedByBiometricEnrollment(true);
    }

    public static void setTileLabel(Tile tile)
    {
        tile.setLabel("OSK360");
    }

    public static void setCountDownView(RemoteViews remoteViews)
    {
        remoteViews.setChronometerCountDown(R.id.countdown_chrono, true);
    }

    public static void acceptFirst(BiConsumer biConsumer, Integer num)
    {
        // The first argument to the consumer is always 0, while acceptSecond passes 1.
        biConsumer.accept(0, num);
    }

    public static void acceptSecond(BiConsumer biConsumer, Object obj)
    {
        biConsumer.accept(1, obj);
    }

    public static void startActivityCollapsed(Osk360QuickTileService tileService, Intent intent)
    {
        tileService.startActivityAndCollapse(intent);
    }

    public static void setTileInactive(Tile tile)
    {
        // This only changes the Tile object. The tile on screen shows the change after the service
        // calls updateTile.
        tile.setState(Tile.STATE_INACTIVE);
    }

    public static void setDrivingTileLabel(Tile tile)
    {
        // The label uses a middle dot as a separator before the second word.
        tile.setLabel("OSK360 \u00b7 Jazda");
    }
}
