/*
 * getCurrentLocation returns the last known fix here, whereas Play services requests a fresh one.
 */
package com.syterex.stubs

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for Google Play services' location under Robolectric, which has no Play services.
 * [LocationServices.getFusedLocationProviderClient] hands out a client that answers from Android's
 * LocationManager, which Robolectric simulates (`shadowOf(locationManager).simulateLocation(...)`):
 * last and current location, and updates to a [LocationCallback]. Members the app never calls throw.
 * Registered in src/test/resources/robolectric.properties.
 */
@Implements(value = LocationServices::class, isInAndroidSdk = false)
class ShadowLocationServices {
    companion object {
        @JvmStatic
        @Implementation
        fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient {
            val lm = context.getSystemService(LocationManager::class.java)!!
            val listeners = HashMap<LocationCallback, LocationListener>()
            fun last(): Location? = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            return Proxy.newProxyInstance(
                FusedLocationProviderClient::class.java.classLoader,
                arrayOf(FusedLocationProviderClient::class.java),
            ) { proxy, method, args ->
                when (method.name) {
                    "getLastLocation", "getCurrentLocation" -> Tasks.forResult(last())
                    "requestLocationUpdates" -> {
                        val callback = args[1] as LocationCallback
                        val listener = LocationListener { callback.onLocationResult(LocationResult.create(listOf(it))) }
                        listeners[callback] = listener
                        val looper = args.getOrNull(2) as? Looper ?: Looper.getMainLooper()
                        // The LocationRequest is ignored: updates come from GPS with no minimum
                        // time or distance, while Play services honours the request's interval and
                        // priority.
                        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, listener, looper)
                        Tasks.forResult<Void>(null)
                    }
                    "removeLocationUpdates" -> {
                        listeners.remove(args[0])?.let { lm.removeUpdates(it) }
                        Tasks.forResult<Void>(null)
                    }
                    "hashCode" -> System.identityHashCode(proxy)
                    "equals" -> args[0] === proxy
                    "toString" -> "LocationManager-backed FusedLocationProviderClient"
                    else -> throw UnsupportedOperationException("${method.name} is not in the location stand-in")
                }
            } as FusedLocationProviderClient
        }
    }
}
