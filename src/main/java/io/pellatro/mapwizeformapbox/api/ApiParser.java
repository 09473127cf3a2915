/*
 * Turns the API's JSON array of places into Place objects, each with its translations in array
 * order and its polygon. The geometry is checked for a type before its text goes to the Mapbox
 * GeoJSON reader.
 */
package io.pellatro.mapwizeformapbox.api;

import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.Polygon;
import com.mapbox.geojson.gson.GeometryGeoJson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the API models from the JSON the indoor-map API answers with.
 */
public class ApiParser {

    /**
     * A GeoJSON geometry. Text that is not a JSON object with a type throws JSONException.
     */
    static Geometry parseGeometry(String json) throws JSONException {
        // Parsing the text as a JSONObject first makes text that is not an object fail with
        // JSONException.
        if (!new JSONObject(json).has("type")) {
            throw new JSONException("Geometry without type: " + json);
        }
        return GeometryGeoJson.fromJson(json);
    }

    static List<Place> parsePlaces(JSONArray json) throws JSONException {
        List<Place> places = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            JSONObject place = json.getJSONObject(i);
            JSONArray translationsJson = place.getJSONArray("translations");
            List<Translation> translations = new ArrayList<>();
            for (int j = 0; j < translationsJson.length(); j++) {
                JSONObject translation = translationsJson.getJSONObject(j);
                // A missing subtitle becomes null, but a missing title throws JSONException and
                // fails the whole list.
                translations.add(new Translation(translation.getString("title"), translation.optString("subtitle", null)));
            }
            // A geometry that is not a polygon fails this cast with ClassCastException rather than
            // JSONException.
            places.add(new Place(place.getString("id"), translations,
                    (Polygon) parseGeometry(place.getJSONObject("geometry").toString())));
        }
        return places;
    }
}
