/*
 * A three-argument suspend lambda that takes a collector and an array of location states and emits
 * one state from them. invoke builds a fresh instance holding both and runs it. invokeSuspend
 * emits the first state in the array that is not empty. When it resumes after the emit has
 * suspended, it only rethrows a failure and returns Unit.
 */
package unnamed

import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

class StateArrayEmitter : CoroutineLambda, CoroutineBody3 {
    @JvmField
    var started: Boolean = false

    @JvmField
    var flow: ValueCollector? = null

    @JvmField
    var values: Array<Any?>? = null

    constructor(arity: Int, completion: SuspendContinuation?) : super(arity, completion)

    override fun invoke(collector: Any?, args: Any?, completion: Any?): Any? {
        val emitter = StateArrayEmitter(3, completion as SuspendContinuation?)
        emitter.flow = collector as ValueCollector?
        emitter.values = args as Array<Any?>?
        return emitter.invokeSuspend(Unit)
    }

    override fun invokeSuspend(result: Any?): Any? {
        val suspended = COROUTINE_SUSPENDED
        val wasStarted = started
        if (!wasStarted) {
            ResultChecks.throwOnFailure(result)
            val collector = flow
            val states = values as Array<LocationState?>
            // Emit the first state that is not empty, or the empty state.
            var found: LocationState? = null
            // Example: [Empty, Available(x), Available(y)] emits Available(x). An empty or
            // all-empty array emits EmptyState.INSTANCE, and a null entry ends the scan and also
            // yields the empty state.
            for (state in states) {
                if (state != EmptyState.INSTANCE) {
                    found = state
                    break
                }
            }
            if (found == null) {
                found = EmptyState.INSTANCE
            }
            // Set before emitting so that a resume after suspension goes to the finishing branch.
            started = true
            if (collector!!.emit(found, this) === suspended) {
                return suspended
            }
        } else {
            if (!wasStarted) {
                StateErrors.fail("call to 'resume' before 'invoke' with coroutine")
                return null
            }
            ResultChecks.throwOnFailure(result)
        }
        return Unit
    }
}
