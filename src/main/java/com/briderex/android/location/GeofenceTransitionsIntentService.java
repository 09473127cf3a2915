package com.briderex.android.location;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

/*
Used to receive calls from the dome Geofence
 */
public class GeofenceTransitionsIntentService extends IntentService
{
    /**
     * Static flags read by polling from another thread, hence volatile; the updated flag is set by
     * the first enter or exit and is not reset in this class.
     */
    private static volatile boolean inDomeRange;
    private static volatile boolean inDomeRange_updated;

    public static boolean getInDomeRange() {
        return inDomeRange;
    }

    public static boolean getInDomeRange_Updated() {
        return inDomeRange_updated;
    }

    //mandatory constructor
    public GeofenceTransitionsIntentService() {
        super("GeofenceTransition");
    }


    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        // An errored event leaves both flags unchanged.
        if (geofencingEvent.hasError()) {
            //Geofence failed to register
            //can't do nothing about it
            return;
        }

        int geofenceTransition = geofencingEvent.getGeofenceTransition();

        // Only enter and exit change the flags; other transitions, such as dwell, are ignored.
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER || geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            geofencingEvent.getTriggeringGeofences();

            switch (geofenceTransition) {
                case Geofence.GEOFENCE_TRANSITION_ENTER:
                    inDomeRange = true;
                    inDomeRange_updated = true;
                    break;
                case Geofence.GEOFENCE_TRANSITION_EXIT:
                    inDomeRange = false;
                    inDomeRange_updated = true;
                    break;
                default:
                    inDomeRange = false;
                    break;
            }
        }
    }
}
