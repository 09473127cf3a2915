/*
 * Sends every backend call through request, which queues it on one daemon thread named "rest".
 * Requests therefore run one at a time in the order they were submitted. Each public method builds
 * a relative path and an optional JSON body, then passes a handler lambda. The handler parses the
 * reply into User, UserScore, Question, Event or Place objects and calls the listener. Result
 * posts and scans pass no handler and simply fire and forget. Parsing happens inside the posted
 * handler, so it runs on the UI thread rather than the network thread.
 */
package com.briderex.android.rest;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.briderex.android.Event;
import com.briderex.android.Place;
import com.briderex.android.bonnbaskets.AppSettings;
import com.briderex.android.bonnbaskets.R;
import com.briderex.android.util.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * HTTP/JSON client of the game backend, whose address is the string resource rest_base_url. Requests
 * run on a background thread; every listener is called on the UI thread. A failed request calls no
 * listener.
 */
public class RestHelper {
    private static final String TAG = RestHelper.class.getSimpleName();

    public static class Answer {
        public String text, text_de, image;
    }

    public static class Question {
        public String question, question_de;
        public List<Answer> answers = new ArrayList<>();
        /**
         * Zero-based index into answers.
         */
        public int correctAnswer;
        /**
         * parseQuestionObj sets this to answers.size(), but createQuestionOBJ writes whatever
         * value it holds, so keep it in step with answers when building a Question by hand.
         */
        public int numAnswers;
    }

    /**
     * A user with a score; -1 means no score.
     */
    public static class UserScore extends User {
        /**
         * parseScores overwrites this default with the reply's required "score" value.
         */
        public int score = -1;
    }

    public interface OnRegisterListener {
        void onRegister(String memberID);
    }

    /**
     * A login calls the decoded form first (all top-level values as text), then the full form.
     */
    public interface OnLoginListener {
        default void onLogin(Map<String, String> decodedResult) {
        }

        /**
         * @param serverTimestamp    server time in seconds, the app clock's start
         * @param currentVersion     the app version the backend expects
         * @param tournamentDuration minutes a tournament lasts
         * @param pullMessage        the message board's message, or null
         */
        default void onLogin(User user, long serverTimestamp, String currentVersion, long tournamentDuration, String pullMessage) {
        }
    }

    public interface OnEventReceivedListener {
        void onEventReceived(Event event);
    }

    public interface OnPlacesReceivedListener {
        void onPlacesReceived(List<Place> places);
    }

    public interface OnMapLeaderboardReceivedListener {
        /**
         * getMapLeaderboard calls the three-argument form and passes the reply's timestamp.
         */
        void onMapLeaderboardReceived(List<UserScore> experience, int myPosition, long timestamp);

        void onMapLeaderboardReceived(List<UserScore> experience, int myPosition);
    }

    public interface OnQuestionsResultListener {
        void onQuestionsResult(List<Question> questions);
    }

    public interface OnResultsListener {
        void onResults(List<UserScore> results);
    }

    public interface OnHtmlResponseListener {
        void onContentReceived(String html);
    }

    public interface OnPlayerReadyListener {
        /**
         * otherMemberID is null when the reply has no other_member_id.
         */
        void onPlayerReadyReceived(boolean isPlayerOne, String otherMemberID);
    }

    /**
     * Gets the raw response body on the UI thread; request catches and logs any JSONException it
     * throws, so a malformed reply never reaches the listener.
     */
    private interface ResponseHandler {
        void onResponse(String body) throws JSONException;
    }

    private final String baseUrl;
    /**
     * request posts every handler call through this main-looper Handler, which is why listeners
     * run on the UI thread while the network I/O does not.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * With a single worker, a slow call (up to 10 s to connect plus 10 s to read) delays every
     * request queued behind it; as a daemon thread it does not hold up JVM shutdown.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "rest");
        t.setDaemon(true);
        return t;
    });

    public RestHelper(Context context) {
        // Paths are appended to this value by plain concatenation and have no leading slash, so
        // the separator must come from the resource value.
        baseUrl = context.getString(R.string.rest_base_url);
    }

    // -- register and login

    public void registerUser(String serial, final OnRegisterListener listener) {
        JSONObject body = new JSONObject();
        try {
            // put with a literal key and a String value cannot throw, so this catch never runs.
            body.put("serial", serial);
        } catch (JSONException ignored) {
        }
        // If member_id is missing, getString throws, request logs the exception, and onRegister is
        // not called.
        request("POST", "register", body, response -> listener.onRegister(new JSONObject(response).getString("member_id")));
    }

    public Map<String, String> getLoginParams() {
        Map<String, String> params = new HashMap<>();
        // Both values are read when this method is called, and callers may add more entries before
        // passing the map to loginUser.
        params.put("member_id", AppSettings.getMemberID());
        params.put("version", AppSettings.getInstance().getCurrentVersion());
        return params;
    }

    public void loginUser(Map<String, String> params, final OnLoginListener listener) {
        request("POST", "login", new JSONObject(params), response -> {
            JSONObject obj = new JSONObject(response);
            Map<String, String> decoded = new HashMap<>();
            // Android's getString coerces every value to text, so the nested user object shows up
            // in the map as its JSON text.
            for (Iterator<String> keys = obj.keys(); keys.hasNext(); ) {
                String key = keys.next();
                decoded.put(key, obj.getString(key));
            }
            User user = new User();
            // readUser throws if "user", fName or lName is missing, and that aborts the handler
            // before either onLogin call.
            readUser(user, obj.getJSONObject("user"));
            // The map form is called first, then the typed form; server_time, version and
            // tournament_duration are read afterwards, so if one is missing the first callback has
            // already run when the second is skipped.
            listener.onLogin(decoded);
            listener.onLogin(user, obj.getLong("server_time"), obj.getString("version"),
                    obj.getLong("tournament_duration"), obj.has("pull_message") ? obj.getString("pull_message") : null);
        });
    }

    // -- event, places, leaderboard

    public void getEvent(final OnEventReceivedListener listener) {
        request("GET", "event", null, response -> listener.onEventReceived(Event.createFromJSON(new JSONObject(response))));
    }

    public void getBonnPlaces(final OnPlacesReceivedListener listener) {
        request("GET", "places", null, response -> {
            JSONArray array = new JSONArray(response);
            List<Place> places = new ArrayList<>();
            // If any element fails to parse, the whole list is dropped, because the listener is
            // called only after every element has been parsed.
            for (int i = 0; i < array.length(); i++) places.add(Place.createFromJSON(array.getJSONObject(i)));
            listener.onPlacesReceived(places);
        });
    }

    /**
     * myPosition is the member's 1-based rank, -1 for none.
     */
    public void getMapLeaderboard(String memberID, final OnMapLeaderboardReceivedListener listener) {
        // Through encode, a null memberID is sent as the text "null"; scores, my_position and
        // timestamp are all required in the reply.
        request("GET", "leaderboard?member_id=" + encode(memberID), null, response -> {
            JSONObject obj = new JSONObject(response);
            listener.onMapLeaderboardReceived(parseScores(obj.getJSONArray("scores")), obj.getInt("my_position"), obj.getLong("timestamp"));
        });
    }

    // -- questions

    public void getQuestions(OnQuestionsResultListener listener) {
        // count is only a query parameter; the listener gets whatever array the server returns.
        requestQuestions("questions?count=3", listener);
    }

    public void getSingleQuestion(OnQuestionsResultListener listener, boolean random) {
        // random is appended as the text "true" or "false".
        requestQuestions("questions?count=1&random=" + random, listener);
    }

    private void requestQuestions(String path, final OnQuestionsResultListener listener) {
        request("GET", path, null, response -> {
            JSONArray array = new JSONArray(response);
            List<Question> questions = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) questions.add(parseQuestionObj(array.getJSONObject(i)));
            listener.onQuestionsResult(questions);
        });
    }

    /**
     * Writes the keys that parseQuestionObj reads; a null text field is left out, because put with
     * a null value removes the key, and parseQuestionObj would then throw on that key, except for
     * image.
     */
    public JSONObject createQuestionOBJ(Question question) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("question", question.question);
        obj.put("question_de", question.question_de);
        obj.put("correctAnswer", question.correctAnswer);
        obj.put("numAnswers", question.numAnswers);
        JSONArray answers = new JSONArray();
        for (Answer answer : question.answers) {
            answers.put(new JSONObject().put("text", answer.text).put("text_de", answer.text_de).put("image", answer.image));
        }
        obj.put("answers", answers);
        return obj;
    }

    public Question parseQuestionObj(JSONObject obj) throws JSONException {
        Question question = new Question();
        question.question = obj.getString("question");
        question.question_de = obj.getString("question_de");
        // correctAnswer is taken as sent and indexes answers only if the server keeps it below the
        // number of answers.
        question.correctAnswer = obj.getInt("correctAnswer");
        JSONArray answers = obj.getJSONArray("answers");
        for (int i = 0; i < answers.length(); i++) {
            JSONObject a = answers.getJSONObject(i);
            Answer answer = new Answer();
            answer.text = a.getString("text");
            answer.text_de = a.getString("text_de");
            // image is optional and defaults to the empty string; text and text_de are required.
            answer.image = a.optString("image", "");
            question.answers.add(answer);
        }
        // Any numAnswers in the JSON is ignored; for example, four answer objects give 4.
        question.numAnswers = question.answers.size();
        return question;
    }

    // -- game results and scans

    public void getConesResults(OnResultsListener listener) {
        requestResults("results/cones", listener);
    }

    public void getGoalieResults(OnResultsListener listener) {
        requestResults("results/goalie", listener);
    }

    private void requestResults(String path, final OnResultsListener listener) {
        // The reply is a bare JSON array of users, each with a score.
        request("GET", path, null, response -> listener.onResults(parseScores(new JSONArray(response))));
    }

    public void addConesGameResult(int touchedCones) {
        postResult("results/cones", touchedCones);
    }

    public void addGoalieGameResult(int score) {
        postResult("results/goalie", score);
    }

    private void postResult(String path, int score) {
        JSONObject body = new JSONObject();
        try {
            // Neither put can throw, because the keys are literals and the values are a string and
            // an int; the member id is read when the call is made.
            body.put("member_id", AppSettings.getMemberID()).put("score", score);
        } catch (JSONException ignored) {
        }
        // With no handler, the reply body is still read in full and then dropped, and failures are
        // only logged.
        request("POST", path, body, null);
    }

    public void addScan(String memberID) {
        JSONObject body = new JSONObject();
        try {
            body.put("member_id", memberID);
        } catch (JSONException ignored) {
        }
        request("POST", "scan", body, null);
    }

    /**
     * The first member ready at the shootout is player one and waits; the second gets player one's
     * member id.
     */
    public void playerReady(String memberID, final OnPlayerReadyListener listener) {
        JSONObject body = new JSONObject();
        try {
            body.put("member_id", memberID);
        } catch (JSONException ignored) {
        }
        request("POST", "player_ready", body, response -> {
            JSONObject obj = new JSONObject(response);
            // p1 is required; if it is missing, the listener is not called.
            listener.onPlayerReadyReceived(obj.getBoolean("p1"), obj.has("other_member_id") ? obj.getString("other_member_id") : null);
        });
    }

    /**
     * @param which "get_terms" or "get_privacy"
     */
    public void getHTML(final OnHtmlResponseListener listener, String which) {
        // The raw body is passed through without JSON parsing, so after a 200 reply this listener
        // is always called, for example for the path "html/get_terms".
        request("GET", "html/" + which, null, listener::onContentReceived);
    }

    // -- parsing and transport

    private static void readUser(User user, JSONObject obj) throws JSONException {
        // member_id is optional and keeps the object's current value when absent; fullName joins
        // the names with one space, so "first" and "last" give "first last"; level and xp default
        // to 0.
        user.memberID = obj.optString("member_id", user.memberID);
        user.fName = obj.getString("fName");
        user.lName = obj.getString("lName");
        user.fullName = user.fName + " " + user.lName;
        user.level = obj.optInt("level");
        user.xp = obj.optInt("xp");
        user.setImage(obj.optString("image", ""));
    }

    private static List<UserScore> parseScores(JSONArray array) throws JSONException {
        List<UserScore> scores = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.getJSONObject(i);
            UserScore score = new UserScore();
            readUser(score, obj);
            // score is required; a missing score aborts the whole list, as does any required user
            // field.
            score.score = obj.getInt("score");
            scores.add(score);
        }
        return scores;
    }

    private static String encode(String value) {
        try {
            // String.valueOf turns null into "null" before encoding, and spaces become "+"; UTF-8
            // is always supported, so the catch is not expected to run.
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sends the request on the background thread and hands the response body to the handler on the
     * UI thread. A status other than 200, an I/O error or a malformed answer is logged.
     */
    private void request(final String method, final String path, final JSONObject body, final ResponseHandler handler) {
        executor.execute(() -> {
            try {
                HttpURLConnection con = (HttpURLConnection) new URL(baseUrl + path).openConnection();
                // Each phase times out after 10,000 ms; a timeout is an IOException and is logged
                // by the outer catch.
                con.setConnectTimeout(10000);
                con.setReadTimeout(10000);
                con.setRequestMethod(method);
                // Every GET in this class passes a null body, so only the POST calls write output.
                if (body != null) {
                    con.setDoOutput(true);
                    con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream out = con.getOutputStream()) {
                        out.write(body.toString().getBytes("UTF-8"));
                    }
                }
                // getResponseCode sends the request if it has not gone out yet; any status other
                // than 200, including other 2xx codes such as 204, counts as a failure and no
                // listener runs.
                int code = con.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    Log.e(TAG, method + " " + path + " answered " + code);
                    return;
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream in = con.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    // Copies the body in 4 KB chunks until read returns -1 at end of stream.
                    for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
                }
                final String response = bytes.toString("UTF-8");
                // Returns only after the body has been read, so even fire-and-forget calls wait
                // for the full reply before the next queued request starts.
                if (handler == null) return;
                uiHandler.post(() -> {
                    try {
                        handler.onResponse(response);
                    } catch (JSONException e) {
                        Log.e(TAG, method + " " + path + ": " + e.getMessage());
                    }
                });
            } catch (IOException e) {
                // This covers connection failures, timeouts and a malformed URL built from baseUrl
                // plus path.
                Log.e(TAG, method + " " + path + ": " + e.getMessage());
            }
        });
    }
}
