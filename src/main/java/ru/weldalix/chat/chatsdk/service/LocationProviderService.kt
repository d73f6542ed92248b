package ru.weldalix.chat.chatsdk.service

import android.content.Context
import android.os.CancellationSignal
import android.location.LocationManager
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import ru.weldalix.chat.chatsdk.controller.LocationProviderCallback

/**
 * Gets the device location from the enabled GPS or network provider. The caller holds the location
 * permissions.
 */
class LocationProviderService {

    fun isLocationEnabled(context: Context): Boolean =
        LocationManagerCompat.isLocationEnabled(locationManager(context))

    /**
     * Asks for one current fix and reports it on the main thread; no enabled provider, or no fix
     * within the provider's timeout, reports onFailure.
     */
    fun getLocation(context: Context, callback: LocationProviderCallback) {
        val manager = locationManager(context)
        val provider = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .firstOrNull { manager.isProviderEnabled(it) }
        if (provider == null) {
            callback.onFailure()
            return
        }
        LocationManagerCompat.getCurrentLocation(
            manager, provider, null as CancellationSignal?, ContextCompat.getMainExecutor(context)
        ) {
            if (it != null) callback.onSuccess(it) else callback.onFailure()
        }
    }

    private fun locationManager(context: Context) =
        context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
}
