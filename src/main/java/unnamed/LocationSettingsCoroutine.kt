/*
 * A suspend lambda whose classId picks one of four bodies. Bodies 0 and 1 collect a source or its
 * upstream into the given scope or collector. Body 2 registers a request on a shared holder, emits
 * the current state and waits for the scope to close. Body 3 sends the outcome of a location
 * settings activity result to the plugin controller's flow. create copies the instance with a new
 * arg and invoke creates and runs it; when the body resumes after suspending, it only rethrows a
 * failure and returns Unit.
 */
package unnamed

import android.app.Activity
import androidx.work.Logger
import com.capacitorjs.plugins.geolocation.GeolocationPlugin
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

class LocationSettingsCoroutine : CoroutineLambda, CoroutineBody2 {
    /**
     * Input for the body: the scope or collector given to create for bodies 0 to 2, or the plugin
     * for body 3.
     */
    @JvmField
    var arg: Any? = null

    // Selects which of the merged coroutine bodies this instance runs.
    @JvmField
    val classId: Byte

    /**
     * Object the body works on; its type depends on classId.
     */
    @JvmField
    val owner: Any?

    @JvmField
    var started: Boolean = false

    /**
     * Builds body 3 with the plugin in arg and the activity result in owner, the layout that
     * create relies on when rebuilding it.
     */
    constructor(plugin: GeolocationPlugin?, result: ActivityResult?, completion: SuspendContinuation?) : super(2, completion) {
        classId = 3
        arg = plugin
        owner = result
    }

    constructor(owner: Any?, completion: SuspendContinuation?, classId: Byte) : super(2, completion) {
        this.classId = classId
        this.owner = owner
    }

    /**
     * Returns a fresh instance with the same classId and owner, storing value as arg for bodies 0
     * to 2; body 3 keeps its plugin and result and ignores value.
     */
    override fun create(completion: SuspendContinuation?, value: Any?): SuspendContinuation {
        val target = this.owner
        return when (classId.toInt()) {
            0 -> {
                val coroutine = LocationSettingsCoroutine(target as SettingsSource, completion, 0)
                coroutine.arg = value
                coroutine
            }
            1 -> {
                val coroutine = LocationSettingsCoroutine(target as SettingsFlow, completion, 1)
                coroutine.arg = value
                coroutine
            }
            2 -> {
                val coroutine = LocationSettingsCoroutine(target as StateSource, completion, 2)
                coroutine.arg = value
                coroutine
            }
            else -> LocationSettingsCoroutine(arg as GeolocationPlugin, target as ActivityResult, completion)
        }
    }

    override fun invoke(value: Any?, completion: Any?): Any? {
        // Each call runs on a new instance, so this instance's arg and started flag are left
        // unchanged.
        return (create(completion as SuspendContinuation?, value) as LocationSettingsCoroutine).invokeSuspend(Unit)
    }

    override fun invokeSuspend(result: Any?): Any? {
        val suspended = COROUTINE_SUSPENDED
        // started is set just before the first suspending call, so a true value means this call is
        // the resume, which ends with Unit once result holds no failure.
        val wasStarted = started
        if (wasStarted) {
            if (!wasStarted) {
                StateErrors.fail("call to 'resume' before 'invoke' with coroutine")
                return null
            }
            ResultChecks.throwOnFailure(result)
            return Unit
        }
        ResultChecks.throwOnFailure(result)
        when (classId.toInt()) {
            0 -> {
                val scope = arg as CollectorScope
                val source = owner as SettingsSource
                // Set before the call so that a resume after suspension takes the finishing
                // branch.
                started = true
                if (source.collectInto(scope, this) === suspended) {
                    return suspended
                }
            }
            1 -> {
                val collector = arg as ValueCollector
                val source = owner as SettingsFlow
                started = true
                if (source.upstream.collect(collector, this) === suspended) {
                    return suspended
                }
            }
            2 -> {
                val scope = arg as CollectorScope
                val source = owner as StateSource
                val request = StateRequest(source, scope)
                val holder = source.holder
                synchronized(holder.lock) {
                    // Only a newly added request emits. The first request on the holder sets its
                    // initial state and starts it, all under holder.lock so that concurrent
                    // requests see a consistent count.
                    if (holder.requests.add(request)) {
                        if (holder.requests.size == 1) {
                            holder.state = holder.initialState()
                            Logger.get().debug(LogTag.TAG, holder.javaClass.simpleName + ": initial state = " + holder.state)
                            holder.start()
                        }
                        // Emits the available value if the source considers the holder's state
                        // active, otherwise the empty state.
                        val state = if (source.isActive(holder.state)) {
                            LocationStateAvailable(source.readValue())
                        } else {
                            EmptyState.INSTANCE
                        }
                        scope.emit(state)
                    }
                }
                val observer = StateObserver(source, request, 0)
                started = true
                // Suspends until the scope is closed, handing awaitClose an observer built from
                // the source and this request.
                if (ProducerScopes.awaitClose(scope, observer, this) === suspended) {
                    return suspended
                }
            }
            else -> {
                val controller = (arg as GeolocationPlugin).controller
                // RESULT_OK is the result code of an accepted request.
                val accepted = (owner as ActivityResult).resultCode == Activity.RESULT_OK
                started = true
                val resultFlow = controller.resolveLocationSettingsResultFlow
                var outcome: Any? = Unit
                // Example: resultCode RESULT_OK emits SuccessResult(Unit); any other code, such as
                // RESULT_CANCELED, emits a SuccessResult wrapping a FailureResult with a
                // LocationSettingsException.
                if (!accepted) {
                    outcome = FailureResult(LocationSettingsException("Request to enable location denied.", null))
                }
                if (resultFlow.emit(SuccessResult(outcome), this) === suspended) {
                    return suspended
                }
            }
        }
        return Unit
    }
}
