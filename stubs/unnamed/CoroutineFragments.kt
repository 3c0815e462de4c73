// Stands in for the pieces of Kotlin's compiled coroutines and of kotlinx.coroutines' flows that the library coroutine
// bodies in this package (Filesystem*, Geolocation*, Location*, StateArrayEmitter, WorkerRunner) are written against,
// in their compiled form: continuations passed by hand, boxed results, the COROUTINE_SUSPENDED marker. Only the members
// those bodies call; no coroutine runtime drives them here.
package unnamed

import androidx.work.ListenableWorker
import androidx.work.impl.utils.futures.SettableFuture
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.channels.BufferOverflow

// A continuation as the compiled bodies pass it along.
interface SuspendContinuation

// The compiled suspend-lambda base (kotlin.coroutines.jvm.internal.SuspendLambda, internal to the stdlib).
abstract class CoroutineLambda(@JvmField val arity: Int, @JvmField val completion: SuspendContinuation?) : SuspendContinuation {
    open fun create(completion: SuspendContinuation?, value: Any?): SuspendContinuation =
        throw UnsupportedOperationException("create(Any?;Continuation) has not been overridden")

    abstract fun invokeSuspend(result: Any?): Any?
}

// Compiled suspend lambdas are Kotlin function types taking the continuation as their last argument.
typealias CoroutineBody2 = (Any?, Any?) -> Any?
typealias CoroutineBody3 = (Any?, Any?, Any?) -> Any?

// A boxed kotlin.Result (its constructor and Failure are internal to the stdlib): the value is the outcome itself or a
// FailureResult holding the error.
class SuccessResult(@JvmField val value: Any?) {
    companion object {
        @JvmStatic fun exceptionOrNull(value: Any?): Throwable? = (value as? FailureResult)?.exception
    }
}

class FailureResult(@JvmField val exception: Throwable)

object ResultChecks {
    @JvmStatic fun throwOnFailure(result: Any?) {
        if (result is FailureResult) throw result.exception
    }
}

object StateErrors {
    @JvmStatic fun fail(message: String): Nothing = throw IllegalStateException(message)
}

// A flow collector and a flow in compiled form: each returns COROUTINE_SUSPENDED or its result.
interface ValueCollector {
    fun emit(value: Any?, continuation: SuspendContinuation?): Any?
}

interface CollectableFlow {
    fun collect(collector: ValueCollector, continuation: SuspendContinuation?): Any?
}

// kotlinx's NopCollector: drops every value.
class NoOpCollector private constructor() : ValueCollector {
    override fun emit(value: Any?, continuation: SuspendContinuation?): Any? = Unit

    companion object {
        @JvmField val INSTANCE = NoOpCollector()
    }
}

// The producer side of a callback flow (kotlinx's ProducerScope): emit hands a value on; invokeOnClose registers what
// runs when the flow closes.
interface CollectorScope {
    fun emit(value: Any?)
    fun invokeOnClose(handler: () -> Unit)
}

// kotlinx's callbackFlow without a channel or dispatcher: the block runs on the collector's thread and each value it
// emits goes straight to the collector; the close handlers run once the block returns without suspending.
class CallbackChannelFlow(
    @JvmField val block: CoroutineBody2,
    @JvmField val context: CoroutineContext,
    @JvmField val capacity: Int,
    @JvmField val onBufferOverflow: BufferOverflow
) : CollectableFlow {
    override fun collect(collector: ValueCollector, continuation: SuspendContinuation?): Any? {
        val onClose = ArrayList<() -> Unit>()
        val scope = object : CollectorScope {
            override fun emit(value: Any?) {
                collector.emit(value, continuation)
            }

            override fun invokeOnClose(handler: () -> Unit) {
                onClose.add(handler)
            }
        }
        val result = block(scope, continuation)
        if (result !== COROUTINE_SUSPENDED) onClose.forEach { it() }
        return result
    }
}

object ProducerScopes {
    // kotlinx's awaitClose: block runs when the scope closes; until then the caller stays suspended.
    @JvmStatic fun awaitClose(scope: CollectorScope, block: () -> Unit, continuation: SuspendContinuation?): Any? {
        scope.invokeOnClose(block)
        return COROUTINE_SUSPENDED
    }
}

// The sources LocationSettingsCoroutine collects from, as it calls them.
interface SettingsSource {
    fun collectInto(scope: CollectorScope, continuation: SuspendContinuation?): Any?
}

interface SettingsFlow {
    val upstream: CollectableFlow
}

interface StateSink {
    fun send(queue: CollectorScope, state: LocationState)
}

// A tracked state (WorkManager's ConstraintTracker as its constraint flow uses it) and the source that reads it.
interface StateHolder {
    val lock: Any
    val requests: MutableSet<StateRequest>
    var state: Any?
    fun initialState(): Any?
    fun start()
    fun stop()
}

interface StateSource {
    val holder: StateHolder
    fun isActive(state: Any?): Boolean
    fun readValue(): Any?
}

class StateRequest(@JvmField val source: StateSource, @JvmField val scope: CollectorScope)

// The awaitClose block of the state flow: takes the request off the holder and stops the holder when none is left.
class StateObserver(@JvmField val source: StateSource, @JvmField val request: StateRequest, @JvmField val kind: Byte) : () -> Unit {
    override fun invoke() {
        val holder = source.holder
        synchronized(holder.lock) {
            if (holder.requests.remove(request) && holder.requests.isEmpty()) holder.stop()
        }
    }
}

interface LocationState

class LocationStateAvailable(@JvmField val value: Any?) : LocationState

class EmptyState private constructor() : LocationState {
    companion object {
        @JvmField val INSTANCE = EmptyState()
    }
}

// Stands in for androidx.work.CoroutineWorker as WorkerRunner drives it: the future its startWork hands out (internal
// in the real class) and doWork in compiled form: it takes the continuation to resume and returns its
// ListenableWorker.Result or COROUTINE_SUSPENDED.
abstract class CoroutineWorker {
    @JvmField val future: SettableFuture<ListenableWorker.Result> = SettableFuture.create()

    abstract fun doWork(continuation: SuspendContinuation): Any?
}

// The log tag of WorkManager's ConstraintTracker (private there).
object LogTag {
    @JvmField val TAG: String = androidx.work.Logger.tagWithPrefix("ConstraintTracker")
}
