/*
 * Handles location-update intents whose action is ACTION_PROCESS_UPDATES. It picks the most
 * accurate fix from the delivered batch and passes it to AppContext for sending to the server.
 */
package com.solletia.mmessanger

import android.app.IntentService
import android.content.Intent
import android.location.Location
import com.google.android.gms.location.LocationResult

class LocationUpdatesIntentService : IntentService(TAG) {

    override fun onHandleIntent(intent: Intent?) {
        if (intent != null) {
            val action = intent.action
            if (ACTION_PROCESS_UPDATES == action) {
                // An intent that carries no location result ends handling here.
                val result = LocationResult.extractResult(intent) ?: return
                // Pick the location with the smallest accuracy radius
                val locationToSend = result.locations.fold<Location, Location?>(null) { min, location ->
                    if (min == null || min.accuracy > location.accuracy) location else min }
                // If the batch holds no locations, the fold keeps its null seed, and null is
                // passed on.
                if (AppContext.getInstance() != null) {
                    AppContext.getInstance().sendLocationToServer(locationToSend)
                }
            }
        }
    }

    companion object {
        private val TAG = "LocationUpdatesIntentService"
        /**
         * Intents whose action differs from this string are ignored by onHandleIntent.
         */
        val ACTION_PROCESS_UPDATES = "com.google.android.gms.location.sample.locationupdatespendingintent.action.PROCESS_UPDATES"
    }
}
