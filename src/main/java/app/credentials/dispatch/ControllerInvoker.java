/*
 * Adapts several controller calls to a one-argument Kotlin function: invoke(obj) casts obj to the
 * request type that classId expects and passes it, with the stored objects, to a static method of
 * the matching controller. Case 2 instead treats obj as an R.b_2 and passes three updated values
 * to its e method: the id set under the key held in action, the count under j_2.c and the current
 * id under j_2.d. Before that it evicts the smallest stored string when the count would reach 30.
 * The Object fields change meaning with classId, and a mismatch fails with ClassCastException
 * inside invoke.
 */
package app.credentials.dispatch;

import O1.j_2;

import android.os.CancellationSignal;

import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.playservices.controllers.CredentialProviderController;
import androidx.credentials.playservices.controllers.blockstore.createrestorecredential.CredentialProviderCreateRestoreCredentialController;
import androidx.credentials.playservices.controllers.blockstore.getrestorecredential.CredentialProviderGetRestoreCredentialController;
import androidx.credentials.playservices.controllers.identitycredentials.createpublickeycredential.CreatePublicKeyCredentialController;
import androidx.credentials.playservices.controllers.identitycredentials.getcredential.GetCredentialController;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import k1.p_2;

import kotlin.jvm.functions.Function1;

public final class ControllerInvoker implements Function1 {
    public final Object target;
    public final Object signalOrDate;
    public final Object executorOrUserAgent;
    public final Object action;
    public final int classId;

    /**
     * Fills the same slots as the Object constructor, with the signal in signalOrDate, the
     * controller in target, the executor in executorOrUserAgent and the callback in action, which
     * are exactly the types that the casts for classIds 0, 1, 3 and the default branch expect.
     */
    public ControllerInvoker(CancellationSignal cancellationSignal, CredentialProviderController credentialProviderController, Executor executor, CredentialManagerCallback credentialManagerCallback, int classId) {
        this.classId = classId;
        this.signalOrDate = cancellationSignal;
        this.target = credentialProviderController;
        this.executorOrUserAgent = executor;
        this.action = credentialManagerCallback;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.classId) {
            case 0:
                {
                    // obj must be a Q0.c_2 here and a Q0.e_2 in case 1, or the cast throws before
                    // the controller is reached.
                    Q0.c_2 request = (Q0.c_2) obj;
                    CancellationSignal cancellationSignal = (CancellationSignal) this.signalOrDate;
                    Executor executor = (Executor) this.executorOrUserAgent;
                    return CredentialProviderCreateRestoreCredentialController.c((CredentialProviderCreateRestoreCredentialController) this.target,
                            cancellationSignal, executor, (CredentialManagerCallback) this.action, request);
                }
            case 1:
                {
                    Q0.e_2 request = (Q0.e_2) obj;
                    CancellationSignal cancellationSignal = (CancellationSignal) this.signalOrDate;
                    Executor executor = (Executor) this.executorOrUserAgent;
                    return CredentialProviderGetRestoreCredentialController.g((CredentialProviderGetRestoreCredentialController) this.target,
                            cancellationSignal, executor, (CredentialManagerCallback) this.action, request);
                }
            case 2:
                {
                    // In this case signalOrDate is a String id, executorOrUserAgent a String compared
                    // with the stored entry, and action the key of the id set.
                    R.b_2 preferences = (R.b_2) obj;
                    R.d_2 currentIdKey = j_2.d;
                    String keyName = "";
                    String lastDate = (String) a.a_2.j(preferences, currentIdKey, "");
                    String date = (String) this.signalOrDate;
                    boolean isLastDate = lastDate.equals(date);
                    R.d_2 userAgentKey = (R.d_2) this.action;
                    // Same id as the one stored as current: it is only refreshed when the entry
                    // found for it no longer matches executorOrUserAgent.
                    if (isLastDate) {
                        // When j_2.d returns null, this branch writes nothing; the count and the
                        // current id are never touched here, so repeating the current id never
                        // raises the count.
                        R.d_2 storedUserAgentKey = j_2.d(preferences, date);
                        if (storedUserAgentKey != null && !storedUserAgentKey.a.equals((String) this.executorOrUserAgent)) {
                            j_2.f(preferences, date);
                            // The lookup result is copied into a new HashSet before date is added,
                            // so the object returned by a.a_2.j is not modified; adding an id
                            // already present leaves the set size unchanged.
                            HashSet dates = new HashSet<>((Collection) a.a_2.j(preferences, userAgentKey, new HashSet<>()));
                            dates.add(date);
                            preferences.e(userAgentKey, dates);
                        }
                    } else {
                        Long defaultCount = 0L;
                        R.d_2 countKey = j_2.c;
                        long count = (Long) a.a_2.j(preferences, countKey, defaultCount);
                        // At the limit, drop the smallest value found in any set-valued entry.
                        if (count + 1L == 30L) {
                            long allTimestampsCount = (Long) a.a_2.j(preferences, countKey, 0L);
                            Set timestampsToBeDeleted = new HashSet<>();
                            String oldestOrLeastRecentlyUsedTimestamp = null;
                            for (Map.Entry stringEntry : (Set<Map.Entry>) preferences.a().entrySet()) {
                                if (stringEntry.getValue() instanceof Set) {
                                    Set timestampList = (Set) stringEntry.getValue();
                                    for (String t : (Set<String>) timestampList) {
                                        // compareTo gives lexicographic order, so of "10" and "9"
                                        // the string "10" counts as smaller; because an equal
                                        // string is skipped by <= 0, ties keep the first one met.
                                        if (oldestOrLeastRecentlyUsedTimestamp != null && oldestOrLeastRecentlyUsedTimestamp.compareTo(t) <= 0) {
                                            continue;
                                        }
                                        // keyName and timestampsToBeDeleted change together, so
                                        // both refer to the entry holding the current smallest
                                        // string; if no set-valued entry holds a string, keyName
                                        // keeps its initial value and the set stays empty.
                                        keyName = ((R.d_2) stringEntry.getKey()).a;
                                        timestampsToBeDeleted = timestampList;
                                        oldestOrLeastRecentlyUsedTimestamp = t;
                                    }
                                }
                            }
                            // Removal happens on a copy, so the set object still held in
                            // preferences.a() is left as it was; the copy is passed to
                            // preferences.e under u0.f_2.x(keyName).
                            HashSet setContainingSessionIdToBeDeleted = new HashSet<>(timestampsToBeDeleted);
                            setContainingSessionIdToBeDeleted.remove(oldestOrLeastRecentlyUsedTimestamp);
                            preferences.e(u0.f_2.x(keyName), setContainingSessionIdToBeDeleted);
                            count = allTimestampsCount - 1L;
                            preferences.e(countKey, count);
                        }
                        // The writes below use count, which the eviction above may have
                        // lowered, so these writes must come after it.
                        HashSet dates = new HashSet<>((Collection) a.a_2.j(preferences, userAgentKey, new HashSet<>()));
                        dates.add(date);
                        preferences.e(userAgentKey, dates);
                        // count + 1L is written whether or not date was already in the set, and
                        // currentIdKey is set to date last, so the next call with the same id
                        // takes the first branch.
                        preferences.e(countKey, count + 1L);
                        preferences.e(currentIdKey, date);
                    }
                    return null;
                }
            case 3:
                {
                    k1.g_2 request = (k1.g_2) obj;
                    CreatePublicKeyCredentialController controller = (CreatePublicKeyCredentialController) this.target;
                    Executor executor = (Executor) this.executorOrUserAgent;
                    // Unlike cases 0 and 1, this call and the default one take the
                    // CancellationSignal before the controller.
                    return CreatePublicKeyCredentialController.t((CancellationSignal) this.signalOrDate, controller, executor,
                            (CredentialManagerCallback) this.action, request);
                }
            default:
                {
                    p_2 request = (p_2) obj;
                    GetCredentialController controller = (GetCredentialController) this.target;
                    Executor executor = (Executor) this.executorOrUserAgent;
                    return GetCredentialController.c((CancellationSignal) this.signalOrDate, controller, executor,
                            (CredentialManagerCallback) this.action, request);
                }
        }
    }

    /**
     * Stores the values without casts, so their types are checked only when invoke casts them;
     * case 2 needs Strings in signalOrDate and executorOrUserAgent and an R.d_2 in action.
     */
    public ControllerInvoker(Object target, Object signalOrDate, Object executorOrUserAgent, Object action, int classId) {
        this.classId = classId;
        this.target = target;
        this.signalOrDate = signalOrDate;
        this.executorOrUserAgent = executorOrUserAgent;
        this.action = action;
    }
}
