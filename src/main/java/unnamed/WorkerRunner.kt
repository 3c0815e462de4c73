/*
 * Wraps a worker or a flow in a resumable coroutine body. invoke makes a fresh runner through
 * create and drives invokeSuspend, which either starts the target's suspending call or, once
 * resumed, finishes from result. started records that the call has begun, so a re-entry reads
 * result instead of repeating doWork or collect.
 */
package unnamed

import androidx.work.ListenableWorker
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/**
 * Kind 0 runs a CoroutineWorker's doWork and completes its future; any other kind collects a
 * CollectableFlow into NoOpCollector, discarding every value.
 */
class WorkerRunner(
  @JvmField val target: Any?,
  completion: SuspendContinuation?,
  @JvmField val kind: Byte
) : CoroutineLambda(2, completion), CoroutineBody2 {

  @JvmField var started = false

  override fun invoke(value: Any?, completion: Any?): Any? {
    val kind = this.kind
    val unit = Unit
    val continuation = completion as SuspendContinuation
    return when (kind.toInt()) {
      0  -> (create(continuation, value) as WorkerRunner).invokeSuspend(unit)
      else -> (create(continuation, value) as WorkerRunner).invokeSuspend(unit)
    }
  }

  /**
   * Casts target according to kind, so a runner built with the wrong target type fails here. Any
   * kind other than 0 is rebuilt as 1.
   */
  override fun create(completion: SuspendContinuation?, value: Any?): SuspendContinuation {
    val kind = this.kind
    val target = this.target
    return when (kind.toInt()) {
      0  -> WorkerRunner(target as CoroutineWorker, completion, 0)
      else -> WorkerRunner(target as CollectableFlow, completion, 1)
    }
  }

  override fun invokeSuspend(result: Any?): Any? {
    val kind = this.kind
    val target = this.target
    var returned: Any? = null
    val suspended = COROUTINE_SUSPENDED
    val unit = Unit
    when (kind.toInt()) {
      0  -> {
        val worker = target as CoroutineWorker
        val future = worker.future
        val wasStarted = this.started
        var outcome = result
        var error: Throwable? = null
        if (wasStarted) {
          if (!wasStarted) {
            StateErrors.fail("call to 'resume' before 'invoke' with coroutine")
            return returned
          }
          // On resumption, a failed result is caught and becomes the future's exception instead of
          // propagating.
          try {
            ResultChecks.throwOnFailure(outcome)
          } catch (t: Throwable) {
            error = t
          }
        } else {
          // This check sits outside the try, so a failure passed to the first entry propagates
          // instead of reaching the future.
          ResultChecks.throwOnFailure(outcome)
          try {
            this.started = true
            // A COROUTINE_SUSPENDED return leaves the future unset until the runner is resumed
            // with doWork's result.
            outcome = worker.doWork(this)
            if (outcome == suspended) {
              return suspended
            }
          } catch (t: Throwable) {
            error = t
          }
        }
        if (error == null) {
          try {
            // A failing cast to ListenableWorker.Result is also caught and completes the future
            // exceptionally.
            future.set(outcome as ListenableWorker.Result)
          } catch (t: Throwable) {
            error = t
          }
        }
        // any failure above completes the future exceptionally
        if (error != null) {
          future.setException(error)
        }
        returned = unit
        return returned
      }
      else -> {
        val wasStarted = this.started
        if (wasStarted) {
          if (!wasStarted) {
            StateErrors.fail("call to 'resume' before 'invoke' with coroutine")
            return returned
          }
          ResultChecks.throwOnFailure(result)
        } else {
          ResultChecks.throwOnFailure(result)
          val source = target as CollectableFlow
          this.started = true
          // NoOpCollector drains the flow, so the runner's only output is normal completion or an
          // exception from collect.
          val collected = source.collect(NoOpCollector.INSTANCE, this)
          if ((if (collected != suspended) unit else collected) == suspended) {
            return suspended
          }
        }
        returned = unit
        return returned
      }
    }
  }
}
