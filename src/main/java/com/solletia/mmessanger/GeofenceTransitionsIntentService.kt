/*
 * Receives geofencing intents on an IntentService worker thread and logs any event error. On an
 * enter transition, it hands the triggering geofences to the AppContext singleton.
 */
package com.solletia.mmessanger

import android.app.IntentService
import android.content.Intent
import android.util.Log
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent

class GeofenceTransitionsIntentService : IntentService(TAG) {

    override fun onHandleIntent(intent: Intent?) {
        if(intent != null) {
            // A null event ends handling without logging anything.
            val geofencingEvent = GeofencingEvent.fromIntent(intent) ?: return
            if (geofencingEvent.hasError()) {
                val errorMessage = geofencingEvent.toString()
                Log.e(TAG, errorMessage)
                return
            }

            // Only enter transitions are forwarded; exit and dwell transitions are dropped.
            if (geofencingEvent.geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                Log.i(TAG, "Entered a Geofence")
                val geofences = geofencingEvent.triggeringGeofences
                // Forwarding is skipped when the singleton has not been created.
                if (AppContext.getInstance() != null) {
                    AppContext.getInstance().enteredGeofences(geofences)
                }
            }
        }
    }

    companion object {
        private val TAG = "GeofenceService"
    }

}
