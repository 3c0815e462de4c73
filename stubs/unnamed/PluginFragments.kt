// Stands in for the Capacitor Filesystem and Geolocation plugin types that the coroutine bodies in this package
// (Filesystem*Job, GeolocationRequestJob, LocationHandler, LocationSettingsCoroutine) call: file locations and
// options, file results, call replies, and the watch body over Android's LocationManager. Only what they call.
package unnamed

import android.app.Activity
import android.location.LocationListener
import android.net.Uri
import android.os.Looper
import com.capacitorjs.plugins.geolocation.GeolocationController
import com.capacitorjs.plugins.geolocation.LocationOptions
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

typealias FileLocation = java.io.File

class DirectoryOptions(@JvmField val recursive: Boolean)

typealias DeleteOptions = DirectoryOptions
typealias MkdirOptions = DirectoryOptions

class FileInfo(
    @JvmField val name: String,
    @JvmField val type: String,
    @JvmField val size: Long,
    @JvmField val mtime: Long,
    @JvmField val uri: Uri
)

object FileResults {
    @JvmStatic fun fileInfoResult(info: FileInfo): JSObject =
        JSObject().put("name", info.name).put("type", info.type).put("size", info.size)
            .put("mtime", info.mtime).put("uri", info.uri.toString())

    @JvmStatic fun uriResult(uri: Uri): JSObject = JSObject().put("uri", uri.toString())
}

// The plugin's call replies in compiled default-argument form: a mask with bit 1 set means no data. keepCallback stays
// at its default (false) at every caller, so each reply settles the call.
object CallResults {
    @JvmStatic fun resolve(call: PluginCall, data: JSObject?, defaults: Int) {
        if (data == null) call.resolve() else call.resolve(data)
    }

    @JvmStatic fun reject(call: PluginCall, message: String) {
        call.reject(message)
    }
}

object ErrorHelpers {
    @JvmStatic fun fromThrowable(methodName: String, e: Throwable): String = "$methodName failed: ${e.message ?: e.javaClass.name}"
}

typealias LocationData = android.location.Location

class LocationSettingsException(message: String, cause: Throwable?) : Exception(message, cause)

// The callbackFlow body of the geolocation controller's watch: LocationManager updates, each fix handed on as a
// success holding a one-element list (a failure when updates cannot be had), removed when the flow closes.
class ControllerLambda(
    @JvmField val controller: GeolocationController,
    @JvmField val activity: Activity,
    @JvmField val options: LocationOptions,
    @JvmField val callbackId: String?,
    @JvmField val completion: SuspendContinuation?,
    @JvmField val kind: Byte
) : CoroutineBody2 {
    override fun invoke(scope: Any?, completion: Any?): Any? {
        val producer = scope as CollectorScope
        val listener = LocationListener { producer.emit(SuccessResult(listOf(it))) }
        try {
            controller.locationManager.requestLocationUpdates(
                controller.provider(options), options.minimumUpdateInterval, 0f, listener, Looper.getMainLooper())
        } catch (e: SecurityException) {
            producer.emit(SuccessResult(FailureResult(e)))
        }
        producer.invokeOnClose { controller.locationManager.removeUpdates(listener) }
        return COROUTINE_SUSPENDED
    }
}
