package app.adapters

import androidx.credentials.playservices.controllers.CredentialProviderController
import functions.Reference
import functions.ResultSupplier
import kotlin.jvm.internal.q_2

/** Defers one of two credential controller calls, chosen by [kind], until invoked. */
class LazyCallAdapter(val reference: Reference, val arg: q_2<*>, val kind: Int) : ResultSupplier {
    /**
     * Kind 0 calls b. Every other kind value falls through to a, and both calls get the same
     * reference and arg.
     */
    override fun invoke(): Any? {
        when (kind) {
            0 -> return CredentialProviderController.Companion.b(reference, arg)
            else -> return CredentialProviderController.Companion.a(reference, arg)
        }
    }
}
