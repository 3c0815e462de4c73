/*
 * Runs one of three filesystem requests for a Capacitor PluginCall as a resumable coroutine body,
 * then settles the call from the outcome. maxFlag picks the request: 0 deletes with
 * DeleteOptions(false) and resolves with no data, 1 lists a directory and resolves with a files
 * array, and any other value stats a location and resolves with its info. invoke builds a fresh
 * job through create, which puts the location in input, and then drives invokeSuspend. started
 * tells the first entry apart from a resumption by the controller. A failure outcome rejects the
 * call with an error built from the call's method name.
 */
package unnamed

import com.capacitorjs.plugins.filesystem.FilesystemPlugin
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

class FilesystemListJob(
  @JvmField val plugin: FilesystemPlugin,
  @JvmField val call: PluginCall,
  completion: SuspendContinuation?,
  @JvmField val maxFlag: Byte,
) : CoroutineLambda(2, completion), CoroutineBody2 {

  /**
   * Set just before the controller call, so a later invokeSuspend reads result as the resumed
   * outcome instead of starting the request again.
   */
  @JvmField var started = false
  /**
   * The location handed to create. It is copied into a local and then cleared before the
   * controller call, so a resumed entry relies only on result.
   */
  @JvmField var input: Any? = null

  override fun invoke(value: Any?, completion: Any?): Any? {
    val maxFlag = this.maxFlag
    val unit = Unit
    val continuation = completion as SuspendContinuation
    return when (maxFlag.toInt()) {
      0  -> (create(continuation, value) as FilesystemListJob).invokeSuspend(unit)
      1  -> (create(continuation, value) as FilesystemListJob).invokeSuspend(unit)
      else -> (create(continuation, value) as FilesystemListJob).invokeSuspend(unit)
    }
  }

  /**
   * Copies plugin, call and maxFlag into a new job, so each invoke works on its own instance with
   * started false. A maxFlag above 1 is rebuilt as 2, which invokeSuspend treats the same way.
   */
  override fun create(completion: SuspendContinuation?, value: Any?): SuspendContinuation {
    val maxFlag = this.maxFlag
    val call = this.call
    val plugin = this.plugin
    return when (maxFlag.toInt()) {
      0  -> {
        val job = FilesystemListJob(plugin, call, completion, 0)
        job.input = value
        job
      }
      1  -> {
        val job = FilesystemListJob(plugin, call, completion, 1)
        job.input = value
        job
      }
      else -> {
        val job = FilesystemListJob(plugin, call, completion, 2)
        job.input = value
        job
      }
    }
  }

  override fun invokeSuspend(result: Any?): Any? {
    val maxFlag = this.maxFlag
    val unit = Unit
    val plugin = this.plugin
    val suspended = COROUTINE_SUSPENDED
    val call = this.call
    when (maxFlag.toInt()) {
      0  -> {
        val dir = input as FileLocation?
        val wasStarted = started
        val outcome: Any?
        if (wasStarted) {
          if (!wasStarted) {
            StateErrors.fail("call to 'resume' before 'invoke' with coroutine")
            return null
          }
          ResultChecks.throwOnFailure(result)
          outcome = (result as SuccessResult).value
        } else {
          // This check sits outside any try, so a failure passed to the first entry propagates to
          // the caller instead of rejecting the call.
          ResultChecks.throwOnFailure(result)
          val filesystem = plugin.controller
          val options = DeleteOptions(false)
          input = null
          started = true
          // This job is passed as the continuation. A COROUTINE_SUSPENDED return means the
          // controller will later call invokeSuspend again with the outcome wrapped in a
          // SuccessResult, which the first branch unwraps.
          outcome = filesystem.delete(dir, options, this)
          if (outcome == suspended) {
            return suspended
          }
        }
        // outcome is either the operation's value or a FailureResult. Only the first kind resolves
        // here, and the exception check below handles the failure by rejecting the call.
        if (outcome !is FailureResult) {
          CallResults.resolve(call, null, 3)
        }
        val e = SuccessResult.exceptionOrNull(outcome)
        if (e != null) {
          val methodName = call.methodName
          CallResults.reject(call, ErrorHelpers.fromThrowable(methodName, e))
        }
        return unit
      }
      1  -> {
        val dir = input as FileLocation?
        val wasStarted = started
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
          val filesystem = plugin.controller
          input = null
          started = true
          outcome = filesystem.readdir(dir, this)
          if (outcome == suspended) {
            return suspended
          }
        }
        if (outcome !is FailureResult) {
          // Each FileInfo becomes one entry of the files array, in listing order, so an empty
          // directory resolves with an empty array.
          val list = outcome as List<*>
          val msg = JSObject()
          val files = list.map { FileResults.fileInfoResult(it as FileInfo) }
          msg.put("files", JSArray(files))
          CallResults.resolve(call, msg, 2)
        }
        val e = SuccessResult.exceptionOrNull(outcome)
        if (e != null) {
          val methodName = call.methodName
          CallResults.reject(call, ErrorHelpers.fromThrowable(methodName, e))
        }
        return unit
      }
      else -> {
        val dir = input as FileLocation?
        val wasStarted = started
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
          val filesystem = plugin.controller
          input = null
          started = true
          outcome = filesystem.stat(dir, this)
          if (outcome == suspended) {
            return suspended
          }
        }
        if (outcome !is FailureResult) {
          // A stat returns a single FileInfo, which is converted by the same FileResults helper
          // that builds each directory listing entry.
          CallResults.resolve(call, FileResults.fileInfoResult(outcome as FileInfo), 2)
        }
        val e = SuccessResult.exceptionOrNull(outcome)
        if (e != null) {
          val methodName = call.methodName
          CallResults.reject(call, ErrorHelpers.fromThrowable(methodName, e))
        }
        return unit
      }
    }
  }
}
