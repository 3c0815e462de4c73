/*
 * Receives values emitted to a collector and acts on them by kind, with target and payload meaning
 * different things in each mode. Kind 0 is a suspendable step: it first runs payload as a
 * CoroutineBody2 on the value, then forwards the value to target as a ValueCollector. It records
 * its progress in a CollectContinuation label. Kind 1 unwraps a SuccessResult of locations and
 * sends each one to the PluginCall, or reports the exception through onLocationError. Any other
 * kind sends a LocationState to a StateSink, passing the CollectorScope held in payload.
 */
package unnamed

import com.capacitorjs.plugins.geolocation.GeolocationPlugin
import com.getcapacitor.PluginCall
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

class LocationHandler(
  @JvmField val target: Any?,
  @JvmField val payload: Any?,
  @JvmField val kind: Byte
) : ValueCollector {

  override fun emit(value: Any?, continuation: SuspendContinuation?): Any? {
    val kind = this.kind
    var outcome: Any? = Unit
    val payload = this.payload
    val target = this.target
    when (kind.toInt()) {
      0  -> {
        // resume with the caller's continuation when it was created by this handler
        val state: CollectContinuation =
          if (continuation is CollectContinuation && (continuation.label and Int.MIN_VALUE) != 0) {
            // Subtracting Int.MIN_VALUE clears the sign bit and leaves the stored step label for
            // the switch below.
            continuation.label = continuation.label - Int.MIN_VALUE
            continuation
          } else {
            CollectContinuation(this, continuation)
          }
        val result = state.result
        val label = state.label
        val suspended = COROUTINE_SUSPENDED
        val collector: ValueCollector
        val current: Any?
        if (label != 0) {
          if (label != 1) {
            if (label == 2) {
              ResultChecks.throwOnFailure(result)
              return outcome
            }
            StateErrors.fail("call to 'resume' before 'invoke' with coroutine")
            return null
          }
          collector = state.collector
          current = state.value
          ResultChecks.throwOnFailure(result)
        } else {
          ResultChecks.throwOnFailure(result)
          collector = target as ValueCollector
          val action = payload as CoroutineBody2
          // Value and collector are saved on the state because the action may suspend, and the
          // resumed entry reads them back at label 1.
          state.value = value
          state.collector = collector
          state.label = 1
          if (action.invoke(value, state) == suspended) {
            return suspended
          }
          current = value
        }
        // Cleared before forwarding, so the state no longer holds the value or collector once the
        // label reaches 2.
        state.value = null
        state.collector = null
        state.label = 2
        if (collector.emit(current, state) != suspended) {
          return outcome
        }
        outcome = suspended
        return outcome
      }
      1  -> {
        val result = value as SuccessResult
        val list = result.value
        val plugin = target as GeolocationPlugin
        val call = payload as PluginCall
        if (list !is FailureResult) {
          // Each location in the batch is sent in list order with true as the third argument. An
          // empty list sends nothing.
          for (location in list as List<*>) {
            val obj = plugin.getJSObjectForLocation(location as LocationData)
            plugin.sendSuccess(call, obj, true)
          }
        }
        val e = SuccessResult.exceptionOrNull(result.value)
        if (e != null) plugin.onLocationError(e, call)
        return outcome
      }
      else -> {
        val locationState = value as LocationState
        val stream = target as StateSink
        val queue = payload as CollectorScope
        // Forwards the state without suspending, so this kind always returns Unit.
        stream.send(queue, locationState)
        return outcome
      }
    }
  }
}
