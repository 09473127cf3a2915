package io.pellatro.mapwizeformapbox.api;

import android.support.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.util.List;

import io.pellatro.mapwizeformapbox.AccountManager;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Client of the indoor-map API at the server that AccountManager was started with. Calls block, so they run off the
 * main thread.
 */
public class Api {

    private static final OkHttpClient client = new OkHttpClient();

    /**
     * The places of the venue, with their translations and geometry.
     */
    @NonNull
    public static List<Place> getPlaces() throws IOException, JSONException {
        AccountManager account = AccountManager.getInstance();
        HttpUrl url = HttpUrl.get(account.getServerScheme() + "://" + account.getServerHost() + "/" + account.getServerApiPath())
                .newBuilder()
                .addPathSegment("places")
                .addQueryParameter("api_key", account.getApiKey())
                .build();
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("GET " + url.encodedPath() + ": HTTP " + response.code());
            }
            return ApiParser.parsePlaces(new JSONArray(response.body().string()));
        }
    }
}
