/*
 * Serves as the app's Application object and a process-wide holder. A static instance set in
 * onCreate backs static helpers for the "REST" preferences, the device id and lazily loaded fonts,
 * while instance fields hold session state such as the logged-in user, the opponent, the questions
 * and the socket. The member id, the first-launch flag, the points and the used boxes persist in
 * those preferences; the other state lasts only as long as the process. The socket is created
 * lazily from serverUrl, so setServerUrl must come before the first getSocket. The box methods
 * change the markers in gamePlaces using the event id they are given or the main activity's.
 */
package com.briderex.android.bonnbaskets;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;

import com.briderex.android.Place;
import com.briderex.android.rest.RestHelper;
import com.briderex.android.socket.SocketHelper;
import com.briderex.android.util.User;
import com.facebook.FacebookSdk;
import com.squareup.picasso.Picasso;
import com.zentebex.evo.android.playersdk.demoapp.EVODemoApplication;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import io.pellatro.mapwizeformapbox.AccountManager;
import io.socket.client.IO;
import io.socket.client.Socket;

/**
 * The application and the app-wide state: member, user, opponent, questions, points, used boxes,
 * fonts, REST preferences, the RestHelper, Picasso, the socket and its SocketHelper. It extends the
 * player's application, so one application also initialises the player SDK.
 */
public class AppSettings extends EVODemoApplication {

    /**
     * Set in onCreate; the static getters below dereference it, so they work only after the
     * Application has been created.
     */
    private static AppSettings instance;
    private static boolean onDuty = false;
    /**
     * Loaded from assets on first request and then reused for the process's lifetime.
     */
    private static Typeface fontRegular, fontBold, fontMedium;

    public Handler appHandler;
    /**
     * Box places of the map by place id; their markers are blocked once used in an event.
     */
    public final Map<Integer, Place> gamePlaces = new HashMap<>();

    private MainActivity activity;
    private RestHelper restHelper;
    private Picasso picasso;
    /**
     * Comes from the login; getSocket reads it only on its first call.
     */
    private String serverUrl;
    private Socket socket;
    private SocketHelper socketHelper;
    /**
     * Starts as an empty User so setFacebookInfo has an object to fill before any setUser.
     */
    private User myUser = new User();
    private User opponent;
    private List<RestHelper.Question> questions;
    private RestHelper.Question singleQuestion;
    private boolean loggedin = false;
    private boolean mapLeaderboardRetrieved = false;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The SDK's own init provider starts it on a device; starting it here too costs nothing.
        FacebookSdk.sdkInitialize(this);
        appHandler = new Handler();
        restHelper = new RestHelper(this);
        AccountManager.start(this, getString(R.string.pellatro_api_key), getString(R.string.pellatro_server_scheme), getString(R.string.pellatro_server_host), getString(R.string.pellatro_server_path));
    }

    public static AppSettings getInstance() {
        return instance;
    }

    public static SharedPreferences getRESTPreferences() {
        // One private preferences file, "REST", holds the member id, the first-launch flag, the
        // points and the used boxes.
        return instance.getSharedPreferences("REST", Context.MODE_PRIVATE);
    }

    public static String getMemberID() {
        return getRESTPreferences().getString("member_id", null);
    }

    public static void setMemberID(String memberID) {
        // commit writes synchronously on the calling thread and returns only after the write.
        getRESTPreferences().edit().putString("member_id", memberID).commit();
    }

    public static String getDeviceSerial() {
        String serial = Settings.Secure.getString(instance.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Falls back to Build.SERIAL only when the secure setting returns null.
        return serial != null ? serial : Build.SERIAL;
    }

    public static void setOnDuty(boolean duty) {
        onDuty = duty;
    }

    public static boolean isArEnabledDevice() {
        return instance.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AR);
    }

    public static Typeface getBonnFontRegular() {
        if (fontRegular == null) fontRegular = Typeface.createFromAsset(instance.getAssets(), "fonts/Orbitron-Regular.ttf");
        return fontRegular;
    }

    public static Typeface getBonnFontBold() {
        if (fontBold == null) fontBold = Typeface.createFromAsset(instance.getAssets(), "fonts/Orbitron-Bold.ttf");
        return fontBold;
    }

    public static Typeface getBonnFontMedium() {
        if (fontMedium == null) fontMedium = Typeface.createFromAsset(instance.getAssets(), "fonts/Orbitron-Medium.ttf");
        return fontMedium;
    }

    public void setMainActivity(MainActivity activity) {
        this.activity = activity;
    }

    public MainActivity getActivity() {
        return activity;
    }

    public RestHelper getRestHelper() {
        return restHelper;
    }

    public Picasso getPicasso() {
        // Built on first use with default settings and reused afterwards.
        if (picasso == null) picasso = new Picasso.Builder(this).build();
        return picasso;
    }

    public Locale getLocale() {
        return getResources().getConfiguration().locale;
    }

    public String getCurrentVersion() {
        return BuildConfig.VERSION_NAME;
    }

    // -- login

    public boolean isFirstTimeLaunch() {
        // Reads true until setFirstTimeLaunch(false) has been stored.
        return getRESTPreferences().getBoolean("first_time_launch", true);
    }

    public void setFirstTimeLaunch(boolean firstTime) {
        getRESTPreferences().edit().putBoolean("first_time_launch", firstTime).commit();
    }

    /**
     * Starts the app's server clock at the server time the login gave.
     */
    public void onLogin(long serverTimestamp) {
        TimeManager.createInstance().start(serverTimestamp);
    }

    public boolean isLoggedin() {
        return loggedin;
    }

    public void setLoggedin(boolean loggedin) {
        this.loggedin = loggedin;
    }

    public boolean isMapLeaderboardRetrieved() {
        return mapLeaderboardRetrieved;
    }

    public void setMapLeaderboardRetrieved(boolean retrieved) {
        this.mapLeaderboardRetrieved = retrieved;
    }

    // -- socket

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    /**
     * The one socket of the app, built from the login's server_url on first use.
     */
    public Socket getSocket() {
        if (socket == null) {
            try {
                socket = IO.socket(serverUrl);
            } catch (URISyntaxException e) {
                // A malformed URL becomes an unchecked IllegalStateException wrapping the parse
                // error; socket stays null, so the next call parses again.
                throw new IllegalStateException(e);
            }
        }
        return socket;
    }

    public SocketHelper createSocketHelper(String memberID) {
        // Each call replaces the stored helper, and it takes the activity set by setMainActivity
        // at this moment.
        socketHelper = new SocketHelper(activity, memberID);
        return socketHelper;
    }

    public SocketHelper getSocketHelper() {
        return socketHelper;
    }

    // -- users

    public User getMyUser() {
        return myUser;
    }

    public void setUser(User user) {
        this.myUser = user;
    }

    public void setFacebookInfo(String firstName, String lastName, String fbId, String picUrl) {
        myUser.fName = firstName;
        myUser.lName = lastName;
        // fullName joins the two parts with one space, e.g. "Ann" and "Lee" give "Ann Lee".
        myUser.fullName = firstName + " " + lastName;
        // A null picture URL leaves the user's current image untouched.
        if (picUrl != null) myUser.setImage(picUrl);
    }

    public User getOpponent() {
        return opponent;
    }

    public void setOpponent(User opponent) {
        this.opponent = opponent;
    }

    // -- questions

    public List<RestHelper.Question> getLastQuestions() {
        return questions;
    }

    public void setQuestions(List<RestHelper.Question> questions) {
        this.questions = questions;
    }

    public boolean hasQuestions() {
        return questions != null && !questions.isEmpty();
    }

    public RestHelper.Question getSingleQuestion() {
        return singleQuestion;
    }

    public void setSingleQuestion(RestHelper.Question question) {
        this.singleQuestion = question;
    }

    // -- points: one balance, kept in the REST preferences

    public int getUserPoints() {
        return getRESTPreferences().getInt("points", 0);
    }

    public void addUserPoints(int points) {
        // Read-modify-write of the stored balance: with 500 stored, addUserPoints(300) stores 800,
        // and removeUserCoins(200) then stores 600.
        getRESTPreferences().edit().putInt("points", getUserPoints() + points).commit();
    }

    public void removeUserCoins(int coins) {
        addUserPoints(-coins);
    }

    // -- used boxes per event

    private Set<String> usedBoxes(int eventId) {
        // Copies the set because the instance getStringSet returns must not be modified; each
        // event has its own key, e.g. event 7 uses "used_boxes_7".
        return new HashSet<>(getRESTPreferences().getStringSet("used_boxes_" + eventId, new HashSet<String>()));
    }

    public void addUsedBox(int eventId, Place place) {
        Set<String> used = usedBoxes(eventId);
        // Ids are kept as strings; adding an id already present leaves the set unchanged.
        used.add(String.valueOf(place.id));
        getRESTPreferences().edit().putStringSet("used_boxes_" + eventId, used).commit();
        // Refreshes this place's marker at once, so it shows as blocked without waiting for
        // updateUsedBoxes.
        shouldBoxBlock(place, eventId);
    }

    /**
     * A box used in this event gets its blocked listener and is dimmed; any other gets its normal
     * listener.
     */
    public void shouldBoxBlock(Place place, int eventId) {
        // Places without a marker view are skipped.
        if (place.imageView == null) return;
        boolean used = usedBoxes(eventId).contains(String.valueOf(place.id));
        place.imageView.setOnClickListener(used ? place.blockedListener : place.normalListener);
        place.imageView.setAlpha(used ? 0.4f : 1f);
    }

    public void updateUsedBoxes(int eventId) {
        // Applies the per-event check to every place in gamePlaces, so a box used only in another
        // event comes back unblocked.
        for (Place place : gamePlaces.values()) shouldBoxBlock(place, eventId);
    }

    public void enableBoxesNoTournament() {
        // Ignores the stored used boxes entirely and restores each marker's normal listener and
        // full opacity.
        for (Place place : gamePlaces.values()) {
            if (place.imageView == null) continue;
            place.imageView.setOnClickListener(place.normalListener);
            place.imageView.setAlpha(1f);
        }
    }

    public void enableBoxesNewTournament() {
        // Needs setMainActivity to have been called, since the event id comes from the registered
        // main activity.
        updateUsedBoxes(activity.getEvent_id());
    }
}
