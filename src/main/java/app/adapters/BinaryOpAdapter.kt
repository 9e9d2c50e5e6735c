/*
 * Lets one Function2 class stand in for many two-argument lambdas by switching on the fixed
 * integer kind. Kinds 0 to 7 forward a CancellationSignal and a Function0 to a static helper on
 * one of the credential controllers. Kinds 8 and up are fold steps over context Elements: each
 * takes an accumulator and the next element and returns the new accumulator. Because kind is a
 * val, a given instance always performs the same operation.
 */
package app.adapters

import android.os.CancellationSignal
import androidx.credentials.playservices.controllers.ResponseUtils
import androidx.credentials.playservices.controllers.identityauth.beginsignin.CredentialProviderBeginSignInController
import androidx.credentials.playservices.controllers.identityauth.createpassword.CredentialProviderCreatePasswordController
import androidx.credentials.playservices.controllers.identityauth.createpublickeycredential.CredentialProviderCreatePublicKeyCredentialController
import androidx.credentials.playservices.controllers.identityauth.getsigninintent.CredentialProviderGetSignInIntentController
import androidx.credentials.playservices.controllers.identitycredentials.createdigitalcredential.CreateDigitalCredentialController
import androidx.credentials.playservices.controllers.identitycredentials.createpasswordcredential.CreatePasswordCredentialController
import androidx.credentials.playservices.controllers.identitycredentials.createpublickeycredential.CreatePublicKeyCredentialController
import contexts.Combined
import contexts.Context2
import contexts.Element
import contexts.EmptyContext
import contexts.Found
import contexts.Key2
import coroutines.Marker
import threadstate.Guard

/** Two-argument callbacks chosen by [kind]: cancellation wrappers and context folds. */
class BinaryOpAdapter(val kind: Int) : Function2<Any?, Any?, Any?> {
    override fun invoke(a: Any?, b: Any?): Any? {
        when (kind) {
            // Each branch casts both arguments without checking, so a caller that passes the wrong
            // types for its kind gets a ClassCastException.
            0 -> return ResponseUtils.Companion.a(a as CancellationSignal, b as Function0<*>)
            1 -> return CredentialProviderBeginSignInController.t(a as CancellationSignal, b as Function0<*>)
            2 -> return CredentialProviderCreatePasswordController.c(a as CancellationSignal, b as Function0<*>)
            3 -> return CredentialProviderCreatePublicKeyCredentialController.d(a as CancellationSignal, b as Function0<*>)
            4 -> return CredentialProviderGetSignInIntentController.j(a as CancellationSignal, b as Function0<*>)
            5 -> return CreateDigitalCredentialController.h(a as CancellationSignal, b as Function0<*>)
            6 -> return CreatePasswordCredentialController.n(a as CancellationSignal, b as Function0<*>)
            7 -> return CreatePublicKeyCredentialController.v(a as CancellationSignal, b as Function0<*>)
            8 -> {
                val acc = a as String
                val element = b as Element
                // Builds a comma-separated listing: the first element is written alone, and every
                // later one is prefixed with ", ", so folding X then Y gives "X" and then "X, Y".
                return if (acc.isEmpty()) element.toString() else "$acc, $element"
            }
            9 -> {
                val acc = a as Context2
                val element = b as Element
                // Any entry with the same key is removed first, so the new element replaces it
                // instead of appearing twice. If nothing else is left, the element alone is the
                // result.
                val removed = acc.minusKey(element.getKey())
                if (removed === EmptyContext) return element
                // Keep the Key2 entry outermost in the combined result
                val interceptor = removed.get(Key2) as Found?
                return if (interceptor == null) Combined(element, removed) else when (val left = removed.minusKey(Key2)) {
                    EmptyContext -> Combined(interceptor, element)
                    else -> Combined(interceptor, Combined(element, left))
                }
            }
            10 -> {
                val acc = a as Boolean
                b as Element
                // The element is only type-checked by the cast; the Boolean accumulator comes back
                // unchanged.
                return acc
            }
            11 -> {
                val acc = a as Context2
                val element = b as Element
                // Merges the element into the accumulated context using its plus operation.
                return acc.plus(element)
            }
            12 -> {
                val acc = a as Context2
                val element = b as Element
                // Same merge as kind 11, done through a separate kind value.
                return acc.plus(element)
            }
            13 -> {
                val acc = a as Int
                b as Element
                // Counts elements without looking at them, so a fold from 0 over three elements
                // returns 3.
                return acc + 1
            }
            14 -> {
                var acc: Any? = a as Any?
                val element = b as Element
                if (element is Marker) {
                    val count = acc as? Int ?: 1
                    // Non-Marker elements leave acc untouched. For a Marker, a count of 0 is
                    // replaced by the element itself, a non-Int acc counts as 1 and becomes 2, and
                    // any other count n becomes n+1. So, starting from 0, the first Marker makes
                    // acc that Marker and a second Marker turns it into 2.
                    acc = if (count == 0) element else count + 1
                }
                return acc
            }
            15 -> {
                val acc = a as Marker?
                val element = b as Element
                // Keeps the first Marker seen: once acc is non-null, later elements are ignored.
                return acc ?: element as? Marker
            }
            else -> {
                val acc = a as Guard
                val element = b as Element
                // Any kind above 15 returns the Guard unchanged and only checks the element by its
                // cast.
                return acc
            }
        }
    }
}
