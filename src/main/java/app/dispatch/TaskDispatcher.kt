/*
 * Lets one Runnable class stand for many posted actions. The constructor fixes kind and two
 * operands, and run() casts the operands to the types that kind expects and performs a single
 * step. Some branches complete a pending result or task (kinds 0, 1, 3, 23 and 24). Others forward
 * a credential response or exception to a static helper on the matching controller, and the rest
 * set thread state, schedule delayed work, notify listeners or call into activities. Operands are
 * cast without checking, so each kind must be paired with the right operand types, or run() throws
 * ClassCastException.
 */
package app.dispatch

import android.app.job.JobParameters
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.StrictMode
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.GetCredentialResponse
import androidx.credentials.SignalCredentialStateResponse
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.GetCredentialUnknownException
import androidx.credentials.exceptions.GetCredentialUnsupportedException
import androidx.credentials.playservices.controllers.CredentialProviderController
import androidx.credentials.playservices.controllers.identityauth.beginsignin.CredentialProviderBeginSignInController
import androidx.credentials.playservices.controllers.identityauth.createpassword.CredentialProviderCreatePasswordController
import androidx.credentials.playservices.controllers.identityauth.createpublickeycredential.CredentialProviderCreatePublicKeyCredentialController
import androidx.credentials.playservices.controllers.identityauth.getsigninintent.CredentialProviderGetSignInIntentController
import androidx.credentials.playservices.controllers.identitycredentials.createdigitalcredential.CreateDigitalCredentialController
import androidx.credentials.playservices.controllers.identitycredentials.createpasswordcredential.CreatePasswordCredentialController
import androidx.credentials.playservices.controllers.identitycredentials.createpublickeycredential.CreatePublicKeyCredentialController
import androidx.credentials.playservices.controllers.identitycredentials.signalcredentialstate.SignalCredentialStateController
import androidx.profileinstaller.ProfileInstallerInitializer
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.k_2
import com.google.firebase.messaging.p_2
import concurrent.TaskCompletion
import concurrent.ThreadConfig
import executor.ExecutorGuard
import inject.Result
import java.util.Random
import java.util.concurrent.Callable
import kotlin.jvm.internal.Ref
import pl.ralbetra.app.ApprovalData
import pl.ralbetra.app.ApiResponse
import pl.ralbetra.app.LoginApprovalActivity
import pl.ralbetra.app.MainActivity
import profile.DelayedStart
import profile.HandlerCompat
import scheduler.MessageSender
import taskapi.SubscriberTask
import work.ListenerRegistry
import work.Message
import workmodel.ListenerEvent

/** Runs one of several deferred actions on [first] and [second], chosen by [kind]. */
@Suppress("UNCHECKED_CAST")
class TaskDispatcher(val kind: Int, val first: Any?, val second: Any?) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val provider = first as Provider<Any?>
                val result = second as Result<Any?>
                // A provider accepts a result only while its delegate is still EMPTY_DELEGATE; a
                // second result for the same provider ends in IllegalStateException.
                if (provider.delegate !== Provider.EMPTY_DELEGATE) {
                    throw IllegalStateException("provide() can be called only once.")
                }
                val handler = synchronized(provider) {
                    // The pending handler is cleared in the same locked block that installs the
                    // result, so code that locks on the provider sees both changes together. It is
                    // then handed the result outside the lock.
                    val waiting = provider.pendingHandler
                    provider.pendingHandler = null
                    provider.delegate = result
                    waiting
                }
                // A null handler means no consumer was waiting when the result arrived; in that
                // case the result is only stored as the delegate.
                handler?.accept(result)
            }
            1 -> {
                val holder = first as ResultHolder<Any?>
                val result = second as Result<Any?>
                synchronized(holder) {
                    // Before the values are resolved, keep the provider itself
                    if (holder.values == null) {
                        holder.providers.add(result)
                    } else {
                        // Both branches run under the holder lock, so the null check on values and
                        // the add that follows see the same state. Once values exists, the result
                        // is resolved immediately with get() and only its value is kept.
                        holder.values.add(result.get())
                    }
                }
            }
            2 -> {
                val config = first as ThreadConfig
                // Priority and StrictMode policy are applied to the current thread before the
                // wrapped Runnable runs, so it runs under them. A null policy leaves the thread's
                // existing policy in place.
                Process.setThreadPriority(config.priority)
                val policy = config.threadPolicy
                if (policy != null) {
                    StrictMode.setThreadPolicy(policy)
                }
                (second as Runnable).run()
            }
            3 -> {
                val callable = first as Callable<*>
                val holder = second as SubscriberTask
                val completion = holder.task as TaskCompletion<Any?>
                try {
                    // An Exception from the callable is recorded on the completion instead of
                    // escaping run(); an Error still propagates.
                    completion.set(callable.call())
                } catch (e: Exception) {
                    completion.setException(e)
                }
            }
            4 -> {
                val callback = first as CredentialManagerCallback<*, *>
                // Hands the callback and the untyped second operand to the controller's static
                // helper.
                CredentialProviderController.a(callback, second)
            }
            5 -> {
                val service = first as JobInfoSchedulerService
                val params = second as JobParameters
                // Passing false tells JobScheduler that the job is finished and should not be
                // rescheduled.
                service.jobFinished(params, false)
            }
            6 -> {
                val callback = first as CredentialManagerCallback<*, *>
                val response = second as SignalCredentialStateResponse
                SignalCredentialStateController.e(callback, response)
            }
            7 -> {
                first as ProfileInstallerInitializer
                // On API 28 and above the handler comes from HandlerCompat.createAsync on the main
                // looper; on older versions a plain main-looper Handler is used.
                val handler = if (Build.VERSION.SDK_INT >= 28) HandlerCompat.createAsync(Looper.getMainLooper())
                else Handler(Looper.getMainLooper())
                // Math.max(1000, 1) is 1000, so extra falls in 0 to 999 and the DelayedStart is
                // posted between 5000 and 5999 ms later.
                val extra = Random().nextInt(Math.max(1000, 1))
                handler.postDelayed(DelayedStart(second as Context, 0), (extra + 5000).toLong())
            }
            8 -> {
                val runnable = first as Runnable
                val guard = second as ExecutorGuard
                try {
                    // scheduleNext is called whether run completes or throws; in the throwing case
                    // the exception still propagates after it.
                    runnable.run()
                } finally {
                    guard.scheduleNext()
                }
            }
            9 -> {
                // Kinds 9 through 21 only cast and forward to static helpers on the credential
                // controllers. Each controller is paired with a response, an exception or a
                // Ref.ObjectRef, in the combination that kind expects.
                val controller = first as CredentialProviderBeginSignInController
                val exception = second as GetCredentialUnknownException
                CredentialProviderBeginSignInController.l(controller, exception)
            }
            10 -> {
                val controller = first as CredentialProviderBeginSignInController
                val response = second as GetCredentialResponse
                CredentialProviderBeginSignInController.f(controller, response)
            }
            11 -> {
                val controller = first as CredentialProviderBeginSignInController
                val exception = second as Ref.ObjectRef<*>
                CredentialProviderBeginSignInController.m(controller, exception)
            }
            12 -> {
                val controller = first as CredentialProviderCreatePasswordController
                val response = second as CreateCredentialResponse
                CredentialProviderCreatePasswordController.g(controller, response)
            }
            13 -> {
                val controller = first as CredentialProviderCreatePublicKeyCredentialController
                val response = second as CreateCredentialResponse
                CredentialProviderCreatePublicKeyCredentialController.j(controller, response)
            }
            14 -> {
                val controller = first as CredentialProviderGetSignInIntentController
                val exception = second as GetCredentialUnknownException
                CredentialProviderGetSignInIntentController.q(controller, exception)
            }
            15 -> {
                val controller = first as CredentialProviderGetSignInIntentController
                val exception = second as Ref.ObjectRef<*>
                CredentialProviderGetSignInIntentController.o(controller, exception)
            }
            16 -> {
                val controller = first as CredentialProviderGetSignInIntentController
                val response = second as GetCredentialResponse
                CredentialProviderGetSignInIntentController.u(controller, response)
            }
            17 -> {
                val controller = first as CredentialProviderGetSignInIntentController
                val exception = second as GetCredentialUnsupportedException
                CredentialProviderGetSignInIntentController.h(controller, exception)
            }
            18 -> {
                val controller = first as CreateDigitalCredentialController
                val response = second as CreateCredentialResponse
                CreateDigitalCredentialController.c(controller, response)
            }
            19 -> {
                val controller = first as CreatePasswordCredentialController
                val response = second as CreateCredentialResponse
                CreatePasswordCredentialController.j(controller, response)
            }
            20 -> {
                val callback = first as CredentialManagerCallback<*, *>
                val exception = second as CreateCredentialException
                CreatePublicKeyCredentialController.f(callback, exception)
            }
            21 -> {
                val controller = first as CreatePublicKeyCredentialController
                val response = second as CreateCredentialResponse
                CreatePublicKeyCredentialController.e(controller, response)
            }
            22 -> {
                val handler = first as k_2
                val intent = second as Intent
                // Passes the intent to method a on the k_2 instance.
                handler.a(intent)
            }
            23 -> {
                val task = second as SubscriberTask
                val messaging = first as FirebaseMessaging
                try {
                    // The value of messaging.a() becomes the task result. Any Exception is set on
                    // the inner task instead, so the failure reaches whoever waits on that task
                    // rather than the thread running this code.
                    task.setResult(messaging.a())
                } catch (e: Exception) {
                    task.task.setException(e)
                }
            }
            24 -> {
                val task = second as SubscriberTask
                val source = first as p_2
                try {
                    // Same pattern as kind 23, with the value taken from the p_2 source.
                    task.setResult(source.a())
                } catch (e: Exception) {
                    task.task.setException(e)
                }
            }
            25 -> {
                val registry = first as ListenerRegistry
                val event = second as ListenerEvent
                // The whole loop runs while registry.lock is held, so each listener is called
                // inside the lock, with false as the second argument to onEvent.
                synchronized(registry.lock) {
                    for (listener in registry.listeners) {
                        listener.onEvent(event, false)
                    }
                }
            }
            26 -> {
                val sender = first as MessageSender
                val message = second as Message
                // Dispatches the message to the sender's target with the fixed value 3.
                sender.target.dispatch(message, 3)
            }
            27 -> {
                val activity = first as LoginApprovalActivity
                val response = second as ApiResponse
                // Kinds 27 to 29 forward to static helpers on the app's activities, passing the
                // activity first.
                LoginApprovalActivity.showDetails(activity, response)
            }
            28 -> {
                val activity = first as MainActivity
                val data = second as ApprovalData
                MainActivity.onCalendarSyncResult(activity, data)
            }
            else -> {
                val activity = first as MainActivity
                val text = second as String
                // Any kind above 28 lands here and expects a MainActivity and a String.
                MainActivity.startNativeDictation(activity, text)
            }
        }
    }
}
