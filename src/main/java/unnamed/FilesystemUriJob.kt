/*
 * Copies or renames a file for a Capacitor PluginCall as a three-argument coroutine body. invoke
 * casts both arguments to FileLocation, stores them on a fresh job and calls invokeSuspend
 * directly, with no separate create step. maxFlag 0 copies and resolves with the resulting Uri
 * converted by FileResults.uriResult, and any other value renames and resolves with no data. When
 * the controller suspends, the job is resumed with a SuccessResult holding the outcome. A failure
 * outcome rejects the call with an error built from its method name.
 */
package unnamed

import android.net.Uri

import com.capacitorjs.plugins.filesystem.FilesystemPlugin
import com.getcapacitor.PluginCall
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

class FilesystemUriJob(
  @JvmField val plugin: FilesystemPlugin,
  @JvmField val call: PluginCall,
  completion: SuspendContinuation?,
  @JvmField val maxFlag: Byte,
) : CoroutineLambda(3, completion), CoroutineBody3 {

  @JvmField var started = false
  /**
   * Source and destination are kept only until the controller call. Both are cleared once they are
   * copied into locals.
   */
  @JvmField var source: FileLocation? = null
  @JvmField var destination: FileLocation? = null

  override fun invoke(from: Any?, to: Any?, completion: Any?): Any? {
    val maxFlag = this.maxFlag
    val unit = Unit
    val call = this.call
    val plugin = this.plugin
    // Both casts are to non-null types, so a null or wrongly typed argument throws here before any
    // job is built.
    val fromLocation = from as FileLocation
    val toLocation = to as FileLocation
    val continuation = completion as SuspendContinuation
    return when (maxFlag.toInt()) {
      0  -> {
        val job = FilesystemUriJob(plugin, call, continuation, 0)
        job.source = fromLocation
        job.destination = toLocation
        job.invokeSuspend(unit)
      }
      else -> {
        val job = FilesystemUriJob(plugin, call, continuation, 1)
        job.source = fromLocation
        job.destination = toLocation
        job.invokeSuspend(unit)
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
        val from = source
        val to = destination
        val wasStarted = started
        val uri: Any?
        if (wasStarted) {
          if (!wasStarted) {
            StateErrors.fail("call to 'resume' before 'invoke' with coroutine")
            return null
          }
          ResultChecks.throwOnFailure(result)
          uri = (result as SuccessResult).value
        } else {
          ResultChecks.throwOnFailure(result)
          val filesystem = plugin.controller
          source = null
          destination = null
          // Set before the controller call, so a resumed entry goes to the first branch and
          // unwraps result instead of copying again.
          started = true
          uri = filesystem.copy(from, to, this)
          if (uri == suspended) {
            return suspended
          }
        }
        if (uri !is FailureResult) {
          // Only copy produces a value, so here the outcome is cast to Uri. The rename branch
          // resolves with no data.
          CallResults.resolve(call, FileResults.uriResult(uri as Uri), 2)
        }
        val e = SuccessResult.exceptionOrNull(uri)
        if (e != null) {
          val methodName = call.methodName
          CallResults.reject(call, ErrorHelpers.fromThrowable(methodName, e))
        }
        return unit
      }
      else -> {
        val from = source
        val to = destination
        val wasStarted = started
        val uri: Any?
        if (wasStarted) {
          if (!wasStarted) {
            StateErrors.fail("call to 'resume' before 'invoke' with coroutine")
            return null
          }
          ResultChecks.throwOnFailure(result)
          uri = (result as SuccessResult).value
        } else {
          ResultChecks.throwOnFailure(result)
          val filesystem = plugin.controller
          source = null
          destination = null
          started = true
          uri = filesystem.rename(from, to, this)
          if (uri == suspended) {
            return suspended
          }
        }
        if (uri !is FailureResult) {
          CallResults.resolve(call, null, 3)
        }
        // Runs whether or not the call was resolved above. A reject happens only when the rename
        // outcome carries an exception.
        val e = SuccessResult.exceptionOrNull(uri)
        if (e != null) {
          val methodName = call.methodName
          CallResults.reject(call, ErrorHelpers.fromThrowable(methodName, e))
        }
        return unit
      }
    }
  }
}
