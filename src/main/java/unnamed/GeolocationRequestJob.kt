/*
 * Runs a geolocation request for a Capacitor PluginCall as a coroutine body, in one of two modes
 * chosen by which constructor built it. Kind 0 asks the controller for one location, then sends it
 * through sendSuccess or hands the exception to onLocationError. Kind 1 builds a channel-backed
 * flow from ControllerLambda using the call's callbackId and collects it with a kind 1
 * LocationHandler, which pushes each batch of locations to the call. Both modes read
 * createOptions(call) and the plugin's activity only on the first entry.
 */
package unnamed

import com.capacitorjs.plugins.geolocation.GeolocationPlugin
import com.getcapacitor.PluginCall
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel

class GeolocationRequestJob : CoroutineLambda, CoroutineBody2 {

  @JvmField var started = false
  /**
   * 0 for a single request and 1 for the collected stream. Only the constructor's parameter order
   * sets it.
   */
  @JvmField val kind: Byte
  @JvmField val plugin: GeolocationPlugin
  @JvmField val call: PluginCall

  constructor(plugin: GeolocationPlugin, call: PluginCall, completion: SuspendContinuation?) : super(2, completion) {
    this.kind = 0
    this.plugin = plugin
    this.call = call
  }

  /**
   * Has the same fields as the other constructor. The swapped parameter order alone selects kind
   * 1, so swapping the arguments at a call site switches the mode.
   */
  constructor(call: PluginCall, plugin: GeolocationPlugin, completion: SuspendContinuation?) : super(2, completion) {
    this.kind = 1
    this.call = call
    this.plugin = plugin
  }

  override fun invoke(value: Any?, completion: Any?): Any? {
    val kind = this.kind
    val unit = Unit
    val continuation = completion as SuspendContinuation
    return when (kind.toInt()) {
      0  -> (create(continuation, value) as GeolocationRequestJob).invokeSuspend(unit)
      else -> (create(continuation, value) as GeolocationRequestJob).invokeSuspend(unit)
    }
  }

  /**
   * Keeps kind by choosing the constructor with the matching parameter order. The value argument
   * is ignored.
   */
  override fun create(completion: SuspendContinuation?, value: Any?): SuspendContinuation {
    val kind = this.kind
    val plugin = plugin
    val call = call
    return if (kind.toInt() == 0) GeolocationRequestJob(plugin, call, completion)
    else GeolocationRequestJob(call, plugin, completion)
  }

  override fun invokeSuspend(result: Any?): Any? {
    val kind = this.kind
    var returned: Any? = Unit
    val suspended = COROUTINE_SUSPENDED
    val call = this.call
    when (kind.toInt()) {
      0  -> {
        val wasStarted = started
        val plugin = plugin
        val outcome: Any?
        if (wasStarted) {
          if (!wasStarted) {
            StateErrors.fail("call to 'resume' before 'invoke' with coroutine")
            return null
          }
          ResultChecks.throwOnFailure(result)
          outcome = (result as SuccessResult).value
        } else {
          ResultChecks.throwOnFailure(result)
          val options = plugin.createOptions(call)
          val controller = plugin.controller
          val activity = plugin.activity
          started = true
          // This job is the continuation. On a suspended return, started stays true, so the
          // resumed entry unwraps the SuccessResult instead of asking again.
          outcome = controller.getLocation(activity, options, this)
          if (outcome == suspended) {
            return suspended
          }
        }

        if (outcome !is FailureResult) {
          val js = plugin.getJSObjectForLocation(outcome as LocationData)
          plugin.sendSuccess(this.call, js)
        }

        val e = SuccessResult.exceptionOrNull(outcome)
        if (e != null) {
          // Errors go to the plugin's own handler rather than to CallResults.reject as in the
          // filesystem jobs.
          plugin.onLocationError(e, call)
        }
        return returned
      }
      else -> {
        val wasStarted = started
        if (wasStarted) {
          if (wasStarted) {
            ResultChecks.throwOnFailure(result)
          } else {
            StateErrors.fail("call to 'resume' before 'invoke' with coroutine")
            returned = null
          }
        } else {
          ResultChecks.throwOnFailure(result)
          val callbackId = call.callbackId
          val plugin = plugin
          val options = plugin.createOptions(call)
          val controller = plugin.controller
          val activity = plugin.activity
          val block = ControllerLambda(controller, activity, options, callbackId, null, 3)
          val overflow = BufferOverflow.SUSPEND
          val context = EmptyCoroutineContext
          // Channel.BUFFERED together with BufferOverflow.SUSPEND makes the producer wait when the
          // buffer is full instead of dropping location updates.
          val flow: CollectableFlow = CallbackChannelFlow(block, context, Channel.BUFFERED, overflow)
          val handler = LocationHandler(plugin, call, 1)
          started = true
          // Collection passes each emitted value to LocationHandler.emit. If it suspends, the job
          // returns COROUTINE_SUSPENDED, and the later resumption only checks result.
          if (flow.collect(handler, this) == suspended) {
            returned = suspended
          }
        }
        return returned
      }
    }
  }
}
