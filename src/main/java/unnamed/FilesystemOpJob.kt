/*
 * Creates or deletes a directory for a Capacitor PluginCall as a resumable coroutine body, taking
 * the recursive flag from the shared DirectoryOptions. maxFlag 0 calls the controller's mkdir with
 * MkdirOptions(options.recursive), and any other value calls delete with
 * DeleteOptions(options.recursive). invoke builds a fresh job through create with the location in
 * input, then runs invokeSuspend. That method either suspends on the controller or settles the
 * call: a non-failure outcome resolves with no data, and a failure rejects with an error built
 * from the method name.
 */
package unnamed

import com.capacitorjs.plugins.filesystem.FilesystemPlugin
import com.getcapacitor.PluginCall
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

class FilesystemOpJob(
  @JvmField val plugin: FilesystemPlugin,
  @JvmField val options: DirectoryOptions,
  @JvmField val call: PluginCall,
  completion: SuspendContinuation?,
  @JvmField val maxFlag: Byte,
) : CoroutineLambda(2, completion), CoroutineBody2 {

  /**
   * False on the first entry. It is set before the controller call, so a resumption reads result
   * as the operation's outcome.
   */
  @JvmField var started = false
  @JvmField var input: Any? = null

  override fun invoke(value: Any?, completion: Any?): Any? {
    val maxFlag = this.maxFlag
    val unit = Unit
    val continuation = completion as SuspendContinuation
    return when (maxFlag.toInt()) {
      0  -> (create(continuation, value) as FilesystemOpJob).invokeSuspend(unit)
      else -> (create(continuation, value) as FilesystemOpJob).invokeSuspend(unit)
    }
  }

  /**
   * Both branches pass along the same options object, so recursive is whatever that
   * DirectoryOptions holds when the controller call is made. Any maxFlag other than 0 is rebuilt
   * as 1.
   */
  override fun create(completion: SuspendContinuation?, value: Any?): SuspendContinuation {
    return when (maxFlag.toInt()) {
      0  -> {
        val call = this.call
        val job = FilesystemOpJob(plugin, options, call, completion, 0)
        job.input = value
        job
      }
      else -> {
        val call = this.call
        val job = FilesystemOpJob(plugin, options, call, completion, 1)
        job.input = value
        job
      }
    }
  }

  override fun invokeSuspend(result: Any?): Any? {
    val maxFlag = this.maxFlag
    val unit = Unit
    val options = this.options
    val plugin = this.plugin
    val suspended = COROUTINE_SUSPENDED
    val call = this.call
    when (maxFlag.toInt()) {
      0  -> {
        val uri = input as FileLocation?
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
          // This check sits outside any try, so a failure passed to the first entry is thrown
          // rather than turned into a rejection.
          ResultChecks.throwOnFailure(result)
          val filesystem = plugin.controller
          val mkdirOptions = MkdirOptions(options.recursive)
          // Cleared after being read into uri, so a resumed entry depends only on result.
          input = null
          started = true
          outcome = filesystem.mkdir(uri, mkdirOptions, this)
          if (outcome == suspended) {
            return suspended
          }
        }
        if (outcome !is FailureResult) {
          CallResults.resolve(call, null, 3)
        }
        // This check also runs after the resolve branch. The call is rejected only when outcome
        // carries an exception.
        val e = SuccessResult.exceptionOrNull(outcome)
        if (e != null) {
          val methodName = call.methodName
          CallResults.reject(call, ErrorHelpers.fromThrowable(methodName, e))
        }
        return unit
      }
      else -> {
        val uri = input as FileLocation?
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
          val deleteOptions = DeleteOptions(options.recursive)
          input = null
          started = true
          // The delete is recursive only when options.recursive is true. The non-recursive delete
          // in the list job always passes false.
          outcome = filesystem.delete(uri, deleteOptions, this)
          if (outcome == suspended) {
            return suspended
          }
        }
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
    }
  }
}
