/*
 * Parses one place record from a JSON object into a Place, including its nested activity, and also
 * holds UI state (image view, drawable, click listeners, player) that createFromJSON never fills.
 * A static map from string to Place is declared too, but parsing does not add to it.
 */
package com.briderex.android;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Place {
    public static final String TAG = Place.class.getSimpleName();
    public static HashMap<String, Place> allPlaces = new HashMap<>();

    public static final String ACTIVITY_CARD = "card";
    public static final String ACTIVITY_BOX = "box";
    public static final String ACTIVITY_AR_GOALIE = "ar_keeper";
    public static final String ACTIVITY_AR_CONES = "ar_cones";
    public static final String ACTIVITY_DUEL = "duel";

    /**
     * This is an inner class, not a static one, so each PlaceActivity belongs to one Place. The
     * activity field creates one for every Place, so it is not null even when parsing fails.
     */
    public class PlaceActivity {
        public String description;
        public String id;
        public String level;
        public String title;
        public String type;
    }

    public int id;
    public String stringID;
    public String description;
    public LatLng location;
    public long activeFrom;
    public long activeTo;
    public boolean active;
    public String image;
    public String qr;
    public String riddle;
    public String name;

    public PlaceActivity activity = new PlaceActivity();


    public ImageView imageView;
    public Drawable defaultDrawable;
    public View.OnClickListener normalListener;
    public View.OnClickListener blockedListener;
    public String player;


    /**
     * Every key is read with a throwing getter, so a missing or wrongly typed key stops parsing at
     * that key. Fields read before it stay set, later ones keep their defaults (null, 0, false),
     * and the Place is still returned after a debug log.
     */
    public static Place createFromJSON(JSONObject object) {
        Place place = new Place();

        try {
            place.id = object.getInt("id");
            // The same key is read twice: with org.json, an id of 42 gives id 42 and stringID
            // "42", and a numeric string "42" gives the same pair.
            place.stringID = object.getString("id");
            place.description = object.getString("description");
            place.activeTo = object.getLong("activeTo");
            place.activeFrom = object.getLong("activeFrom");
            // Only the value 1 counts as active; 0, 2 or any other number gives false.
            place.active = object.getInt("active") == 1;

            place.image = object.getString("image");
            place.qr = object.getString("qr");
            place.riddle = object.getString("riddle");
            place.name = object.getString("name");

            JSONObject activityJSON = object.getJSONObject("activity");

            place.activity.description = activityJSON.getString("description");
            place.activity.id = activityJSON.getString("id");
            place.activity.level = activityJSON.getString("level");
            place.activity.title = activityJSON.getString("title");
            place.activity.type = activityJSON.getString("type");

        } catch (JSONException e) {
            Log.d(TAG, "Invalid JSON " + e.getMessage());
        }

        return place;
    }
}
