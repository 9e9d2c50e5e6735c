package app.adapters

import androidx.credentials.playservices.controllers.CredentialProviderController
import kotlin.jvm.internal.Ref

/** Defers one of two credential controller calls, chosen by [kind], until invoked. */
class LazyCallAdapter(val reference: Function1<Any?, Any?>, val arg: Ref.ObjectRef<*>, val kind: Int) : Function0<Any?> {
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
