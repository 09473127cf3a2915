/*
 * Builds an event from a JSON object: name, description, timestamps, map location, image and the
 * start date of each tournament. Parsing stops at the first missing or mistyped key and only logs
 * it, so the caller can get an event whose later fields are still null or 0.
 */
package com.briderex.android;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Event {
    public int id;
    public String stringID;
    public String name;
    public String description;
    public long startTimestamp;
    public long endTimestamp;
    public long matchStart;
    public LatLng location;
    public String image;
    public long[] tournaments;

    public static final String TAG = Event.class.getSimpleName();

    public static Event createFromJSON(JSONObject obj){
        Event event = new Event();
        try{
            event.id = obj.getInt("id");
            // The same id key is read twice, once as an int and once in its string form.
            event.stringID = obj.getString("id"); 
            event.name = obj.getString("name");
            event.description = obj.getString("description");
            event.startTimestamp = obj.getLong("startTimestamp");
            event.endTimestamp = obj.getLong("endTimestamp");
            event.matchStart = obj.getLong("matchStartTimestamp");
            event.location = new LatLng(obj.getDouble("lat"), obj.getDouble("lon"));
            event.image = obj.getString("image");
            JSONArray tournamentArray = obj.getJSONArray("tournaments");
            // Only each tournament's startDate is kept, in array order; an empty array gives a
            // zero-length array.
            long[] startDates = new long[tournamentArray.length()];
            for (int i=0; i<tournamentArray.length(); i++){
                startDates[i] = tournamentArray.getJSONObject(i).getLong("startDate");
            }
            event.tournaments = startDates;

        }catch(JSONException e){
            Log.d(TAG, "Invalid JSON "+e.getMessage());
        }
        return event;
    }
}
