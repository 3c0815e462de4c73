// Stands in for the Capacitor Geolocation plugin as the coroutine bodies in package unnamed use it: options read from
// a call, location JSON, replies, and a controller over Android's LocationManager. No plugin methods.
package com.capacitorjs.plugins.geolocation

import android.app.Activity
import android.content.Context
import android.location.LocationManager
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import unnamed.FailureResult
import unnamed.LocationData
import unnamed.SuspendContinuation
import unnamed.ValueCollector

class GeolocationPlugin(@JvmField val activity: Activity) {
    @JvmField val controller = GeolocationController(activity)

    fun createOptions(call: PluginCall) = LocationOptions(
        call.getBoolean("enableHighAccuracy", false) == true,
        call.getLong("minimumUpdateInterval", 5000L) ?: 5000L
    )

    fun getJSObjectForLocation(location: LocationData): JSObject {
        val coords = JSObject().put("latitude", location.latitude).put("longitude", location.longitude)
            .put("accuracy", location.accuracy.toDouble()).put("altitude", location.altitude)
            .put("speed", location.speed.toDouble()).put("heading", location.bearing.toDouble())
        return JSObject().put("timestamp", location.time).put("coords", coords)
    }

    // The bridge stand-in records a call's first reply; keepCallback (more replies on a watch) changes nothing there.
    fun sendSuccess(call: PluginCall, result: JSObject, keepCallback: Boolean = false) {
        call.resolve(result)
    }

    fun onLocationError(error: Throwable, call: PluginCall) {
        call.reject(error.message ?: error.javaClass.name, error as? Exception)
    }
}

class LocationOptions(@JvmField val enableHighAccuracy: Boolean, @JvmField val minimumUpdateInterval: Long)

class GeolocationController(context: Context) {
    @JvmField val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    // Outcomes of a location-settings request; the latest is kept, as a replaying flow would.
    @JvmField var settingsResult: Any? = null
    @JvmField val resolveLocationSettingsResultFlow: ValueCollector = object : ValueCollector {
        override fun emit(value: Any?, continuation: SuspendContinuation?): Any? {
            settingsResult = value
            return Unit
        }
    }

    fun provider(options: LocationOptions): String =
        if (options.enableHighAccuracy) LocationManager.GPS_PROVIDER else LocationManager.NETWORK_PROVIDER

    // The provider's last known fix, or a failure when it has none or location access is not granted.
    fun getLocation(activity: Activity, options: LocationOptions, continuation: SuspendContinuation): Any? =
        try {
            locationManager.getLastKnownLocation(provider(options)) ?: FailureResult(IllegalStateException("Location unavailable."))
        } catch (e: SecurityException) {
            FailureResult(e)
        }
}
