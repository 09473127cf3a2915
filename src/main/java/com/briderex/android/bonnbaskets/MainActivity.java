/*
 * Runs the app's main map screen. It registers or logs the device in through RestHelper, places
 * tappable game markers on a zoomable map, and from them launches box quizzes, duels, AR games and
 * the live stream. Network answers for login, event, leaderboard and socket member messages arrive
 * in listener fields. Those listeners update the header fragment, the TimestampCounter and
 * AppSettings, which is the shared singleton that also holds a reference to this activity. A
 * marker tap must pass a tap debounce and a tournament check. It then opens a place dialog, and a
 * QR scan must match the place's code before startGame picks the game. Duels go through BLE:
 * advertising makes this device findable, scanning finds nearby members, and results come back
 * through onActivityResult and the finished callbacks, which award points through addUserPoints.
 */
package com.briderex.android.bonnbaskets;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.method.ScrollingMovementMethod;
import android.transition.AutoTransition;
import android.transition.Explode;
import android.transition.Fade;
import android.transition.Slide;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareButton;
import com.facebook.share.widget.ShareDialog;
import com.briderex.android.AvatarAdapter;
import com.briderex.android.Event;
import com.briderex.android.Place;
import com.briderex.android.Stats;
import com.briderex.android.ble.BLEHelper;
import com.briderex.android.dialog.ConnectionLostDialog;
import com.briderex.android.fragments.BoxQuizFragment;
import com.briderex.android.fragments.ChallengeFragment;
import com.briderex.android.location.DomeLocationManager;
import com.briderex.android.location.GPSIndoorLocationProvider;
import com.briderex.android.location.GeofenceTransitionsIntentService;
import com.briderex.android.rest.RestHelper;
import com.briderex.android.socket.SocketHelper;
import com.briderex.android.transitions.SharedTransition;
import com.briderex.android.util.MessageBoardManager;
import com.briderex.android.util.Metrics;
import com.briderex.android.util.User;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.zxing.Result;
import com.onesignal.OneSignal;
import com.onesignal.shortcutbadger.ShortcutBadger;
import com.otaliastudios.zoom.ZoomLayout;

import eightbitlab.com.blurview.BlurView;
import eightbitlab.com.blurview.RenderScriptBlur;

import io.fabric.sdk.android.Fabric;
import io.indoorlocation.core.IndoorLocation;
import io.indoorlocation.core.IndoorLocationProviderListener;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;

import javax.vecmath.Point2d;

import me.dm7.barcodescanner.zxing.ZXingScannerView;
import me.grantland.widget.AutofitHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most of the state lives in package-visible fields that other classes reach through
 * AppSettings.getInstance().getActivity(). Each dialog is kept in a field so that its show method
 * can dismiss a previous instance before building a new one.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Length of one BLE advertising window in milliseconds, used by AdvertisingTimer. It must stay
     * equal to ADVERTISING_TIME_SEC times 1000 (30 s = 30000 ms), because that constant seeds
     * advertisingTimeLeft for the same window.
     */
    public static final int ADVERTISING_TIME_MILLIS = 30000;
    /**
     * Codes passed to showARGameDialog. They choose the leaderboard request, the title and icon,
     * the rules text, and which AR activity the start button opens.
     */
    public static final int GAME_AR_CONES = 0;
    public static final int GAME_AR_SHOOTOUT = 1;
    /**
     * Request code used by checkLocationPermission. The request-code switch in
     * onRequestPermissionsResult has no case for it, so only the shared fine-location check at the
     * top of that method acts on its answer.
     */
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;
    private static final boolean IS_EMULATING = BuildConfig.DEBUG && false;
    /**
     * Request code for the location-settings resolution started in askUserSwitchOnGPSifNeeded.
     * onActivityResult has no case for it, so its result reaches only the default branch.
     */
    private static final int REQUEST_CHECK_SETTINGS = 394;
    /**
     * Request codes for the AR activities. onActivityResult reads the shootout score under 66.
     * There is no case for 67, which goes to the default branch.
     */
    public static final int REQUEST_AR_SHOOTOUT = 66;
    public static final int REQUEST_AR_CONES = 67;
    /**
     * How long one BLE scan runs. revealAvatarListAndStartScanning posts hideListAndStopScanning
     * this many milliseconds after it opens the list.
     */
    private static final int SCAN_DURATION = 30000;
    static final int AR_BRONZE_PLUS_POINTS = 300;
    static final int AR_SILVER_PLUS_POINTS = 500;
    static final int AR_GOLD_PLUS_POINTS = 800;
    static final int AR_SHOOTOUT_WON_POINTS = 500;
    static final int AR_COMPLETED_POINTS = 300;
    /**
     * Added by onBoxQuizFinished when the quiz answer was correct.
     */
    static final int BOX_QUIZ_POINTS = 1000;
    static final int BOX_ALL_CORRECT_POINTS = 2000;
    /**
     * Added by finishChallenge when it is called with true.
     */
    static final int DUEL_WON_POINTS = 500;
    public static final int ADVERTISING_TIME_SEC = 30;
    /**
     * Request code for MapActivity. lockMap blocks a second launch until onActivityResult clears
     * the flag two seconds after any result.
     */
    public static final int NAVMAP_REQUEST_CODE = 238;
    /**
     * Request code for the camera permission asked by the place dialog's start button. When it is
     * granted, onRequestPermissionsResult starts the scanner view held in mARDialogScannerView.
     */
    public static final int ZXING_CAMERA_PERMISSION = 1111;
    /**
     * Request code for the location requests made by the event callback and the watch button. Its
     * answer goes to onRequestPermissionsResult_WATCH, which acts only on
     * MY_PERMISSION_ACCESS_FINE_LOCATION. For this code, only the shared location check in
     * onRequestPermissionsResult applies.
     */
    public static final int geofence_request = 125;
    static final int DUEL_STREAK_FOR_GOLD = 5;
    /**
     * Time an invited opponent has to accept. showAcceptChallengeDialog turns it into a seconds
     * countdown: 30000 / 1000 = 30.
     */
    static final int CHALLENGE_ACCEPT_TIMEOUT_MILLIS = 30000;
    /**
     * Request code handled by onRequestPermissionsResult_WATCH. A grant opens the watch, and a
     * denial shows the watch site with the location message.
     */
    private static final int MY_PERMISSION_ACCESS_FINE_LOCATION = 61;
    /**
     * Set from the shootout result in onActivityResult and read once by onResume, which shows the
     * share dialog and then resets the flag.
     */
    public static boolean show_share_dialog = false;
    /**
     * Static so that the static hideOnlyLiveInfoDialog can reach it. showOnlyLiveInfoDialog
     * dismisses a showing instance before replacing it.
     */
    public static Dialog onlyLiveDialog;
    static final int NUM_BOX_MARKERS = 16;
    public static long tournament_duration = 9 * 5;
    private static long app_timestamp = 1;
    public static final boolean DEBUG_TEST_ACCURACY = false;
    public static final boolean DEBUG_MODE_NO_SCAN_NO_EVENT = false && BuildConfig.DEBUG;
    public static final boolean DEBUG_FOREGROUND_ISSUE = BuildConfig.DEBUG && false;
    /**
     * Created on the first image tap in any place dialog and reused by every later tap. Each tap
     * sets its content view again before showing it.
     */
    private static Dialog photoViewDialog;
    AccessToken accessToken;
    private boolean isDown = false;
    public Handler handler = new Handler();
    /**
     * Of these, score holds the user's own leaderboard score. It is set in
     * onMapLeaderboardReceived and returned by getScore.
     */
    private float startY, startX, endY, endX, score;
    ChallengeFragment curChallengeFragment;
    private ConstraintLayout mapContentLayout;
    /**
     * Filled by setFacebookData from the cached Profile, then handed to
     * AppSettings.setFacebookInfo.
     */
    public String fbId, fbFirstName, fbLastName, fbPic;
    /**
     * Created lazily and started in onResume, stopped in onPause. The event callback and the watch
     * button use it for quick location checks, and openWatchCapacityOK reads its last location.
     */
    private DomeLocationManager domeLocationManager;
    /**
     * Scanner view of the most recent place dialog. The camera-permission result starts this
     * view's camera, so showPlaceDialog must set it before the permission is requested.
     */
    ZXingScannerView mARDialogScannerView;
    private GPSIndoorLocationProvider gpsIndoorLocationProvider;
    private CallbackManager callbackManager;
    /**
     * Its callback is registered on callbackManager. onActivityResult forwards results to
     * callbackManager, which is how onSuccess gets to record a completed share.
     */
    private ShareDialog fbShareDialog;
    private GeofencingClient mGeofencingClient;

    /**
     * Backing list of the leaderboard RecyclerView. Each leaderboard response clears and refills
     * it, then wraps it in a new adapter.
     */
    private List<LeaderboardItem> leaderboardList;
    private RecyclerView recyclerView;
    private ZoomLayout mapLayout;
    private ImageView leaderboard_open_btn;
    private ImageView reposition;
    private ImageView radar;
    private BlurView blurView;
    private ImageView exitLeaderboardButton;
    private TextView title;

    /**
     * Views of the advertising banner. onCreate hides them, startAdvertising slides them in, and
     * stopAdvertising slides them out before setting them GONE.
     */
    View[] advertiseViews;
    /**
     * Shown when the server version differs from the app's. Both dismissing and cancelling it kill
     * the process.
     */
    AlertDialog versionLock;
    AlertDialog advertiseDialog;
    AlertDialog challengeDialog;
    AlertDialog placeDialog;
    AlertDialog progressDialog;

    private Dialog shareDialog;
    private Dialog settingsDialog;

    /**
     * The AppSettings singleton, set in onCreate. It is also given this activity, which is how
     * other code reaches the activity's fields.
     */
    public AppSettings app;

    /**
     * Null until it is set after login. receivedAnything returns false while it is null, and the
     * watch button and marker listeners check it before reading a state.
     */
    TimestampCounter timestampCounter;
    LoadingScreen_Start mainLoading;
    MenuFragment mainMenu;
    Header headerFragment;
    private HTMLTextFragment htmlDialog;

    ChallengeFragment newChallengeFragment;

    /**
     * Null until it is set after login. Scanning, accepting a duel and the disconnect handler call
     * it directly, so they need a completed login.
     */
    public SocketHelper socketHelper = null;
    public RestHelper restHelper = null;
    /**
     * One-based rank of this user from the last leaderboard response, or -1 when the user has no
     * rank.
     */
    int myLeaderboardPosition = -1;
    /**
     * Shared by every marker listener. A tap less than CLICK_THRESHOLD ms after the last accepted
     * tap on any marker is ignored. For example, taps at 10000 and 11000 ms elapsed drop the
     * second one, since 1000 < 1500.
     */
    private long lastClickTime = 0;
    private long CLICK_THRESHOLD = 1500;
    /**
     * Null until Bluetooth is on and supports multiple advertisements. startAdvertising,
     * scanForAdvertisers and onPause check for null; finishChallenge expects it to be set.
     */
    BLEHelper bleHelper = null;
    BluetoothAdapter bluetoothAdapter;
    /**
     * Members found in the current scan, keyed by plain member id. scanForAdvertisers clears it,
     * and addAvatar fills it and turns it into the avatar list.
     */
    Map<String, User> membersFound = new HashMap<>();
    Random randomGen = new Random();
    /**
     * Set when MapActivity is launched so that repeated taps start only one map. onActivityResult
     * clears it two seconds after any result.
     */
    public boolean lockMap = false;

    /**
     * Handler on the background HandlerThread started in onCreate. stopAdvertising posts the BLE
     * stop to it so that the call runs off the UI thread.
     */
    private Handler scanHandler;
    private HandlerThread handlerThread;

    /**
     * Returns 0 until a leaderboard response with a rank for this user has arrived.
     */
    public float getScore() {
        return score;
    }

    public TimestampCounter getTimestampCounter() {
        return timestampCounter;
    }

    /**
     * Socket callbacks for the map screen, installed by showDisconnectedDialog and
     * finishChallenge. Member info adds an avatar to the scan list. A new question starts the duel
     * as the invited side. An accepted challenge stores the opponent and shows the challenge
     * prompt. The remaining callbacks do nothing here.
     */
    SocketHelper.OnMemberDiscussionListener memberInfoReceivedListener = new SocketHelper.OnMemberDiscussionListener() {
        @Override
        public void onMemberInfoReceived(final String memberID, final String fullName, final String imageUrl, int reason) {
            // Replies with the shootout reason add no avatar. Every other reason puts the member
            // into the scan list.
            if (reason == SocketHelper.REASON_SHOOTOUT_WHO_U_R) {
                return;
            }
            MainActivity.this.addAvatar(memberID, fullName, imageUrl);
        }

        @Override
        public void onNewQuestionReceived(final String memberID, final String fullName, final String imageUrl, final RestHelper.Question question) {
            // The waiting dialog opened by acceptChallenge is closed first, so the countdown no
            // longer covers the duel.
            if (challengeAcceptDialog != null &&
                    challengeAcceptDialog.isShowing()) challengeAcceptDialog.dismiss();

            // The single received question becomes the whole question list. false starts the duel
            // as the player who was not the challenger.
            final List<RestHelper.Question> questions = new ArrayList<>();
            questions.add(question);
            AppSettings.getInstance().setQuestions(questions);
            startChallenge(false);
        }

        @Override
        public void onPlayerScored(String memberID) {

        }

        @Override
        public void onShootoutStarted(String timerID) {

        }

        @Override
        public void onChallengeAcceptedReceived(final String memberID, String fullName, String imageUrl) {
            // Only the id and full name go into the constructor; the name parts and image are
            // filled in below. The same User object is given to AppSettings and to the challenge
            // prompt.
            myOpponent = new User(memberID, fullName);
            // The name is split at its first space; a name without one is all first name.
            int spaceIndex = myOpponent.fullName.indexOf(" ");
            String firstName = spaceIndex < 0 ? myOpponent.fullName : myOpponent.fullName.substring(0, spaceIndex);
            // The last name is everything after the first space. For example, "First Middle Last"
            // gives "First" and "Middle Last".
            String lastName = spaceIndex < 0 ? "" : myOpponent.fullName.substring(spaceIndex + 1);
            myOpponent.fName = firstName;
            myOpponent.lName = lastName;

            myOpponent.setImage(imageUrl);
            AppSettings.getInstance().setOpponent(myOpponent);

            showChallengeDialog(myOpponent);
        }

        @Override
        public void onNewAnswerReceived(String memberID, String id, int answerKey) {

        }

        @Override
        public void onSwapOfferReceived(String memberID, String fullName, String imageUrl, String duelId, List<String> swaps) {

        }

        @Override
        public void onAcceptSwap(String duelId, String swapId, String fullName, String imageUrl) {

        }

        @Override
        public void onGoSwap(String memberID) {

        }

        @Override
        public void onGoQuiz(String memberID) {

        }
    };
    User myOpponent;
    AlertDialog challengeAcceptDialog;
    AlertDialog arGameDialog;
    BoxQuizFragment boxQuizFragment;
    private Context context_ed;
    private Activity activity_ed;
    private boolean capacityReached;
    private String previousBTName;
    /**
     * showPlaceDialog replaces this with a handler that compares the scanned text with the tapped
     * place's code.
     */
    ZXingScannerView.ResultHandler qrScanResultHandler = new ZXingScannerView.ResultHandler() {
        @Override
        public void handleResult(Result result) {

        }
    };
    boolean isDisplayingInfo;
    private boolean isDisplayingDuelInfo;
    /**
     * Posted to scanHandler by stopAdvertising, so the BLE stop runs on the background looper.
     * bleHelper must be set when it runs.
     */
    Runnable cancelAdvertising = new Runnable() {
        @Override
        public void run() {
            bleHelper.stopAdvertising();
        }
    };
    /**
     * Seconds left in the advertising window, reset to ADVERTISING_TIME_SEC by startAdvertising.
     */
    int advertisingTimeLeft;
    Animation rotateRadar;
    /**
     * Value printed by the accept countdown. showAcceptChallengeDialog resets it to 30, and each
     * tick prints it before lowering it by one.
     */
    int challengeAcceptTimeLeft = 30;
    Timer timer;
    /**
     * Toggled by the rules button of the AR dialog to switch between leaders and rules.
     * showARGameDialog does not reset it when it builds a new dialog.
     */
    boolean isDisplayingARInfo;

    public DomeLocationManager getDomeLocationManager() {
        return domeLocationManager;
    }

    /**
     * Accept handler of the challenge prompt. The fetched questions are stored in AppSettings
     * before the duel starts, with this player as challenger.
     */
    View.OnClickListener onAcceptChallenge = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The button disables itself at once, so a second tap cannot fetch questions and start
            // a second duel.
            v.setClickable(false);
            challengeDialog.dismiss();
            restHelper.getQuestions(new RestHelper.OnQuestionsResultListener() {
                @Override
                public void onQuestionsResult(List<RestHelper.Question> questions) {
                    AppSettings.getInstance().setQuestions(questions);
                    startChallenge(true);
                }
            });
        }
    };

    /**
     * Declining only closes the prompt and shows a toast. Nothing is sent over the socket here.
     */
    View.OnClickListener onDeclineChallenge = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            challengeDialog.dismiss();
            Toast.makeText(MainActivity.this, R.string.challenge_declined, Toast.LENGTH_SHORT).show();
        }
    };
    /**
     * Makes the event callback ask for location at most once per activity instance, however many
     * events arrive.
     */
    private boolean requestedPermissionInEvent = false;
    /**
     * Runs for each event fetched three seconds after onResume. It clears the manager's last
     * location, asks for location once, starts a quick location check, stores the event id, and
     * hands the counter the last tournament with the match start and end times.
     */
    RestHelper.OnEventReceivedListener onEventReceivedListener = new RestHelper.OnEventReceivedListener() {
        @Override
        public void onEventReceived(Event event) {

            MainActivity.this.domeLocationManager.abNULLLastLocatition();

            if (!requestedPermissionInEvent) {
                int permissionCheck = ContextCompat.checkSelfPermission(MainActivity.this,
                        Manifest.permission.ACCESS_FINE_LOCATION);

                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(MainActivity.this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            geofence_request);
                    requestedPermissionInEvent = true;
                }
            }

            domeLocationManager.prepareQuickCheck(new IndoorLocationProviderListener() {
                @Override
                public void onProviderStarted() {

                }

                @Override
                public void onProviderStopped() {

                }

                @Override
                public void onProviderError(Error error) {

                }

                @Override
                public void onIndoorLocationChange(IndoorLocation location) {

                }
            });

            MainActivity.this.event_id = event.id;
            if (timestampCounter != null) {
                // Reads the last element of event.tournaments, so the array must not be empty; an
                // empty array throws ArrayIndexOutOfBoundsException here.
                timestampCounter.setAll((event.tournaments[event.tournaments.length - 1]), event.matchStart, event.endTimestamp);
            }

            // globalMessage comes from the login callback, so the message icon appears only when
            // both login and an event have arrived. This branch reads timestampCounter without a
            // null check, so the counter must already exist.
            if (globalMessage != null) {
                headerFragment.getActivity().findViewById(R.id.img_head_msg).setVisibility(View.VISIBLE);
                MessageBoardManager.getInstance().setOnMessageReceivedListener(onMessageReceivedListener);
                // While the tournament is ABOUT_TO_START the message is looked up under the
                // previous event id, otherwise under the current one. For example, event 12 that
                // has not yet started uses 11.
                MessageBoardManager.getInstance().messageReceived(globalMessage, (timestampCounter.getTournamentState() == TimestampCounter.TOURNAMENT.ABOUT_TO_START ?
                        event_id - 1 : event_id), timestampCounter);
            }

        }
    };
    // The login first hands its decoded values here, then the user, clock and version to
    // LoginListener, which creates the socket helper, the counter and its timer.
    RestHelper.OnLoginListener onLoginListener = new LoginListener(this) {
        // Reads the decoded login fields. is_duel_manager sets the on-duty flag only when the key
        // is present, and only the exact text "true" turns it on; a missing key leaves the flag
        // unchanged.
        @Override
        public void onLogin(final Map<String, String> decodedResult) {
            if (decodedResult.containsKey("is_duel_manager")) {
                AppSettings.setOnDuty(decodedResult.get("is_duel_manager").equals("true"));
            }
            // The server URL is set before LoginListener builds the socket from it.
            AppSettings.getInstance().setServerUrl(decodedResult.get("server_url"));
            // Kept for the event callback, which shows the message icon only when this is
            // non-null.
            globalMessage = decodedResult.get("global_message");
            // The header's loading spinner is hidden once login data is in, so the header view
            // must already exist when this runs.
            headerFragment.getView().findViewById(R.id.pb_load).setVisibility(View.GONE);
        }
    };

    /**
     * Installed on MessageBoardManager by the event callback. The seen flag picks the icon. A tap
     * shows the message in the header, saves it as read, and switches to the seen icon.
     */
    public final MessageBoardManager.OnMessageReceivedListener onMessageReceivedListener = (seen, mExplained) -> {


        final ImageView messageView = headerFragment.getActivity().findViewById(R.id.img_head_msg);
        // An unseen message shows the new-message icon; a seen one shows the plain icon.
        if (!seen) messageView.setImageDrawable(getDrawable(R.drawable.bonn_message_new));
        else {
            messageView.setImageDrawable(getDrawable(R.drawable.bonn_message));
        }
        messageView.setOnClickListener(v -> {
            headerFragment.showMessage(mExplained);
            // Saved under the same round id that messageReceived looks it up by.
            MessageBoardManager.getInstance().saveRed(mExplained, timestampCounter.getTournamentState() == TimestampCounter.TOURNAMENT.ABOUT_TO_START ?
                    getEvent_id() - 1 : getEvent_id(), timestampCounter);
            messageView.setImageDrawable(getDrawable(R.drawable.bonn_message));

        });

    };
    /**
     * Fills the header rank and score and rebuilds the leaderboard list from a server response.
     */
    RestHelper.OnMapLeaderboardReceivedListener onMapLeaderboardReceivedListener = new RestHelper.OnMapLeaderboardReceivedListener() {
        @Override
        public void onMapLeaderboardReceived(final List<RestHelper.UserScore> experience, final int myPosition, final long timestamp) {
            // The timestamped form ignores the timestamp and uses the same update.
            onMapLeaderboardReceived(experience, myPosition);
        }

        @Override
        public void onMapLeaderboardReceived(final List<RestHelper.UserScore> experience, final int myPosition) {
            // The rank is stored before the header check, so it is current even while the UI
            // update waits.
            MainActivity.this.myLeaderboardPosition = myPosition;
            // Until the header has its view, the update retries every second with the same data
            // instead of dropping it.
            if (headerFragment.getView() == null) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onMapLeaderboardReceived(experience, myPosition);
                    }
                }, 1000);
                return;
            }
            TextView levelText = headerFragment.getView().findViewById(R.id.text_level);
            TextView scoreText = headerFragment.getView().findViewById(R.id.text_score);
            // A user without a rank shows "-" and keeps the previous score.
            if (myPosition == -1) levelText.setText("-");
            else levelText.setText("" + myPosition);
            if (myPosition != -1) {
                // The rank is one-based, so rank 3 reads index 2. This is read before the sort
                // below, so it depends on the server sending the list in rank order.
                score = experience.get(myPosition - 1).score;
                scoreText.setText(String.valueOf((int) (score)));
            }
            // Sorted by descending score, because comparing o2 with o1 reverses the natural order;
            // scores 700 and 900 end up as 900, 700.
            Collections.sort(experience, new Comparator<RestHelper.UserScore>() {
                @Override
                public int compare(RestHelper.UserScore o1, RestHelper.UserScore o2) {
                    return Integer.compare(o2.score, o1.score);
                }
            });

            leaderboardList.clear();
            for (int i = 0; i < experience.size(); i++) {
                // leader_medal3 is the default, so row 2, whose case sets only the position, shows
                // the third medal.
                int metal = R.drawable.leader_medal3;
                // the first three rows show a medal instead of a position
                int position;

                switch (i) {
                    case 0:
                        metal = R.drawable.leader_medal1;
                        position = -1;
                        break;
                    case 1:
                        metal = R.drawable.leader_medal2;
                        position = -1;
                        break;
                    case 2:
                        position = -1;
                        break;
                    default:
                        // Row index i shows rank i + 1, so the fourth row, index 3, shows 4.
                        position = i + 1;
                        break;
                }
                leaderboardList.add(new LeaderboardItem(metal, experience.get(i), position));
            }
            // Marks in AppSettings that a map leaderboard has been received.
            AppSettings.getInstance().setMapLeaderboardRetrieved(true);

            // A new adapter is set on every response. It wraps the same leaderboardList that was
            // just refilled.
            LeaderboardAdapter leaderboardAdapter = new LeaderboardAdapter(MainActivity.this, leaderboardList);
            recyclerView.setAdapter(leaderboardAdapter);

        }
    };
    /**
     * Id of the last received event, 0 before any has arrived. It is used for box-use records and
     * for the message lookup.
     */
    private int event_id = 0;
    private boolean updateTimestampRunning;

    // TOURNAMENT STATE
    public enum TOURNAMENT { ABOUT_TO_START, STARTED, NO_TOURNAMENT};
    private TOURNAMENT tournament_state = null;

    /**
     * Reacts only when STARTED is entered or left. Leaving it enables boxes for the no-tournament
     * case, and entering it enables them for the new tournament. STARTED to STARTED, or any change
     * between two other states, does nothing.
     */
    TournamentStateChangedListener tournamentStateChangedListener = new TournamentStateChangedListener() {

        @Override
        public void onTournamentStateChanged(TOURNAMENT old_tournament_state, TOURNAMENT new_tournament_state) {
            if (old_tournament_state == TOURNAMENT.STARTED &&
                    new_tournament_state != TOURNAMENT.STARTED) {
                AppSettings.getInstance().enableBoxesNoTournament();
            }
            if (old_tournament_state != TOURNAMENT.STARTED &&
                    new_tournament_state == TOURNAMENT.STARTED) {
                AppSettings.getInstance().enableBoxesNewTournament();
            }
        }
    };
    private final int maxAccuracy = 100;
    private int attemptsLeft = 1;
    /**
     * Cached by getGeofencePendingIntent so that every call returns the same PendingIntent.
     */
    PendingIntent mGeofencePendingIntent = null;
    /**
     * Receives the capacity answer. openWatch sets it, and the two-second timeout in openWatch
     * clears it, so an answer arriving later reaches no one.
     */
    private CapacityInformationListener capacityListener;
    /**
     * True while a capacity check is pending, which makes the watch button ignore taps.
     */
    private boolean blockWatchButton = false;
    private boolean cooldownWatchButton = false;

    public int getEvent_id() {
        return event_id;
    }

    // returns the state of the current tournament
    public TimestampCounter.TOURNAMENT getTournamentState() { return timestampCounter.getTournament_state(); }

    /**
     * Dismisses a showing instance, inflates the not-started layout on a translucent dialog,
     * styles its texts, and closes it when the dismiss area is tapped.
     */
    public void showOnlyLiveInfoDialog(){
        if (onlyLiveDialog != null && onlyLiveDialog.isShowing())
            onlyLiveDialog.dismiss();

        onlyLiveDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        View promptView = getLayoutInflater().inflate(R.layout.dialog_event_not_started, null);
        onlyLiveDialog.setContentView(promptView);

        TextView[] titles = {promptView.findViewById(R.id.txt_positioninfo_title)};
        TextView[] contents = {promptView.findViewById(R.id.txt_positioninfo_content)};

        for (TextView text : titles)
            text.setTypeface(AppSettings.getBonnFontRegular());
        for (TextView text : contents)
            text.setTypeface(AppSettings.getBonnFontBold());

        onlyLiveDialog.show();
        promptView.findViewById(R.id.btn_positioninfo_dismissarea).setOnClickListener(v -> hideOnlyLiveInfoDialog());
    }

    /**
     * Static so that it can be called without an activity reference. It does nothing when no
     * dialog is showing.
     */
    public static void hideOnlyLiveInfoDialog(){
        if (onlyLiveDialog != null && onlyLiveDialog.isShowing())
            onlyLiveDialog.dismiss();
    }

    private void updateHeaderUI(String logoUrlMain, String logoUrlSub, String presenterLogoUrl) {
    }

    /**
     * Callback for EvoServiceAvailabilityChecker. true means the capacity endpoint answered HTTP
     * 200.
     */
    public interface CapacityInformationListener {
        void OnCapacityInformation (boolean isCapacityLeft);
    }

    /**
     * An inner class, not a static one, so that its thread can reach getString, runOnUiThread and
     * capacityListener of the activity.
     */
    public class EvoServiceAvailabilityChecker {

        private final String USER_AGENT = "Mozilla/5.0";

        // HTTP GET request
        public void sendGet () {
            // The request runs on its own new thread, because the platform throws
            // NetworkOnMainThreadException for network calls on the UI thread. Each check starts
            // one thread.
            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {
                    boolean isCapacityLeft = false;
                    try {
                        String userCredentials = "USERNAME:PASSWORD";
                        String basicAuth = "";
                        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                            // NO_WRAP: a trailing line break is not allowed in a header value
                            basicAuth = Base64.encodeToString(userCredentials.getBytes(), Base64.NO_WRAP);
                        }
                        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                            basicAuth = java.util.Base64.getEncoder().encodeToString(userCredentials.getBytes());
                        }
                        URL obj = new URL(getString(R.string.evo_capacity_url));
                        HttpURLConnection con = (HttpURLConnection) obj.openConnection();
                        con.setRequestProperty("Authorization", "Basic " + basicAuth);
                        con.setRequestMethod("GET");
                        con.setRequestProperty("User-Agent", USER_AGENT);
                        // getResponseCode sends the request and blocks until the status arrives.
                        // Only 200 counts as capacity left, so statuses such as 204 or a redirect
                        // are treated as full.
                        int responseCode = con.getResponseCode();
                        isCapacityLeft = responseCode == 200; // Check what we received
                    } catch (Exception e) {
                        // any failure counts as no capacity left
                    }
                    // The field is read on the UI thread once the request completes, not when it
                    // started. A listener replaced or cleared in the meantime decides who hears
                    // the result.
                    final boolean capacityLeft = isCapacityLeft;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (capacityListener != null) {
                                capacityListener.OnCapacityInformation(capacityLeft);
                            }
                        }
                    });
                }
            });
            t.start();
        }
    }

    /**
     * Receives the previous and the new state on each change. tournamentStateChangedListener is
     * the implementation in this class.
     */
    interface TournamentStateChangedListener {
        void onTournamentStateChanged(TOURNAMENT old_tournament_state, TOURNAMENT new_tournament_state);
    }

    /**
     * Sets up in a fixed order: crash reporting, notification cleanup and push. Then the layout,
     * then AppSettings, so restHelper exists before any listener uses it. Then the background scan
     * thread, the layout fragments and Facebook login. Then the blurred leaderboard, the advertise
     * views and the button handlers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());

        // Every notification of the app and the launcher badge count are cleared each time the
        // activity is created.
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        ShortcutBadger.removeCount(this);

        // Push notifications that arrive while the app is in front are shown as notifications, and
        // the push subscription is dropped when the user disables notifications.
        OneSignal.startInit(this).inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification).unsubscribeWhenNotificationsAreDisabled(true).init();

        setContentView(R.layout.activity_main_bon);

        // AppSettings is given this activity before anything can call getActivity() on it.
        // restHelper comes from AppSettings rather than being built here.
        app = AppSettings.getInstance();
        app.setMainActivity(this);
        restHelper = app.getRestHelper();

        // A HandlerThread has no looper until it is started, so start must come before getLooper.
        handlerThread = new HandlerThread("scan_handler");
        handlerThread.start();
        scanHandler = new Handler(handlerThread.getLooper());

        // These fragments are declared in the layout, so findFragmentById finds them only after
        // setContentView.
        mainLoading = (LoadingScreen_Start) getSupportFragmentManager().findFragmentById(R.id.frag_mainloading);
        mainLoading.setExitTransition(new Fade());
        mainLoading.setEnterTransition(new Fade());

        mainMenu = (MenuFragment) getSupportFragmentManager().findFragmentById(R.id.frament_menu);
        mainMenu.setExitTransition(new Fade());
        mainMenu.setEnterTransition(new Fade());

        htmlDialog = (HTMLTextFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_html);
        // The HTML fragment starts hidden. Later show and hide transactions toggle it, and its
        // Fade transitions play on each toggle.
        getSupportFragmentManager().beginTransaction().hide(htmlDialog).commit();
        htmlDialog.setExitTransition(new Fade());
        htmlDialog.setEnterTransition(new Fade());

        headerFragment = (Header) getSupportFragmentManager().findFragmentById(R.id.header);
        headerFragment.setEnterTransition(new Fade());
        getSupportFragmentManager().beginTransaction().show(headerFragment).commit();

        getSupportFragmentManager().beginTransaction().show(mainMenu).commit();

        // The token is read once here. The delayed check below tests the same field, not a fresh
        // token.
        accessToken = AccessToken.getCurrentAccessToken();
        boolean areWeLoggedIn = accessToken != null && !accessToken.isExpired();

        // The login button is hidden first and shown again only when there is no valid token, so a
        // logged-in user never sees it.
        headerFragment.getView().findViewById(R.id.btn_fblogin).setVisibility(View.GONE);

        callbackManager = CallbackManager.Factory.create();
        fbShareDialog = new ShareDialog(this);
        fbShareDialog.registerCallback(
                callbackManager,
                new FacebookCallback<Sharer.Result>() {
                    @Override
                    public void onSuccess(Sharer.Result result) {
                        Stats.FacebookShare();
                    }

                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onError(FacebookException error) {

                    }
                });


        if (!areWeLoggedIn) {
            headerFragment.getView().findViewById(R.id.btn_fblogin).setVisibility(View.VISIBLE);
            headerFragment.getView().findViewById(R.id.btn_fblogin).setOnClickListener(v -> {

                // Each tap starts a read-permission login and registers FacebookLoginCallback on
                // callbackManager. The answer comes back through onActivityResult, which forwards
                // it there.
                LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile"));
                LoginManager.getInstance().registerCallback(callbackManager, new FacebookLoginCallback(this));
            });
        }

        // Three seconds after creation, a valid token loads the user's name and profile picture
        // into the header and hides the login button.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean areWeLoggedIn = accessToken != null && !accessToken.isExpired();
                if (areWeLoggedIn) {
                    MainActivity.this.setFacebookData();
                    headerFragment.getView().findViewById(R.id.btn_fblogin).setVisibility(View.GONE);
                    CreateRequest().executeAsync();
                }
            }
        }, 3000);

        blurView = findViewById(R.id.blurView);
        title = findViewById(R.id.text_leaderboard_title);
        exitLeaderboardButton = findViewById(R.id.img_exit_leaderboard);
        recyclerView = findViewById(R.id.recycler_leaderboard);
        leaderboard_open_btn = findViewById(R.id.img_lb_btn);
        reposition = findViewById(R.id.img_reposition2);
        radar = findViewById(R.id.btn_scan_ble);

        View.OnClickListener buttonListener = view -> {
            Toast.makeText(view.getContext(), "" + ((Button) view).getId(),
                    Toast.LENGTH_SHORT).show();
        };


        // The avatar drawer starts invisible until revealAvatarListAndStartScanning shows it.
        // Reverse layout fills the list from the bottom.
        findViewById(R.id.drawer_avatars_list_frame).setVisibility(View.INVISIBLE);
        RecyclerView rv = findViewById(R.id.drawer_avatars_list);
        ConstraintLayout.LayoutParams clp = (ConstraintLayout.LayoutParams) rv.getLayoutParams();
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setReverseLayout(true);
        rv.setLayoutManager(llm);
        // Starts with an empty array; addAvatar swaps in the found members.
        AvatarAdapter adapter = new AvatarAdapter(new User[]{});
        rv.setAdapter(adapter);
        final View decorView = getWindow().getDecorView();
        //Set up the window
        final ViewGroup rootView = decorView.findViewById(android.R.id.content);
        //Set a background window
        final Drawable windowBackground = decorView.getBackground();
        // Blurs the activity content behind the leaderboard with radius 4. The window background
        // is drawn first, so transparent areas are not blank.
        blurView.setupWith(rootView)
                .windowBackground(windowBackground)
                .blurAlgorithm(new RenderScriptBlur(this))
                .blurRadius(4f)
                .setHasFixedTransformationMatrix(true);

        // The list is created before its adapter so that later responses can clear and refill it.
        // setHasFixedSize tells the RecyclerView that content changes do not resize it.
        leaderboardList = new ArrayList<>();
        LeaderboardAdapter leaderboardAdapter = new LeaderboardAdapter(MainActivity.this, leaderboardList);
        recyclerView.setAdapter(leaderboardAdapter);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(MainActivity.this);
        layoutManager.setAutoMeasureEnabled(false);
        recyclerView.setLayoutManager(layoutManager);

        leaderboard_open_btn.setOnClickListener(view -> {
            showLeaderboard();
        });

        exitLeaderboardButton.setOnClickListener(view -> {
            closeLeaderboard();
        });

        TextView[] bonnContentTextViews = {
                findViewById(R.id.text_leaderboard_title), findViewById(R.id.txt_main_watchtime)
        };
        for (TextView curTextView : bonnContentTextViews) {
            curTextView.setTypeface(AppSettings.getBonnFontRegular());
        }

        // The advertise views all start GONE and are always animated as one group, so their order
        // here does not matter.
        advertiseViews = new View[]{
                findViewById(R.id.layout_advertising_view),
                findViewById(R.id.advertising_image),
                findViewById(R.id.advertising_pulse),
                findViewById(R.id.advertising_title_text),
                findViewById(R.id.advertising_timer_text)
        };
        for (View advertiseView : advertiseViews) {
            advertiseView.setVisibility(View.GONE);
        }

        mapLayout = findViewById(R.id.zoom_layout1);
        mapContentLayout = findViewById(R.id.zoom_content_layout);

        ((TextView) findViewById(R.id.advertising_title_text)).setTypeface(AppSettings.getBonnFontRegular());
        ((TextView) findViewById(R.id.advertising_timer_text)).setTypeface(AppSettings.getBonnFontRegular());
        ((TextView) findViewById(R.id.txt_challenge_scanner)).setTypeface(AppSettings.getBonnFontRegular());

        // Scanning needs fine location. With it, the button disables itself and opens the scan
        // list. Without it, checkLocationPermission asks, and the GPS prompt follows from the
        // permission answer in onRequestPermissionsResult.
        findViewById(R.id.btn_scan_ble).setOnClickListener(view -> {


            if (ContextCompat.checkSelfPermission(MainActivity.this,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                // The button stays disabled until the drawer transition ends. The transition then
                // installs a new listener that closes the list, so this listener is used only
                // once.
                view.setClickable(false);
                revealAvatarListAndStartScanning();
            } else {
                if (checkLocationPermission()) {
                    askUserSwitchOnGPSifNeeded();
                }
            }
        });
        findViewById(R.id.img_reposition2).setOnClickListener(view -> {
            repositionMap();
        });
        findViewById(R.id.main_menu).setOnClickListener(view -> {
            showMenu();

        });
        findViewById(R.id.btn_main_tutorial).setOnClickListener(view -> {
            Intent tutorialIntent = new Intent(MainActivity.this, com.briderex.android.bonnbaskets.TutorialActivity.class);
            startActivity(tutorialIntent);
        });


        // Checks in order. A pending capacity check swallows the tap, and a cooldown goes straight
        // to the watch site. A running event needs location before openWatch. An ended event, or
        // no counter yet, shows the watch site.
        findViewById(R.id.img_timetowatch2).setOnClickListener(view -> {
            if (blockWatchButton) {
                return;
            }

            if (cooldownWatchButton) {
                showWatchSiteActivity();
                return;
            }

            if (timestampCounter != null && timestampCounter.getEventState() != TimestampCounter.EVENT_T.ENDED) {

                // Without location the permission is requested and a quick check recolors the
                // button: an error or a null location shows the disabled image, and a location
                // shows the live one. openWatch is not called on this path.
                if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(MainActivity.this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, geofence_request);


                    domeLocationManager.prepareQuickCheck(new IndoorLocationProviderListener() {
                        @Override
                        public void onProviderStarted() {

                        }

                        @Override
                        public void onProviderStopped() {

                        }

                        @Override
                        public void onProviderError(Error error) {
                            view.setBackgroundResource(R.drawable.bonn_watch_live_disabled);
                        }

                        @Override
                        public void onIndoorLocationChange(IndoorLocation indoorLocation) {
                            if (indoorLocation == null) {
                                view.setBackgroundResource(R.drawable.bonn_watch_live_disabled);
                            } else {
                                view.setBackgroundResource(R.drawable.bonn_btn_watch_live);

                            }
                        }
                    });

                } else {
                    openWatch();
                }
            } else {
                showWatchSiteActivity();
            }

        });


        // lockMap blocks double taps from opening two maps; onActivityResult clears it.
        findViewById(R.id.img_main_gotonav).setOnClickListener(view -> {
            if (!lockMap) {
                Intent i = new Intent(this, MapActivity.class);
                startActivityForResult(i, NAVMAP_REQUEST_CODE);
                lockMap = true;
            }
        });
    }

    /**
     * Swaps the map controls for the blurred leaderboard and requests fresh data. The map controls
     * become INVISIBLE rather than GONE, so the layout keeps their space.
     */
    private void showLeaderboard() {
        leaderboard_open_btn.setVisibility(View.INVISIBLE);
        blurView.setVisibility(View.VISIBLE);
        title.setVisibility(View.VISIBLE);
        exitLeaderboardButton.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.VISIBLE);
        reposition.setVisibility(View.INVISIBLE);
        radar.setVisibility(View.INVISIBLE);
        updateLeaderboard();
    }

    /**
     * Exact reverse of showLeaderboard, except that no data is requested.
     */
    private void closeLeaderboard() {
        leaderboard_open_btn.setVisibility(View.VISIBLE);
        blurView.setVisibility(View.GONE);
        title.setVisibility(View.GONE);
        exitLeaderboardButton.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        reposition.setVisibility(View.VISIBLE);
        radar.setVisibility(View.VISIBLE);
    }


    private void showMenu() {
        getSupportFragmentManager().beginTransaction().show(mainMenu).commit();
    }


    /**
     * Moves the zoom layout to zoom 2, panned by minus half the width and minus a seventh of the
     * height, with animation. A 1080 x 1400 layout moves to (-540, -200); the integer division
     * truncates, so a height of 1000 gives -142.
     */
    private void repositionMap() {
        ZoomLayout zoomLayout = findViewById(R.id.zoom_layout1);
        zoomLayout.moveTo(2, (zoomLayout.getWidth() * (-1)) / 2, (zoomLayout.getHeight() * (-1)) / 7, true);


    }

    /**
     * False until the counter exists, then whatever the counter reports.
     */
    public boolean receivedAnything() {
        if (timestampCounter == null) return false;
        return timestampCounter.didReceiveAnything();
    }

    public Header getHeader() {
        return headerFragment;
    }

    /**
     * Any difference from the server version, older or newer, locks the app. The check is plain
     * string equality, so "1.2" and "1.2.0" differ.
     */
    final void checkForUpdates(String currentVersion) {
        String myVersion = app.getCurrentVersion();
        if (!currentVersion.equals(myVersion) && !DEBUG_FOREGROUND_ISSUE) {
            showVersionLockDialog();
        }
    }

    /**
     * There is no way past this dialog: quitting dismisses it, and the dismiss listener kills the
     * process, while updating opens the store and finishes the activity.
     */
    private void showVersionLockDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomDialog);
        View promptView = this.getLayoutInflater().inflate(R.layout.dialog_version_lock, null);
        builder.setView(promptView);
        TextView dialogTitle = promptView.findViewById(R.id.dialog_title);
        dialogTitle.setTypeface(AppSettings.getBonnFontRegular());
        TextView dialogText = promptView.findViewById(R.id.dialog_text);
        dialogText.setTypeface(AppSettings.getBonnFontRegular());
        // Limited to four lines, with autofit shrinking the text until it fits.
        dialogText.setMaxLines(4);
        AutofitHelper.create(dialogText);

        Button quitAppBtn = promptView.findViewById(R.id.btn_quit_app);
        quitAppBtn.setOnClickListener(view -> {
            versionLock.dismiss();
        });

        TextView quitAppText = promptView.findViewById(R.id.txt_btn_quit_app);
        quitAppText.setTypeface(AppSettings.getBonnFontRegular());

        Button updateAppBtn = promptView.findViewById(R.id.btn_update);
        updateAppBtn.setOnClickListener(view -> {
            updateIntent();
        });

        TextView updateAppText = promptView.findViewById(R.id.txt_btn_update);
        updateAppText.setTypeface(AppSettings.getBonnFontRegular());

        versionLock = builder.create();
        // Dismissal by any path, including the quit button, ends the process.
        versionLock.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
        versionLock.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
        // Outside touches do not close it. Back cancels it, and the cancel listener also kills the
        // process.
        versionLock.setCanceledOnTouchOutside(false);
        versionLock.show();
    }

    /**
     * setPackage limits the intent to the store app so the listing does not open in a browser. The
     * activity finishes right after starting it.
     */
    private void updateIntent() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.briderex.android.bonnbaskets"));
        intent.setPackage("com.android.vending");
        startActivity(intent);
        finish();
    }

    /**
     * Set by onLogin and read by the event callback.
     */
    String globalMessage;

    /**
     * Entry point for marker creation; the positions come from the fixed table in
     * createMarkersFixed.
     */
    final void createMarkers(List<Place> places) {
        createMarkersFixed(places);
    }


    /**
     * Places one marker per place at hard-set map points, taken per type from the end of a list.
     * Descriptions other than the four named ones share the five box points.
     */
    private void createMarkersFixed(List<Place> places) {
        // Points are in a 667 x 667 reference space. Each list is used from its end, so box places
        // get (373,116) first, then (169,212), and so on.
        Map<String, List<Point2d>> positions = new HashMap<>();
        List<Point2d> shootout = new ArrayList<>();
        shootout.add(new Point2d(359, 399));
        positions.put("AR Shootout", shootout);

        List<Point2d> cones = new ArrayList<>();
        cones.add(new Point2d(280, 200));
        positions.put("AR Cones", cones);

        List<Point2d> box = new ArrayList<>();
        box.add(new Point2d(262, 492));
        box.add(new Point2d(451, 492));
        box.add(new Point2d(450, 320));
        box.add(new Point2d(169, 212));
        box.add(new Point2d(373, 116));
        positions.put("default", box);

        List<Point2d> duel = new ArrayList<>();
        duel.add(new Point2d(170, 378));
        positions.put("Duel", duel);

        List<Point2d> training = new ArrayList<>();
        training.add(new Point2d(469, 211));
        positions.put("Training", training);

        ConstraintLayout content = findViewById(R.id.zoom_content_layout);
        for (int i = 0; i < places.size(); ++i) {
            ImageView iv = new ImageView(this);
            Place curPlace = places.get(i);
            curPlace.imageView = iv;

            int dp = (int) Metrics.convertDpToPixel(80, this);
            ConstraintLayout.LayoutParams clp = new ConstraintLayout.LayoutParams(dp, dp);

            String key = curPlace.activity.description;

            // Descriptions are matched exactly and by case; anything other than the four game
            // names uses the default box points.
            if (!key.equals("AR Shootout") && !key.equals("AR Cones") && !key.equals("Duel") && !key.equals("Training")) {
                key = "default";
            }

            List<Point2d> pos = positions.get(key);
            // A sixth box place or a second duel finds its list empty, and the return ends the
            // whole loop, so no later place gets a marker.
            if (pos.size() == 0) return;

            // The last remaining point is used.
            Point2d place = pos.get(pos.size() - 1);

            clp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            clp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
            clp.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
            clp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;

            // With all four sides pinned to the parent, the biases place the marker within the
            // free space. x 262 gives 262 / 667 ≈ 0.393 from the start, and y 492 gives about
            // 0.738 from the top.
            clp.horizontalBias = (float) place.getX() / 667f;
            clp.verticalBias = (float) place.getY() / 667f;

            // Removing the used point gives the next place with the same key the point before it.
            pos.remove(pos.size() - 1);

            positions.put(key, pos);

            content.addView(iv, clp);
            GameType curType = GameType.MARKER_TYPE_BOX;

            // Only duel and default box markers work without AR. Every other type is refused on
            // devices that lack AR support.
            boolean needsARSupport = true;

            switch (curPlace.activity.description) {
                case "AR Shootout":
                    iv.setImageDrawable(getDrawable(R.drawable.game_ar_red));

                    curType = GameType.MARKER_TYPE_SHOOTOUT;
                    break;
                case "AR Cones":
                    iv.setImageDrawable(getDrawable(R.drawable.cones_bb_icon));
                    curType = GameType.MARKER_TYPE_CONES;
                    break;
                case "Duel":
                    iv.setImageDrawable(getDrawable(R.drawable.duel_green));
                    curType = GameType.MARKER_TYPE_DUEL;
                    needsARSupport = false;
                    break;
                case "Training":
                    iv.setImageDrawable(getDrawable(R.drawable.ball_training));
                    curType = GameType.MARKER_TYPE_SHOOTOUT_TRAINING;
                    break;
                default:
                    iv.setImageDrawable(getDrawable(R.drawable.hunt_green));
                    needsARSupport = false;
                    curPlace.defaultDrawable = getDrawable(R.drawable.hunt_green);
                    break;
            }

            final GameType type = curType;

            final boolean finalNeedsARSupport = needsARSupport;
            // Runs the shared tap debounce, then the AR check. The tournament must be STARTED for
            // the place dialog to open; otherwise an only-live message shows. A missing counter
            // also counts as not started.
            curPlace.normalListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // elapsedRealtime is used, so changing the wall clock can neither unlock nor
                    // lock taps.
                    if (SystemClock.elapsedRealtime() - lastClickTime < CLICK_THRESHOLD) {
                        return;
                    }
                    lastClickTime = SystemClock.elapsedRealtime();

                    if (finalNeedsARSupport && !AppSettings.isArEnabledDevice()) {
                        showCustomDialog(getResources().getString(R.string.ar_not_supported_title), getResources().getString(R.string.ar_not_supported), R.drawable.warning_sign, false);
                        return;
                    }
                    if (timestampCounter != null && timestampCounter.getTournament_state() == TimestampCounter.TOURNAMENT.STARTED) {
                        showPlaceDialog(type, curPlace);
                    } else {
                        showCustomDialog(getResources().getString(R.string.tournament), getResources().getString(R.string.only_live), R.drawable.warning_sign, false);
                    }


                }
            };
            iv.setOnClickListener(curPlace.normalListener);
            // Only box places are registered in AppSettings.gamePlaces and get a blocked listener,
            // which tells the user the box was already used.
            if (type == GameType.MARKER_TYPE_BOX) {
                AppSettings.getInstance().gamePlaces.put(curPlace.id, curPlace);
                curPlace.blockedListener = new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        if (SystemClock.elapsedRealtime() - lastClickTime < CLICK_THRESHOLD) {
                            return;
                        }
                        lastClickTime = SystemClock.elapsedRealtime();
                        showCustomDialog(getResources().getString(R.string.tournament), getResources().getString(R.string.gamebox_used), R.drawable.warning_sign, false);

                    }

                };
                // AppSettings is asked, with the current event_id, whether this box should be
                // blocked.
                AppSettings.getInstance().shouldBoxBlock(curPlace, event_id);
            }

        }
    }

    /**
     * Three outcomes. With no adapter a toast shows. A disabled adapter asks the user to turn
     * Bluetooth on, with request code 1, handled in onActivityResult. An enabled adapter renames
     * the device and creates bleHelper, but only if it supports multiple advertisements.
     */
    final void enableBluetooth() {
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter != null) {
            if (!bluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, 1);
            } else {
                // Advertising, which duels need, requires multiple-advertisement support, so
                // bleHelper stays null without it.
                if (bluetoothAdapter.isMultipleAdvertisementSupported()) {
                    setDeviceName();
                    bleHelper = new BLEHelper(MainActivity.this, bluetoothAdapter);
                } else {
                    Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            Toast.makeText(this, R.string.bt_all_not_supported, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Registers on first launch or when no member_id is stored, otherwise logs in. Registration
     * itself ends in loginUser, so both paths log in.
     */
    public void onStartup() {
        if (com.briderex.android.bonnbaskets.AppSettings.getInstance().isFirstTimeLaunch()) {
            registerUser();
        } else {
            SharedPreferences settings = com.briderex.android.bonnbaskets.AppSettings.getRESTPreferences();
            if (!settings.contains("member_id")) {
                registerUser();
            } else {
                loginUser();
            }
        }
    }

    private void loginUser() {
        restHelper.loginUser(restHelper.getLoginParams(), onLoginListener);
    }

    /**
     * Registers with the device serial. The member id from the answer is saved and the
     * first-launch flag cleared before loginUser runs.
     */
    private void registerUser() {
        String serial = com.briderex.android.bonnbaskets.AppSettings.getDeviceSerial();
        restHelper.registerUser(serial, new RestHelper.OnRegisterListener() {
            @Override public void onRegister(final String memberID) {
                com.briderex.android.bonnbaskets.AppSettings.setMemberID(memberID);
                MainActivity.super.runOnUiThread(new Runnable() {
                    @Override public void run() {

                    }
                });
                com.briderex.android.bonnbaskets.AppSettings.getInstance().setFirstTimeLaunch(false);
                loginUser();
            }
        });
    }

    private LocationRequest createLocationRequest(int priority) {
        return new LocationRequest().setPriority(priority);
    }

    /**
     * Asks the location settings client whether the device settings allow both balanced and
     * high-accuracy location. setAlwaysShow(true) marks location as required for the resolution
     * dialog.
     */
    void askUserSwitchOnGPSifNeeded() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(createLocationRequest(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY))
                .addLocationRequest(createLocationRequest(LocationRequest.PRIORITY_HIGH_ACCURACY))
                .setAlwaysShow(true);
        SettingsClient client = LocationServices.getSettingsClient(this);
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());
        task.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
            @Override
            public void onComplete(Task<LocationSettingsResponse> task) {
                try {
                    LocationSettingsResponse response = task.getResult(ApiException.class);
                    // All location settings are satisfied. The client can initialize location requests here.
                } catch (ApiException exception) {
                    // Only RESOLUTION_REQUIRED is acted on. Other status codes, such as
                    // SETTINGS_CHANGE_UNAVAILABLE, end without a message.
                    switch (exception.getStatusCode()) {
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            // Location settings are not satisfied. But could be fixed by showing the user a dialog.
                            try {
                                // Cast to a resolvable exception.
                                ResolvableApiException resolvable = (ResolvableApiException) exception;
                                // Show the dialog by calling startResolutionForResult(),
                                // and check the result in onActivityResult().
                                resolvable.startResolutionForResult(
                                        MainActivity.this,
                                        REQUEST_CHECK_SETTINGS);
                            } catch (IntentSender.SendIntentException e) {
                                // Ignore the error.
                            }
                            break;
                    }
                }
            }
        });
    }

    /**
     * A shared check runs first. Whenever fine location was among the requested permissions and
     * the first result is a grant, the GPS prompt runs and the location manager is told, whatever
     * the request code. Only grantResults[0] is read; each request in this class asks for one
     * permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        List<String> permissionsList = Arrays.asList(permissions);
        if (permissionsList.contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                askUserSwitchOnGPSifNeeded();
                // Failures from permissionApproved are printed and swallowed, so the request-code
                // switch below still runs.
                try {
                    domeLocationManager.permissionApproved(MainActivity.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        switch (requestCode) {
            case MY_PERMISSION_ACCESS_FINE_LOCATION:
                onRequestPermissionsResult_WATCH(requestCode, permissions, grantResults);
                // falls through
            case geofence_request:
                onRequestPermissionsResult_WATCH(requestCode, permissions, grantResults);
                break;
            // mARDialogScannerView is the scanner of the last place dialog built, and its camera
            // starts once permission is granted.
            case ZXING_CAMERA_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mARDialogScannerView.startCamera();
                } else {
                    Toast.makeText(this, "Please grant camera permission to use the QR Scanner", Toast.LENGTH_SHORT).show();
                }
                break;
        }

    }

    /**
     * The screen is kept on from the first time the window gets focus. This class never clears the
     * flag, so it lasts for the activity's life.
     */
    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Handles every result in this order: the tutorial result, then the Facebook SDK, then a
     * delayed map unlock, then the per-request switch. The lockMap reset runs after every result,
     * not only the map's.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // the tutorial's result code means the login has to be started
        if (this.mainLoading != null && resultCode == TutorialActivity.RESULT_TUTORIAL_DONE) {
            this.mainLoading.startLoginProcess();
        }
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Reached through AppSettings rather than this, so it clears lockMap on whatever
                // activity AppSettings holds two seconds later.
                AppSettings.getInstance().getActivity().lockMap = false;
            }
        }, 2000);

        switch (requestCode) {
            case REQUEST_AR_SHOOTOUT:
                if (resultCode == RESULT_OK) {
                    // -1 means the score extra is missing.
                    int score = data.getIntExtra("ar_score", -1);
                    boolean training = data.getBooleanExtra("training", true);
                    // A won shootout shows the share dialog in the onResume that follows.
                    show_share_dialog = data.getBooleanExtra("won", false);
                    // A negative score is not recorded in stats, but it is still passed to
                    // addUserPoints below.
                    if (score >= 0) {
                        Stats.ShootoutResult(score);
                    }
                    addUserPoints(score);
                }
                break;
            // Code 1 is the Bluetooth enable request. Refusing it closes the activity; accepting
            // it sets up BLE the same way enableBluetooth does.
            case 1:
                if (resultCode == RESULT_OK) {
                    if (bluetoothAdapter.isMultipleAdvertisementSupported()) {
                        setDeviceName();
                        bleHelper = new BLEHelper(MainActivity.this, bluetoothAdapter);
                    } else {
                        Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            // 1256 is the stream activity's result. CAPACITY_REACHED sets capacityReached, which
            // openWatchCapacityOK checks, for 300000 ms = 5 minutes.
            case 1256:
                if (resultCode == RESULT_OK) {
                    String result = data.getStringExtra("exit_code");
                    if (result != null) {
                        String returnValue = "";
                        switch (result) {
                            case "CAPACITY_REACHED":
                                returnValue = getResources().getString(R.string.stream_capacity_reached_title);
                                String txtCapacityReached = getResources().getString(R.string.stream_capacity_reached);
                                capacityReached = true;
                                // The flag clears itself after five minutes, whatever happens in
                                // between.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        capacityReached = false;
                                    }
                                }, 300000);
                                break;
                            case "OK":
                                returnValue = "OK";
                                break;
                        }
                    }
                }
                super.onActivityResult(requestCode, resultCode, data);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Saves the user's Bluetooth name once, so that restoreDeviceName can put it back in
     * onDestroy. It then advertises the encoded member id with the three-character prefix "sq_",
     * which scanForAdvertisers strips with substring(3).
     */
    private void setDeviceName() {
        if (previousBTName == null)
            previousBTName = bluetoothAdapter.getName();

        // The prefix and the encoding are the form that scanForAdvertisers reverses.
        String newName = "sq_" + BLEHelper.obfuscateID(AppSettings.getMemberID());
        boolean success = bluetoothAdapter.setName(newName);
        if (!success) {
            Log.d("MainActivity", "Failed to set device name");
        }
    }

    /**
     * previousBTName is set only after bluetoothAdapter was obtained, so the adapter is non-null
     * whenever a name is restored. Clearing the field makes a second call do nothing.
     */
    private void restoreDeviceName() {
        if (previousBTName != null) {
            bluetoothAdapter.setName(previousBTName);
            previousBTName = null;
        }
    }

    /**
     * Starts a new scan with an empty member map and a listener that turns each found device into
     * a socket lookup.
     */
    private void scanForAdvertisers() {
        // Cleared before the null check, so the old list is emptied even when no scan can start.
        membersFound.clear();
        if (bleHelper == null) return;
        bleHelper.addBLEScanListener(new BLEHelper.BLEScanListener() {
            @Override public void onMemberFound(final String memberID) {
                // A found name such as sq_ followed by the encoded id loses its first three
                // characters and is decoded to the plain member id. Both the raw and the plain id
                // are checked, but addAvatar stores only plain ids.
                if (!membersFound.containsKey(memberID)) {
                    String plainMemberID = BLEHelper.deObfuscateID(memberID.substring(3));
                    if (!membersFound.containsKey(plainMemberID)) {
                        socketHelper.askWhoYouAre(plainMemberID);
                    }
                }
            }
        });
        // An IllegalStateException from the scan is taken to mean Bluetooth is off. The user is
        // asked to turn it on, and the answer comes back as request code 1.
        try {
            bleHelper.startScanning();
        } catch (IllegalStateException ex) {
            Toast.makeText(this, "Bluetooth turned off", Toast.LENGTH_SHORT).show();
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 1);
        }
    }

    /**
     * Puts the member into the scan map with the name split at its first space, then rebuilds the
     * adapter's array from every found member. The order of the HashMap, not the order of
     * discovery, decides the avatar order.
     */
    void addAvatar(String member_id, String fullname, String imageUrl) {
        RecyclerView rv = findViewById(R.id.drawer_avatars_list);
        // Removing before putting replaces an earlier entry for the same member instead of listing
        // it twice.
        membersFound.remove(member_id);
        User newMember = new User();
        newMember.memberID = member_id;
        newMember.fullName = fullname;
        // The same split rule applies as for the opponent.
        int spaceIndex = newMember.fullName.indexOf(" ");
        String firstName = spaceIndex < 0 ? newMember.fullName : newMember.fullName.substring(0, spaceIndex);
        String lastName = spaceIndex < 0 ? "" : newMember.fullName.substring(spaceIndex + 1);
        newMember.setImage(imageUrl);
        newMember.fName = firstName;
        newMember.lName = lastName;
        membersFound.put(member_id, newMember);
        if (membersFound.size() > 0) {
            findViewById(R.id.scan_progress_bar).setVisibility(View.GONE);
            rv.setVisibility(View.VISIBLE);
            // The progress bar is hidden and the list shown once the first avatar arrives.
            User[] values = new User[membersFound.size()];
            String[] keys = new String[membersFound.size()];
            membersFound.keySet().toArray(keys);
            membersFound.values().toArray(values);
            AvatarAdapter adapter = (AvatarAdapter) rv.getAdapter();
            adapter.setDataset(values);
            rv.getAdapter().notifyDataSetChanged();
        }
    }

    public void onConnectionError() {
        Toast.makeText(this, "CONNECTION ERROR (T)", Toast.LENGTH_LONG).show();
    }

    /**
     * Shows the connection-lost dialog, puts the map's socket listener back, and ends any duel
     * without awarding points.
     */
    public void showDisconnectedDialog() {
        ConnectionLostDialog.newInstance().show(getSupportFragmentManager(), "CONNECTION_DIALOG");
        socketHelper.setOnMemberInfoReceivedListener(memberInfoReceivedListener);
        finishChallenge(false);
    }

    /**
     * Convenience forms that all call the static version with this activity; the missing arguments
     * become false or null.
     */
    void showCustomDialog(String dialogTitle, String dialogContent, int dialogImage) {
        showCustomDialog(this, dialogTitle, dialogContent, dialogImage, false, null, null);
    }

    void showCustomDialog(String dialogTitle, String dialogContent, int dialogImage, CustomDialogDismissListener customDialogDismissListener) {
        showCustomDialog(this, dialogTitle, dialogContent, dialogImage, false, null, customDialogDismissListener);
    }

    void showCustomDialog(String dialogTitle, String dialogContent, int dialogImage, boolean autoDismissAfterSomeTime) {
        showCustomDialog(this, dialogTitle, dialogContent, dialogImage, autoDismissAfterSomeTime, null, null);
    }

    void showCustomDialog(String dialogTitle, String dialogContent, int dialogImage, boolean autoDismissAfterSomeTime, String acceptCloseButtonText) {
        showCustomDialog(this, dialogTitle, dialogContent, dialogImage, autoDismissAfterSomeTime, acceptCloseButtonText, null);
    }

    /**
     * Two modes. With the flag, an OK button closes the dialog and outside touches are ignored.
     * Without it, a tap anywhere on the content closes it. The dismiss listener, if given, runs in
     * both modes. The flag adds a button; no timer is set.
     */
    static void showCustomDialog(Activity activity, String dialogTitle, String dialogContent, int dialogImage, boolean autoDismissAfterSomeTime, String acceptCloseButtonText, final CustomDialogDismissListener customDialogDismissListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.CustomDialog);
        View promptView = activity.getLayoutInflater().inflate(R.layout.dialog_custom, null);
        builder.setView(promptView);

        TextView dialogText = promptView.findViewById(R.id.dialog_text);
        TextView dialogTitleView = promptView.findViewById(R.id.dialog_title);
        ImageView dialogImageView = promptView.findViewById(R.id.dialog_image);

        AutofitHelper.create(dialogText);
        dialogText.setTypeface(AppSettings.getBonnFontRegular());
        dialogText.setText(dialogContent);
        dialogTitleView.setTypeface(AppSettings.getBonnFontRegular());
        dialogTitleView.setText(dialogTitle);
        dialogImageView.setBackground(activity.getDrawable(dialogImage));

        // acceptCloseButtonText replaces the button label only when it is not null; otherwise the
        // layout's label stays.
        if (autoDismissAfterSomeTime) {
            Button btn_ok = promptView.findViewById(R.id.btn_ok);
            btn_ok.setVisibility(View.VISIBLE);
            btn_ok.setTypeface(AppSettings.getBonnFontRegular());
            btn_ok.setSingleLine();
            if (acceptCloseButtonText != null) {
                btn_ok.setText(acceptCloseButtonText);
            }
            AutofitHelper.create(btn_ok);
            final AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            btn_ok.setOnClickListener(v -> {
                dialog.dismiss();
            });

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    if (customDialogDismissListener != null)
                        customDialogDismissListener.OnCustomDialogDismiss();
                }
            });

            // In button mode the dialog shows only while the activity's window is on screen. A
            // call from the background shows nothing, and its listener never runs.
            if (activity.getWindow().getDecorView().getRootView().isShown()) {
                dialog.show();
            }
        } else {
            // Without the button, the whole content view is the close control.
            final AlertDialog dialog = builder.create();
            promptView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    if (customDialogDismissListener != null)
                        customDialogDismissListener.OnCustomDialogDismiss();
                }
            });
            dialog.show();
            dialog.getWindow().setLayout(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        }

    }

    /**
     * Hiding through a transaction plays the Fade exit transition set in onCreate; fadeMainLoading
     * below works the same way.
     */
    public void fadeMenu() {
        getSupportFragmentManager().beginTransaction().hide(mainMenu).commit();
    }

    public void fadeMainLoading() {
        getSupportFragmentManager().beginTransaction().hide(mainLoading).commit();
    }

    /**
     * Hides the quiz fragment and shows the header in one transaction, then awards BOX_QUIZ_POINTS
     * (1000) for a correct answer.
     */
    public void onBoxQuizFinished(Fragment currentFragment, boolean answeredCorrectly) {
        getSupportFragmentManager().beginTransaction().hide(currentFragment).show(headerFragment).commit();
        if (answeredCorrectly) {
            addUserPoints(BOX_QUIZ_POINTS);
        }
    }

    public interface CustomDialogDismissListener {
        void OnCustomDialogDismiss();
    }

    /**
     * Marker kinds. Each carries the label used for statistics.
     */
    public enum GameType {
        MARKER_TYPE_BOX(0, "Box Opened"),
        MARKER_TYPE_DUEL(1, "Quiz Duel"),
        MARKER_TYPE_CONES(2, "AR Cones"),
        MARKER_TYPE_SHOOTOUT(3, "AR Shootout"),
        MARKER_TYPE_SHOOTOUT_TRAINING(4, "AR Basketball Training");

        private int number;
        private String statisticName;

        GameType(int number, String statisticName) {
            this.number = number;
            this.statisticName = statisticName;
        }

        public String getStatisticName() {
            return statisticName;
        }

        @Override
        public String toString() {
            // Underscores become spaces, so MARKER_TYPE_BOX prints as "MARKER TYPE BOX".
            return super.toString().replace("_", " ");
        }
    }

    /**
     * Builds the dialog for a tapped marker: name, riddle, an optional image, a rules view, and a
     * start button that turns the dialog into a QR scanner. The scanned text must equal place.qr
     * before the game starts.
     */
    private void showPlaceDialog(GameType type, Place place) {
        if (placeDialog != null && placeDialog.isShowing()) {
            placeDialog.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomDialog);
        View promptView = this.getLayoutInflater().inflate(R.layout.dialog_place_simple, null);
        builder.setView(promptView);

        TextView title = promptView.findViewById(R.id.text_ar_title);
        title.setMaxLines(2);
        title.setTypeface(AppSettings.getBonnFontRegular());
        AutofitHelper.create(title);

        TextView dialogLeaderboardTitle = promptView.findViewById(R.id.dialog_leaderboard_back);
        dialogLeaderboardTitle.setSingleLine();
        dialogLeaderboardTitle.setTypeface(AppSettings.getBonnFontRegular());
        dialogLeaderboardTitle.setText(place.name);

        TextView txtPlaceName = promptView.findViewById(R.id.txt_place_name);
        txtPlaceName.setMaxLines(2);
        txtPlaceName.setTypeface(AppSettings.getBonnFontRegular());
        txtPlaceName.setText(place.riddle);
        AutofitHelper.create(txtPlaceName);

        ImageView placeImage = promptView.findViewById(R.id.image_ar_game_icon);
        Button placeImgButton = promptView.findViewById(R.id.button_image_ar_game_icon_clickable);

        // With an empty image string no image is loaded, and the image button gets no listener.
        if (!place.image.equals("")) {
            // Loaded at most 512 x 512, only ever scaled down, then centre-cropped into the icon.
            app.getPicasso().load(place.image).placeholder(R.drawable.place_placeholder).resize(512, 512).onlyScaleDown().centerCrop().into(placeImage);
            placeImgButton.setOnClickListener(v -> {
                // The viewer dialog is shared by all place dialogs. A showing one is dismissed,
                // then its content is set again and it is shown.
                if (photoViewDialog == null)
                    photoViewDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
                if (photoViewDialog != null && photoViewDialog.isShowing())
                    photoViewDialog.dismiss();
                photoViewDialog.setContentView(R.layout.dialog_photoview);
                photoViewDialog.show();
                PhotoView photoView = photoViewDialog.findViewById(R.id.photView);
                photoView.setVisibility(View.VISIBLE);
                app.getPicasso().load(place.image).into(photoView);
                photoViewDialog.findViewById(R.id.dismiss_PhotView).setOnClickListener(v1 -> photoViewDialog.dismiss());
                ImageButton dismiss_PhotView_X = photoViewDialog.findViewById(R.id.dismiss_PhotView_X);
                dismiss_PhotView_X.bringToFront();
                dismiss_PhotView_X.invalidate();
                dismiss_PhotView_X.setOnClickListener(v2 -> photoViewDialog.dismiss());
            });
        }


        final Button infoButton = promptView.findViewById(R.id.btn_game_rules);

        // Views hidden both for the rules text and for the scanner.
        final View[] hideOnInfo = {
                promptView.findViewById(R.id.aux_mag_glass),
                promptView.findViewById(R.id.image_mag_glass),
                promptView.findViewById(R.id.image_ar_game_icon_back),
                placeImage,
                placeImgButton,
                txtPlaceName,
        };

        final TextView txt_rules = promptView.findViewById(R.id.txt_rules);
        txt_rules.setTypeface(AppSettings.getBonnFontRegular());

        final ImageButton btn_X_info = promptView.findViewById(R.id.btn_X_info);
        btn_X_info.setVisibility(View.GONE);

        // The rules button hides at once, but the swap to the rules text waits 300 ms.
        infoButton.setOnClickListener(view -> {
            handler.postDelayed(() -> {
                for (View curView : hideOnInfo) curView.setVisibility(View.GONE);
                txt_rules.setVisibility(View.VISIBLE);
                btn_X_info.setVisibility(View.VISIBLE);

            }, 300);
            promptView.findViewById(R.id.btn_game_rules).setVisibility(View.GONE);
        });

        // Undoes the rules swap and brings back the rules button.
        btn_X_info.setOnClickListener(view -> {
            promptView.findViewById(R.id.btn_game_rules).setVisibility(View.VISIBLE);
            for (View curView : hideOnInfo) curView.setVisibility(View.VISIBLE);
            txt_rules.setVisibility(View.GONE);
            btn_X_info.setVisibility(View.GONE);
        });

        Button btn_start_game = promptView.findViewById(R.id.btn_start_game);
        btn_start_game.setTypeface(AppSettings.getBonnFontRegular());

        Button btn_cancel_game = promptView.findViewById(R.id.btn_cancel_game);
        btn_cancel_game.setTypeface(AppSettings.getBonnFontRegular());
        btn_cancel_game.setOnClickListener(v -> {
            placeDialog.dismiss();
            isDisplayingInfo = false;
        });

        final FrameLayout frameLayout = promptView.findViewById(R.id.scanner_layout);

        AutofitHelper.create(dialogLeaderboardTitle);
        // Outside touches do not close the dialog; the cancel button or a scan result does.
        placeDialog = builder.create();
        placeDialog.setCanceledOnTouchOutside(false);
        // From here on, mARDialogScannerView points to this dialog's scanner, which the
        // camera-permission answer relies on.
        mARDialogScannerView = promptView.findViewById(R.id.scannerView);
        placeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        placeDialog.show();
        placeDialog.getWindow().setLayout(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        // A matching code closes the dialog and starts the game, then records the box as used for
        // this event and reports the scan. A wrong code shows a snackbar and closes the dialog
        // after 1.5 s, so the user must tap the marker again.
        qrScanResultHandler = rawResult -> {
            if (rawResult.getText().equals(place.qr)) {
                placeDialog.dismiss();
                startGame(type);
                if (type == GameType.MARKER_TYPE_BOX) {
                    AppSettings.getInstance().addUsedBox(event_id, place);
                }
                restHelper.addScan(AppSettings.getMemberID());
            } else {
                Snackbar.make(headerFragment.getView(), R.string.wrong_code, Snackbar.LENGTH_LONG).show();
                new Handler().postDelayed(() -> placeDialog.dismiss(), 1500);
            }
        };
        mARDialogScannerView.setResultHandler(qrScanResultHandler);

        btn_start_game.setOnClickListener(view -> {
            //Hide start button
            btn_start_game.setVisibility(View.GONE);
            // Show scanner
            frameLayout.setVisibility(View.VISIBLE);
            frameLayout.bringToFront();
            // show new text
            title.setMaxLines(2);
            title.setText(getString(R.string.scan_code_at_stage) + " " + place.name);
            title.setVisibility(View.VISIBLE);
            // hide all other controls
            for (View curView :
                    hideOnInfo) {
                curView.setVisibility(View.GONE);
            }

            btn_X_info.setVisibility(View.GONE);
            infoButton.setVisibility(View.GONE);


            // Without camera permission it asks and returns. onRequestPermissionsResult starts the
            // camera when the permission is granted.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, ZXING_CAMERA_PERMISSION);
                return;
            }

            mARDialogScannerView.startCamera();


        });
        // Dismissing the dialog by any path stops the camera.
        placeDialog.setOnDismissListener(dialogInterface -> mARDialogScannerView.stopCamera());

    }

    /**
     * A box hides the header first and starts the quiz only when the header's fade-out ends. Every
     * other type opens its dialog or activity at once.
     */
    private void startGame(GameType type) {
        if (type == GameType.MARKER_TYPE_BOX) {
            Transition onExitHeaderTransition = new Fade();
            onExitHeaderTransition.addListener(new Transition.TransitionListener() {
                @Override
                public void onTransitionStart(Transition transition) {

                }

                @Override
                public void onTransitionEnd(Transition transition) {
                    startBoxQuiz();
                }

                @Override
                public void onTransitionCancel(Transition transition) {

                }

                @Override
                public void onTransitionPause(Transition transition) {

                }

                @Override
                public void onTransitionResume(Transition transition) {

                }
            });
            // This transition stays on the header afterwards; startChallenge replaces it with a
            // plain Fade before its own hide.
            headerFragment.setExitTransition(onExitHeaderTransition);
            getSupportFragmentManager().beginTransaction().hide(headerFragment).commit();
        } else {
            // MARKER_TYPE_BOX is handled above, so it has no case here.
            switch (type) {
                case MARKER_TYPE_CONES:
                    showARGameDialog(GAME_AR_CONES);
                    break;
                case MARKER_TYPE_SHOOTOUT:
                    showARGameDialog(GAME_AR_SHOOTOUT);
                    break;
                case MARKER_TYPE_DUEL:
                    showCustomStageDialog();
                    break;
                case MARKER_TYPE_SHOOTOUT_TRAINING:
                    startShootoutTraining();
                    break;
            }
        }
    }

    /**
     * Training opens the shootout activity with ar_training true and without requesting a result,
     * so no points are awarded here.
     */
    private void startShootoutTraining() {
        // show the TrainingActivity
        Intent startIntent = new Intent(this, TrainingActivity.class);
        startIntent.putExtra("ar_training", true);
        startActivity(startIntent);
    }

    /**
     * Duel stage dialog. The info button toggles between the start text and the rules, and the
     * start button begins BLE advertising.
     */
    void showCustomStageDialog() {
        if (advertiseDialog != null && advertiseDialog.isShowing()) advertiseDialog.dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomDialog);
        View promptView = this.getLayoutInflater().inflate(R.layout.dialog_stage, null);
        builder.setView(promptView);

        TextView title = promptView.findViewById(R.id.dialog_title);
        title.setTypeface(AppSettings.getBonnFontRegular());

        final TextView dialogText = promptView.findViewById(R.id.dialog_text);
        dialogText.setTypeface(AppSettings.getBonnFontRegular());
        dialogText.setMovementMethod(new ScrollingMovementMethod());

        final Button duelInfoButton = promptView.findViewById(R.id.btn_duel_info);

        // Reset on every build, so a new dialog always opens on the start text.
        isDisplayingDuelInfo = false;
        duelInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isDisplayingDuelInfo) {
                    v.setBackground(getResources().getDrawable(R.drawable.btn_rules));
                    isDisplayingDuelInfo = false;
                    // The view scrolls back to the top before the short text returns, because the
                    // rules may have been scrolled down.
                    dialogText.scrollTo(0, 0);
                    dialogText.setText(R.string.start_challenging);
                } else {
                    v.setBackground(getResources().getDrawable(R.drawable.close_btn1));
                    isDisplayingDuelInfo = true;
                    dialogText.setText(R.string.stage_duel_info);
                }
            }
        });

        Button btn_start_challenge = promptView.findViewById(R.id.btn_start_challenge);
        btn_start_challenge.setTypeface(AppSettings.getBonnFontRegular());
        Button btn_cancel_challenge = promptView.findViewById(R.id.btn_cancel_challenge);
        btn_cancel_challenge.setTypeface(AppSettings.getBonnFontRegular());
        btn_start_challenge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Advertising starts before the dialog closes.
                startAdvertising();
                advertiseDialog.dismiss();
            }
        });
        btn_cancel_challenge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                advertiseDialog.dismiss();
            }
        });
        advertiseDialog = builder.create();
        advertiseDialog.setCanceledOnTouchOutside(false);
        advertiseDialog.show();
        advertiseDialog.getWindow().setLayout(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Without bleHelper only a message shows. Otherwise advertising starts and any running scan
     * stops. The radar button fades, and the advertise views slide in. After 500 ms a 30-second
     * countdown starts and the radar button is disabled.
     */
    private void startAdvertising() {
        if (bleHelper == null) {
            showCustomDialog(getResources().getString(R.string.bt_title_not_support), getResources().getString(R.string.bt_ads_not_supported), R.drawable.warning_sign, false);
            return;
        }
        bleHelper.startAdvertising();

        advertisingTimeLeft = ADVERTISING_TIME_SEC;
        // Advertising and the scan list do not run together, so a running scan is closed.
        if (bleHelper.isScanning()) {
            hideListAndStopScanning();
        }
        final View btn_scan_ble = findViewById(R.id.btn_scan_ble);
        btn_scan_ble.animate().alpha(0f).setDuration(200);
        Animation startAdv = AnimationUtils.loadAnimation(this, R.anim.push_left_in);
        for (View curView : advertiseViews) {
            curView.startAnimation(startAdv);
            curView.setVisibility(View.VISIBLE);
        }
        // The radar button stays clickable during these 500 ms, until this block disables it.
        handler.postDelayed(() -> {
            final TextView advertising_timer_text = findViewById(R.id.advertising_timer_text);

            // The first tick shows 00:30, and each later tick shows one less.
            CountDownTimer adTimer = new AdvertisingTimer(MainActivity.this, ADVERTISING_TIME_MILLIS, 1000, advertising_timer_text);

            adTimer.start();
            btn_scan_ble.setClickable(false);
        }, 500);
    }

    /**
     * Runs the BLE stop on scanHandler. The advertise views play the slide-out animation and are
     * set GONE only 500 ms later. The radar button is restored and made clickable at once.
     */
    final void stopAdvertising() {
        // Runs on the background looper, not inline.
        scanHandler.post(cancelAdvertising);
        Animation stopAdv = AnimationUtils.loadAnimation(this, R.anim.push_right_out);
        for (View curView : advertiseViews) {
            curView.startAnimation(stopAdv);
        }
        final View btn_scan_ble = findViewById(R.id.btn_scan_ble);
        btn_scan_ble.animate().alpha(1f).setDuration(200).start();
        btn_scan_ble.setVisibility(View.VISIBLE);
        btn_scan_ble.setClickable(true);
        handler.postDelayed(() -> {
            for (View curView : advertiseViews) {
                curView.setVisibility(View.GONE);
            }
        }, 500);
    }

    /**
     * The top three cones scores go along as ar_leaders, with 0 for each empty slot.
     */
    private void startARCones(int[] scores) {
        Intent startIntent = new Intent(this, ConesActivity.class);
        startIntent.putExtra("ar_leaders", scores);
        startActivityForResult(startIntent, REQUEST_AR_CONES);
    }

    /**
     * The shootout runs in TrainingActivity with ar_training false, and its result comes back
     * under REQUEST_AR_SHOOTOUT.
     */
    private void startARShootout(int[] scores) {
        Intent startIntent = new Intent(this, TrainingActivity.class);
        startIntent.putExtra("ar_leaders", scores);
        startIntent.putExtra("ar_training", false);
        startActivityForResult(startIntent, REQUEST_AR_SHOOTOUT);
    }

    /**
     * Fetches one question. The fragment is shown through runOnUiThread, so the thread of the
     * callback does not matter. The result list must hold at least one question.
     */
    public void startBoxQuiz() {
        restHelper.getSingleQuestion(new RestHelper.OnQuestionsResultListener() {
            @Override
            public void onQuestionsResult(final List<RestHelper.Question> questions) {
                MainActivity.super.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showBoxQuizFragment(questions.get(0));
                    }
                });
            }
        }, true);
    }

    /**
     * Records the game start and stores the question in AppSettings; the bundle stays empty. It
     * then adds the quiz fragment with an explode entry that hides the map and a fade exit that
     * shows it again.
     */
    private void showBoxQuizFragment(RestHelper.Question question) {
        Stats.StartGameEvent(GameType.MARKER_TYPE_BOX);
        AppSettings.getInstance().setSingleQuestion(question);

        Bundle bundle = new Bundle();
        Transition goLeft = new Fade();
        boxQuizFragment = new BoxQuizFragment();
        boxQuizFragment.setArguments(bundle);
        Transition goRight = new Explode();
        goRight.setInterpolator(new DecelerateInterpolator());
        goRight.setDuration(500);
        // The map is hidden when the entry starts, so it does not show through behind the quiz.
        goRight.addListener(new Transition.TransitionListener() {
            @Override
            public void onTransitionStart(Transition transition) {

                mapContentLayout.setVisibility(View.GONE);
            }

            @Override
            public void onTransitionEnd(Transition transition) {

            }

            @Override
            public void onTransitionCancel(Transition transition) {

            }

            @Override
            public void onTransitionPause(Transition transition) {

            }

            @Override
            public void onTransitionResume(Transition transition) {

            }
        });
        boxQuizFragment.setEnterTransition(goRight);
        goLeft.setDuration(500);
        boxQuizFragment.setExitTransition(goLeft);
        // The exit fade shows the map as soon as it starts.
        goLeft.addListener(new Transition.TransitionListener() {
            @Override
            public void onTransitionStart(Transition transition) {

                mapContentLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onTransitionEnd(Transition transition) {

            }

            @Override
            public void onTransitionCancel(Transition transition) {

            }

            @Override
            public void onTransitionPause(Transition transition) {

            }

            @Override
            public void onTransitionResume(Transition transition) {

            }
        });

        // Added with its TAG into boxquizcontainer. onBoxQuizFinished hides it and does not remove
        // it.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.boxquizcontainer, boxQuizFragment, BoxQuizFragment.TAG)
                    .commit();
    }


    /**
     * Builds the AR game dialog and fills the three leader slots from the cones or goalie results
     * when they arrive. The start button passes the leaders array to the game.
     */
    private void showARGameDialog(final int type) {
        if (arGameDialog != null && arGameDialog.isShowing()) arGameDialog.dismiss();
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomDialog);
        View promptView = this.getLayoutInflater().inflate(R.layout.dialog_ar_game, (ViewGroup) findViewById(R.id.root), false);
        builder.setView(promptView);

        TextView title = promptView.findViewById(R.id.text_ar_title);
        title.setSingleLine();
        title.setTypeface(AppSettings.getBonnFontRegular());
        AutofitHelper.create(title);

        TextView content = promptView.findViewById(R.id.text_content);
        content.setMaxLines(2);
        content.setTypeface(AppSettings.getBonnFontRegular());

        ImageView gameType = promptView.findViewById(R.id.image_ar_game_icon);

        final Button infoButton = promptView.findViewById(R.id.btn_game_rules);
        ((TextView) promptView.findViewById(R.id.text_leaders)).setTypeface(AppSettings.getBonnFontRegular());

        // The rules toggle fades the leader rows and writes the rules into the back text 300 ms
        // later. Toggling back fades the rows in and empties the text.
        infoButton.setOnClickListener(view -> {
            if (!isDisplayingARInfo) {
                isDisplayingARInfo = true;
                fadeLeaderboard(promptView);
                handler.postDelayed(() -> {
                    TextView backText = promptView.findViewById(R.id.dialog_leaderboard_back);
                    switch (type) {
                        case GAME_AR_CONES:
                            backText.setText(R.string.cone_ar);
                            break;
                        case GAME_AR_SHOOTOUT:
                            backText.setText(R.string.goalie_extra);
                            break;
                    }
                    AutofitHelper.create(backText);
                    backText.setMovementMethod(new ScrollingMovementMethod());
                    backText.setTypeface(AppSettings.getBonnFontRegular());
                }, 300);
                promptView.findViewById(R.id.btn_game_rules).setBackground(getDrawable(R.drawable.btn_miniback_sx));
            } else {
                unfadeLeaderboard(promptView);
                isDisplayingARInfo = false;
                promptView.findViewById(R.id.btn_game_rules).setBackground(getDrawable(R.drawable.btn_rules));
                ((TextView) promptView.findViewById(R.id.dialog_leaderboard_back)).setText("");
            }
        });

        Button btn_start_game = promptView.findViewById(R.id.btn_start_game);
        btn_start_game.setTypeface(AppSettings.getBonnFontRegular());

        Button btn_cancel_game = promptView.findViewById(R.id.btn_cancel_game);
        btn_cancel_game.setTypeface(AppSettings.getBonnFontRegular());
        btn_cancel_game.setOnClickListener(view -> {
            arGameDialog.dismiss();
        });

        final TextView goldUserName = promptView.findViewById(R.id.txt_name_gold);
        goldUserName.setTypeface(AppSettings.getBonnFontRegular());
        final TextView silverUserName = promptView.findViewById(R.id.txt_name_silver);
        silverUserName.setTypeface(AppSettings.getBonnFontRegular());
        final TextView bronzeUserName = promptView.findViewById(R.id.txt_name_bronze);
        bronzeUserName.setTypeface(AppSettings.getBonnFontRegular());

        final TextView goldPoints = promptView.findViewById(R.id.txt_points_gold);
        final TextView silverPoints = promptView.findViewById(R.id.txt_points_silver);
        final TextView bronzePoints = promptView.findViewById(R.id.txt_points_bronze);
        goldPoints.setTypeface(AppSettings.getBonnFontRegular());
        silverPoints.setTypeface(AppSettings.getBonnFontRegular());
        bronzePoints.setTypeface(AppSettings.getBonnFontRegular());

        final ImageView goldUserImage = promptView.findViewById(R.id.leaderboard_row_profile_pic_gold);
        final ImageView silverUserImage = promptView.findViewById(R.id.leaderboard_row_profile_pic_silver);
        final ImageView bronzeUserImage = promptView.findViewById(R.id.leaderboard_row_profile_pic_bronze);

        final FrameLayout frameLayout = promptView.findViewById(R.id.scanner_layout);

        // An array rather than local ints, because the result lambdas below write into it. The
        // same object is handed to the game on start.
        final int[] leaders = {0, 0, 0};
        switch (type) {
            case GAME_AR_CONES:
                title.setText(R.string.box_training);
                gameType.setImageDrawable(getDrawable(R.drawable.cones_bb_icon));
                // Results fill gold, silver and bronze in the order the server sends them. With
                // two results, leaders becomes {first, second, 0}, and the bronze slot keeps the
                // layout's text.
                restHelper.getConesResults(results -> {
                    if (results.size() > 0) {
                        results.get(0).assignProfilePicture(goldUserImage);
                        goldUserName.setText(results.get(0).fName + System.lineSeparator() + results.get(0).lName);
                        goldPoints.setText(results.get(0).score + " " + getString(R.string.cones));
                        leaders[0] = results.get(0).score;
                    }
                    if (results.size() > 1) {
                        results.get(1).assignProfilePicture(silverUserImage);
                        silverUserName.setText(results.get(1).fName + System.lineSeparator() + results.get(1).lName);
                        silverPoints.setText(results.get(1).score + " " + getString(R.string.cones));
                        leaders[1] = results.get(1).score;
                    }
                    if (results.size() > 2) {
                        results.get(2).assignProfilePicture(bronzeUserImage);
                        bronzeUserName.setText(results.get(2).fName + System.lineSeparator() + results.get(2).lName);
                        bronzePoints.setText(results.get(2).score + " " + getString(R.string.cones));
                        leaders[2] = results.get(2).score;
                    }
                });
                break;
            case GAME_AR_SHOOTOUT:
                title.setText(R.string.goalie_training);
                gameType.setImageDrawable(getDrawable(R.drawable.game_ar_red));
                restHelper.getGoalieResults(results -> {
                    if (results.size() > 0) {
                        results.get(0).assignProfilePicture(goldUserImage);
                        goldUserName.setText(results.get(0).fName + System.lineSeparator() + results.get(0).lName);
                        goldPoints.setText(results.get(0).score + " " + getString(R.string.saves));
                        leaders[0] = results.get(0).score;
                    }
                    if (results.size() > 1) {
                        results.get(1).assignProfilePicture(silverUserImage);
                        silverUserName.setText(results.get(1).fName + System.lineSeparator() + results.get(1).lName);
                        silverPoints.setText(results.get(1).score + " " + getString(R.string.saves));
                        leaders[1] = results.get(1).score;
                    }
                    if (results.size() > 2) {
                        results.get(2).assignProfilePicture(bronzeUserImage);
                        bronzeUserName.setText(results.get(2).fName + System.lineSeparator() + results.get(2).lName);
                        bronzePoints.setText(results.get(2).score + " " + getString(R.string.saves));
                        leaders[2] = results.get(2).score;
                    }
                });
                break;
        }
        AutofitHelper.create(content);
        arGameDialog = builder.create();
        arGameDialog.setCanceledOnTouchOutside(false);
        arGameDialog.show();
        arGameDialog.getWindow().setLayout(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        // Set after show and reads leaders at tap time. Results that arrive before the tap are
        // passed on; a tap before any result passes zeros.
        btn_start_game.setOnClickListener(v -> {
            arGameDialog.dismiss();
            if (type == GAME_AR_CONES) {
                startARCones(leaders);
            } else if (type == GAME_AR_SHOOTOUT) {
                startARShootout(leaders);
            }
        });
    }

    /**
     * Fades all five views of each medal row to transparent over 300 ms. Only alpha changes, so
     * the views keep their place in the layout.
     */
    private void fadeLeaderboard(View promptView) {
        promptView.findViewById(R.id.leaderboard_row_profile_back_gold).animate().alpha(0f).setDuration(300).start();
        promptView.findViewById(R.id.leaderboard_row_profile_pic_gold).animate().alpha(0f).setDuration(300).start();
        promptView.findViewById(R.id.player_position_gold).animate().alpha(0f).setDuration(300).start();
        promptView.findViewById(R.id.txt_name_gold).animate().alpha(0f).setDuration(300).start();
        promptView.findViewById(R.id.txt_points_gold).animate().alpha(0f).setDuration(300).start();

        promptView.findViewById(R.id.leaderboard_row_profile_back_silver).animate().alpha(0f).setDuration(300).start();
        promptView.findViewById(R.id.leaderboard_row_profile_pic_silver).animate().alpha(0f).setDuration(300).start();
        promptView.findViewById(R.id.player_position_silver).animate().alpha(0f).setDuration(300).start();
        promptView.findViewById(R.id.txt_name_silver).animate().alpha(0f).setDuration(300).start();
        promptView.findViewById(R.id.txt_points_silver).animate().alpha(0f).setDuration(300).start();

        promptView.findViewById(R.id.leaderboard_row_profile_back_bronze).animate().alpha(0f).setDuration(300).start();
        promptView.findViewById(R.id.leaderboard_row_profile_pic_bronze).animate().alpha(0f).setDuration(300).start();
        promptView.findViewById(R.id.player_position_bronze).animate().alpha(0f).setDuration(300).start();
        promptView.findViewById(R.id.txt_name_bronze).animate().alpha(0f).setDuration(300).start();
        promptView.findViewById(R.id.txt_points_bronze).animate().alpha(0f).setDuration(300).start();
    }

    /**
     * Mirror of fadeLeaderboard, back to full opacity.
     */
    private void unfadeLeaderboard(View promptView) {
        promptView.findViewById(R.id.leaderboard_row_profile_back_gold).animate().alpha(1f).setDuration(300).start();
        promptView.findViewById(R.id.leaderboard_row_profile_pic_gold).animate().alpha(1f).setDuration(300).start();
        promptView.findViewById(R.id.player_position_gold).animate().alpha(1f).setDuration(300).start();
        promptView.findViewById(R.id.txt_name_gold).animate().alpha(1f).setDuration(300).start();
        promptView.findViewById(R.id.txt_points_gold).animate().alpha(1f).setDuration(300).start();

        promptView.findViewById(R.id.leaderboard_row_profile_back_silver).animate().alpha(1f).setDuration(300).start();
        promptView.findViewById(R.id.leaderboard_row_profile_pic_silver).animate().alpha(1f).setDuration(300).start();
        promptView.findViewById(R.id.player_position_silver).animate().alpha(1f).setDuration(300).start();
        promptView.findViewById(R.id.txt_name_silver).animate().alpha(1f).setDuration(300).start();
        promptView.findViewById(R.id.txt_points_silver).animate().alpha(1f).setDuration(300).start();

        promptView.findViewById(R.id.leaderboard_row_profile_back_bronze).animate().alpha(1f).setDuration(300).start();
        promptView.findViewById(R.id.leaderboard_row_profile_pic_bronze).animate().alpha(1f).setDuration(300).start();
        promptView.findViewById(R.id.player_position_bronze).animate().alpha(1f).setDuration(300).start();
        promptView.findViewById(R.id.txt_name_bronze).animate().alpha(1f).setDuration(300).start();
        promptView.findViewById(R.id.txt_points_bronze).animate().alpha(1f).setDuration(300).start();
    }

    /**
     * Slides the avatar drawer in by pinning its end to the parent's end and animating the
     * constraint change. It then starts the scan and closes the list after SCAN_DURATION. When the
     * transition ends or is cancelled, the radar button is enabled again with a listener that
     * closes the list.
     */
    private void revealAvatarListAndStartScanning() {
        ConstraintSet newConstraints = new ConstraintSet();
        LayoutInflater inflater = LayoutInflater.from(this);

        ConstraintLayout root = findViewById(R.id.root);
        newConstraints.clone(root);
        ConstraintSet openConstraints = new ConstraintSet();
        openConstraints.clone(root);
        // The start constraint is cleared first; with both sides set, the drawer would not move to
        // the end.
        openConstraints.clear(R.id.layout_avatars_list, ConstraintSet.START);
        openConstraints.connect(R.id.layout_avatars_list, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);


        Transition transition = new AutoTransition();
        transition.addListener(new Transition.TransitionListener() {
            @Override
            public void onTransitionStart(Transition transition) {
                // The frame fades in while the list itself stays invisible until addAvatar shows
                // it. Until then only the progress bar and the radar move.
                findViewById(R.id.drawer_avatars_list_frame).animate().alpha(1).setDuration(getResources().getInteger(R.integer.push_anim_duration)).start();
                findViewById(R.id.drawer_avatars_list_frame).setVisibility(View.VISIBLE);
                findViewById(R.id.drawer_avatars_list).setVisibility(View.INVISIBLE);
                findViewById(R.id.scan_progress_bar).animate().alpha(1).setDuration(getResources().getInteger(R.integer.push_anim_duration)).start();
                findViewById(R.id.scan_progress_bar).setVisibility(View.VISIBLE);
                startRadarAnimation();
            }

            @Override
            public void onTransitionEnd(Transition transition) {
                // Ended and cancelled transitions both re-enable the button, so it is never left
                // disabled.
                findViewById(R.id.btn_scan_ble).setClickable(true);
                findViewById(R.id.btn_scan_ble).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.setClickable(false);
                        hideListAndStopScanning();
                    }
                });
            }

            @Override
            public void onTransitionCancel(Transition transition) {
                findViewById(R.id.btn_scan_ble).setClickable(true);
                findViewById(R.id.btn_scan_ble).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.setClickable(false);
                        hideListAndStopScanning();
                    }
                });
            }

            @Override
            public void onTransitionPause(Transition transition) {

            }

            @Override
            public void onTransitionResume(Transition transition) {

            }
        });
        transition.setDuration(getResources().getInteger(R.integer.push_anim_duration));
        TransitionManager.beginDelayedTransition(root, transition);
        openConstraints.applyTo(root);
        // The scan starts while the drawer is still moving.
        scanForAdvertisers();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideListAndStopScanning();
            }
        }, SCAN_DURATION);
    }

    /**
     * Loops the scan-line rotation. The linear interpolator keeps the speed even, and
     * hideListAndStopScanning clears the animation.
     */
    private void startRadarAnimation() {
        ImageView scanLine = findViewById(R.id.scan_line);
        rotateRadar = AnimationUtils.loadAnimation(this, R.anim.rotate_infinite);
        rotateRadar.setFillAfter(true);
        rotateRadar.setInterpolator(new LinearInterpolator());
        scanLine.startAnimation(rotateRadar);
    }

    /**
     * Returns true only when fine location is already granted. Otherwise it asks and returns false
     * at once; the answer arrives later in onRequestPermissionsResult.
     */
    public boolean checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a reason should be shown, an explanation dialog comes first and
            // its OK button makes the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                new AlertDialog.Builder(this)
                        .setTitle("Location Permissions")
                        .setMessage("Provide location permissions")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
                            }
                        })
                        .create()
                        .show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Reverse of the reveal. The drawer's start is pinned to an anchor view so it slides out, the
     * radar stops, and the scan stops. At the end of the transition the radar button reopens the
     * list on tap.
     */
    private void hideListAndStopScanning() {
        ConstraintSet newConstraints = new ConstraintSet();
        LayoutInflater inflater = LayoutInflater.from(this);

        ConstraintLayout root = findViewById(R.id.root);
        newConstraints.clone(root);
        ConstraintSet closeConstraints = new ConstraintSet();
        closeConstraints.clone(root);
        // The end constraint is cleared so that the drawer can follow the anchor.
        closeConstraints.clear(R.id.layout_avatars_list, ConstraintSet.END);
        closeConstraints.connect(R.id.layout_avatars_list, ConstraintSet.START, R.id.aux_view_avatar_drawer_open_start, ConstraintSet.START);

        Transition transition = new AutoTransition();
        transition.addListener(new Transition.TransitionListener() {
            @Override
            public void onTransitionStart(Transition transition) {
                findViewById(R.id.drawer_avatars_list_frame).animate().alpha(0).setDuration(getResources().getInteger(R.integer.push_anim_duration)).start();
                findViewById(R.id.drawer_avatars_list).setVisibility(View.GONE);
                ProgressBar scanningProgressBar = findViewById(R.id.scan_progress_bar);
                // The progress bar fades only if it is still visible, which means no avatar
                // arrived during the scan.
                if(scanningProgressBar.getVisibility() == View.VISIBLE) {
                    findViewById(R.id.scan_progress_bar).animate().alpha(0).setDuration(getResources().getInteger(R.integer.push_anim_duration)).start();
                }
            }

            @Override
            public void onTransitionEnd(Transition transition) {
                findViewById(R.id.btn_scan_ble).setClickable(true);
                findViewById(R.id.btn_scan_ble).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.setClickable(false);
                        revealAvatarListAndStartScanning();
                    }
                });
            }

            @Override
            public void onTransitionCancel(Transition transition) {
                findViewById(R.id.btn_scan_ble).setClickable(true);
                findViewById(R.id.btn_scan_ble).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.setClickable(false);
                        revealAvatarListAndStartScanning();
                    }
                });
            }

            @Override
            public void onTransitionPause(Transition transition) {

            }

            @Override
            public void onTransitionResume(Transition transition) {

            }
        });
        transition.setDuration(getResources().getInteger(R.integer.push_anim_duration));
        TransitionManager.beginDelayedTransition(root, transition);
        closeConstraints.applyTo(root);
        findViewById(R.id.scan_line).clearAnimation();
        // A stop that throws IllegalStateException is taken to mean Bluetooth is off, handled as
        // in scanForAdvertisers.
        try {
            if (bleHelper != null) bleHelper.stopScanning();
        } catch (IllegalStateException ex) {
            Toast.makeText(this, "Bluetooth turned off", Toast.LENGTH_SHORT).show();
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 1);
        }
    }

    /**
     * Stores the opponent, tells the socket that this member accepts, and shows the waiting
     * countdown until the duel's first question arrives.
     */
    public void acceptChallenge(User opponent) {
        AppSettings.getInstance().setOpponent(opponent);
        socketHelper.acceptChallenge(opponent.memberID);
        showAcceptChallengeDialog(opponent);
    }

    /**
     * Counts down the accept window and closes the dialog 1.5 s after time runs out. An incoming
     * question closes it earlier.
     */
    private void showAcceptChallengeDialog(User user) {
        if (challengeAcceptDialog != null && challengeAcceptDialog.isShowing())
            challengeAcceptDialog.dismiss();
        // 30000 / 1000f = 30 seconds.
        challengeAcceptTimeLeft = (int) (CHALLENGE_ACCEPT_TIMEOUT_MILLIS / 1000f);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.SwapDialog);
        View promptView = this.getLayoutInflater().inflate(R.layout.dialog_challenge_timeout, null);

        TextView name = promptView.findViewById(R.id.text_challenger);
        name.setTypeface(AppSettings.getBonnFontRegular());
        name.setText(user.fullName);
        TextView countDown = promptView.findViewById(R.id.text_countdown);
        countDown.setTypeface(AppSettings.getBonnFontRegular());
        ImageView image = promptView.findViewById(R.id.image_challenger_profile);
        user.assignProfilePicture(image);
        // Each tick prints the current value and then lowers it, so the ticks show 00:30, 00:29
        // and onward. The %02d pads single digits, so 5 prints as 05.
        CountDownTimer timeall = new CountDownTimer(CHALLENGE_ACCEPT_TIMEOUT_MILLIS, 1000) {

            public void onTick(long millisUntilFinished) {

                countDown.setText(String.format(getString(R.string.waiting_opponent) + System.lineSeparator() + String.format("00:%02d", challengeAcceptTimeLeft)));
                challengeAcceptTimeLeft--;

            }

            @Override
            public void onFinish() {

                // The dialog stays up for 1.5 s to show this text before closing.
                countDown.setText(R.string.opponent_did_not_accept);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        challengeAcceptDialog.dismiss();
                    }
                }, 1500);

            }

        }.start();

        builder.setView(promptView);
        challengeAcceptDialog = builder.create();
        challengeAcceptDialog.setCanceledOnTouchOutside(false);
        challengeAcceptDialog.show();
        challengeAcceptDialog.getWindow().setLayout(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Prompt for an incoming challenge. Accept and decline use the shared handlers above.
     */
    public void showChallengeDialog(User user) {
        if (challengeDialog != null && challengeDialog.isShowing()) challengeDialog.dismiss();
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomDialog);
        View promptView = this.getLayoutInflater().inflate(R.layout.dialog_challenge, (ViewGroup) findViewById(R.id.root), false);

        TextView name = promptView.findViewById(R.id.text_challenger);
        name.setTypeface(AppSettings.getBonnFontRegular());
        name.setText(user.fullName);
        name.setMaxLines(2);
        AutofitHelper.create(name);

        TextView dialogText = promptView.findViewById((R.id.dialog_text));
        dialogText.setTypeface(AppSettings.getBonnFontRegular());
        dialogText.setMaxLines(2);
        AutofitHelper.create(dialogText);

        Button btn_accept_challenge = promptView.findViewById(R.id.btn_accept_challenge);
        Button btn_decline_challenge = promptView.findViewById(R.id.btn_decline_challenge);
        btn_accept_challenge.setSingleLine();
        btn_accept_challenge.setTypeface(AppSettings.getBonnFontRegular());
        AutofitHelper.create(btn_accept_challenge);
        btn_decline_challenge.setSingleLine();
        btn_decline_challenge.setTypeface(AppSettings.getBonnFontRegular());
        AutofitHelper.create(btn_decline_challenge);

        btn_accept_challenge.setOnClickListener(onAcceptChallenge);
        btn_decline_challenge.setOnClickListener(onDeclineChallenge);
        ImageView image = promptView.findViewById(R.id.image_challenger_profile);
        user.assignProfilePicture(image);
        builder.setView(promptView);
        // Neither back nor an outside touch closes it, so the user must accept or decline.
        builder.setCancelable(false);
        challengeDialog = builder.create();
        challengeDialog.setCanceledOnTouchOutside(false);
        challengeDialog.show();
        challengeDialog.getWindow().setLayout(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Hides the header, then adds a ChallengeFragment for question 0. The fragment slides in from
     * the left, and its entry start hides the map. amIChallenger tells the fragment which side
     * this player is on.
     */
    void startChallenge(boolean amIChallenger) {
        headerFragment.setExitTransition(new Fade());
        getSupportFragmentManager().beginTransaction().hide(headerFragment).commit();
        Bundle bundle = new Bundle();
        // Question 0 is the first question; nextChallengeQuestion passes the later indexes.
        bundle.putBoolean("is_challenger", amIChallenger);
        bundle.putInt("question_index", 0);
        curChallengeFragment = new ChallengeFragment();
        curChallengeFragment.setArguments(bundle);
        // The shared-element transition moves the common panels when a later question replaces
        // this fragment.
        SharedTransition datTra = new SharedTransition();
        Transition goRight = new Slide(Gravity.LEFT);
        goRight.setInterpolator(new DecelerateInterpolator());
        goRight.setDuration(500);
        goRight.addListener(new Transition.TransitionListener() {
            @Override
            public void onTransitionStart(Transition transition) {

                mapContentLayout.setVisibility(View.GONE);
            }

            @Override
            public void onTransitionEnd(Transition transition) {

            }

            @Override
            public void onTransitionCancel(Transition transition) {

            }

            @Override
            public void onTransitionPause(Transition transition) {

            }

            @Override
            public void onTransitionResume(Transition transition) {

            }
        });
        Transition goLeft = new Fade();
        goLeft.setDuration(500);

        curChallengeFragment.setEnterTransition(goRight);
        curChallengeFragment.setExitTransition(goLeft);
        curChallengeFragment.setSharedElementEnterTransition(datTra);
        curChallengeFragment.setSharedElementReturnTransition(datTra);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.challengecontainer, curChallengeFragment)
                    .commit();
    }

    /**
     * After 500 ms, replaces the current duel fragment with one for questionId that carries both
     * scores. Ten views of the old fragment are mapped to shared names so the panels carry across.
     * someView must be the old fragment's view and must hold all these ids.
     */
    public void nextChallengeQuestion(final View someView, final boolean challenger, int questionId, int correctPlayer, int correctOpponent) {
        final Bundle bundle = new Bundle();
        bundle.putBoolean("is_challenger", challenger);
        bundle.putInt("question_index", questionId);
        bundle.putInt("my_score", correctPlayer);
        bundle.putInt("opponent_score", correctOpponent);

        // The delay lets the old question stay visible briefly before it is replaced.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                newChallengeFragment = new ChallengeFragment();
                newChallengeFragment.setArguments(bundle);
                View challengeBack = someView.findViewById(R.id.layout_challenge_back);

                View rightProfileFrameBack = someView.findViewById(R.id.challenge_profile_right_back);
                View rightProfileFirstName = someView.findViewById(R.id.challenge_my_first_name);
                View rightProfile = someView.findViewById(R.id.challenge_profile_right);
                View rightProfileLastName = someView.findViewById(R.id.challenge_my_last_name);
                View questionProfileFrameBack = someView.findViewById(R.id.challenge_question_back);
                View leftProfileFrameBack = someView.findViewById(R.id.challenge_profile_left_back);
                View leftProfileFirstName = someView.findViewById(R.id.challenge_opponent_first_name);
                View leftProfile = someView.findViewById(R.id.challenge_profile_left);
                View leftProfileLastName = someView.findViewById(R.id.challenge_opponent_last_name);
                SharedTransition datTra = new SharedTransition();
                Transition goRight = new Explode();
                goRight.setInterpolator(new DecelerateInterpolator());
                goRight.setStartDelay(500);
                goRight.setDuration(500);
                Transition goLeft = new Fade();
                goLeft.setDuration(500);
                newChallengeFragment.setEnterTransition(goRight);
                newChallengeFragment.setExitTransition(goLeft);
                newChallengeFragment.setSharedElementEnterTransition(datTra);
                newChallengeFragment.setSharedElementReturnTransition(datTra);
                // Replace removes the previous question fragment. The names must match the
                // transition names in the new fragment's layout, or those views do not carry
                // across.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.challengecontainer, newChallengeFragment)
                        .addSharedElement(challengeBack, "challengeBack")
                        .addSharedElement(rightProfileFrameBack, "challengeProfileRightBack")
                        .addSharedElement(rightProfile, "challengeProfileRight")
                        .addSharedElement(rightProfileFirstName, "challengeProfileRightFirstName")
                        .addSharedElement(rightProfileLastName, "challengeProfileRightLastName")
                        .addSharedElement(questionProfileFrameBack, "challengeQuestionBack")
                        .addSharedElement(leftProfileFrameBack, "challengeProfileLeftBack")
                        .addSharedElement(leftProfile, "challengeProfileLeft")
                        .addSharedElement(leftProfileFirstName, "challengeProfileLeftFirstName")
                        .addSharedElement(leftProfileLastName, "challengeProfileLeftLastName")
                        .commit();
            }
        }, 500);
    }

    /**
     * Removes the last question fragment with a slide to the right that shows the map. It then
     * stops BLE advertising and scanning, restores the map's socket listener, adds DUEL_WON_POINTS
     * (500) if the duel was won, and shows the header.
     */
    public void finishChallenge(boolean bonusForDuelWon) {
        if (newChallengeFragment != null && newChallengeFragment.isAdded()) {
            Transition goRight = new Slide(Gravity.RIGHT);
            goRight.addListener(new Transition.TransitionListener() {
                @Override
                public void onTransitionStart(Transition transition) {

                    mapContentLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onTransitionEnd(Transition transition) {

                }

                @Override
                public void onTransitionCancel(Transition transition) {

                }

                @Override
                public void onTransitionPause(Transition transition) {

                }

                @Override
                public void onTransitionResume(Transition transition) {

                }
            });
            newChallengeFragment.setExitTransition(goRight);
            getSupportFragmentManager().beginTransaction().remove(newChallengeFragment).commit();
        }
        // bleHelper is read without a null check, so BLE must have been set up before a duel ends.
        if (bleHelper.isAdvertising()) stopAdvertising();
        if (bleHelper.isScanning()) hideListAndStopScanning();
        // The map's listener takes the socket back, so later member info lands in the scan list
        // again.
        socketHelper.setOnMemberInfoReceivedListener(memberInfoReceivedListener);
        if (bonusForDuelWon) {
            addUserPoints(DUEL_WON_POINTS);
        }
        getSupportFragmentManager().beginTransaction().show(headerFragment).commit();
    }

    /**
     * Adds the points to the stored total, shows the new total in the header, plays a sound, and
     * shows a points popup; tapping the popup opens the leaderboard.
     */
    private void addUserPoints(int points) {
        app.addUserPoints(points);
        headerFragment.setPoints(app.getUserPoints());
        // A new MediaPlayer is created for each award.
        MediaPlayer mp = MediaPlayer.create(this, R.raw.got_points);
        mp.start();
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomDialog);
        View promptView = this.getLayoutInflater().inflate(R.layout.dialog_points, (ViewGroup) findViewById(R.id.root), false);
        builder.setView(promptView);

        TextView text = promptView.findViewById(R.id.dialog_points_txt);
        text.setSingleLine();
        text.setTypeface(AppSettings.getBonnFontBold());
        text.setText(String.valueOf(points));
        AutofitHelper.create(text);
        // clicking the dialog opens the leaderboard
        final AlertDialog alertDialog = builder.create();
        promptView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                showLeaderboard();
            }
        });
        alertDialog.show();
        alertDialog.getWindow().setLayout(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Graph request for the user's profile picture with redirect false, so the reply is JSON
     * holding data.url rather than the image itself. The URL is loaded into the header's picture
     * view.
     */
    final GraphRequest CreateRequest() {
        Bundle param = new Bundle();
        // Without this the endpoint answers with the image instead of JSON, and the data.url read
        // below would fail.
        param.putBoolean( "redirect", false );
        return new GraphRequest(accessToken, "/" + accessToken.getUserId() + "/picture",
                param,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        try {
                            if (response.getJSONObject() != null) {
                                app.getPicasso().load(response.getJSONObject().getJSONObject("data").getString("url"))
                                        .into((ImageView) headerFragment.getView().findViewById(R.id.img_profile_pic));
                                AppSettings.getInstance().getMyUser().assignProfilePicture((ImageView) headerFragment.getView().findViewById(R.id.img_profile_pic));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace(); }
                    }
                });
    }

    /**
     * Asks Graph for first_name and last_name only and writes them into the header. When a Profile
     * is cached, the id, names and a 300 x 300 picture URL are also kept in fields and in
     * AppSettings.
     */
    final void setFacebookData() {
        GraphRequest request = GraphRequest.newMeRequest(
                accessToken,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        try {
                            Log.i("Response", response.toString());

                            String firstName = response.getJSONObject().getString("first_name");
                            String lastName = response.getJSONObject().getString("last_name");

                            ((TextView) headerFragment.getView().findViewById(R.id.text_firstname)).setText(firstName);
                            ((TextView) headerFragment.getView().findViewById(R.id.text_lastname)).setText(lastName);
                            // The name fields come from the Graph reply, but the id and picture
                            // come only from the cached Profile, so they stay unset when it is
                            // null.
                            Profile profile = Profile.getCurrentProfile();
                            if (profile != null) {
                                fbId = profile.getId();
                                String link = profile.getLinkUri().toString();
                                fbFirstName = profile.getFirstName();
                                fbLastName = profile.getLastName();
                                fbPic = profile.getProfilePictureUri(300, 300).toString();
                                AppSettings.getInstance().setFacebookInfo(fbFirstName, fbLastName, fbId, fbPic);
                            }
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
        Bundle parameters = new Bundle();
        // Only these two fields are requested, so they are the only ones the reply holds.
        parameters.putString("fields", "first_name,last_name");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Shows a pending share dialog once and starts location tracking. It fetches the current event
     * 3 s later; each resume schedules another fetch.
     */
    @Override
    protected void onResume() {

        // The flag is cleared after showing, so the dialog appears once per won shootout.
        if (show_share_dialog) {
            showShareDialog();
            show_share_dialog = false;
        }

        if (!DEBUG_MODE_NO_SCAN_NO_EVENT) {

            // The manager is created on the first resume and restarted on each later one, matching
            // the stop in onPause.
            if (domeLocationManager == null) domeLocationManager = new DomeLocationManager(this);
            if (!domeLocationManager.isStarted()) domeLocationManager.start(this);

        }

        updateTimestampRunning = false;
        // The event callback needs restHelper, which onCreate set up before the first resume.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                restHelper.getEvent(onEventReceivedListener);
            }
        }, 3000);

        super.onResume();
    }

    /**
     * Stops location tracking. When BLE exists, it closes the scan list and stops advertising even
     * if neither was running.
     */
    @Override
    protected void onPause() {

        if (!DEBUG_MODE_NO_SCAN_NO_EVENT) {
            if (domeLocationManager != null && domeLocationManager.isStarted())
                domeLocationManager.stop();
        }

        // Both calls run together so that no BLE activity outlives the screen.
        if (bleHelper != null) {
            hideListAndStopScanning();
            stopAdvertising();
        }

        super.onPause();
    }

    /**
     * Asks for the map leaderboard of this member. The answer fills the header and the list
     * through onMapLeaderboardReceivedListener.
     */
    private void updateLeaderboard() {
        if (DEBUG_MODE_NO_SCAN_NO_EVENT)
            return;
        restHelper.getMapLeaderboard(AppSettings.getMemberID(), onMapLeaderboardReceivedListener);
    }

    public static long getApp_timestamp() {
        return app_timestamp;
    }

    /**
     * Opens the watch site without extras.
     */
    void showWatchSiteActivity() {
        Intent intent =
                new Intent(this,
                        WatchSiteActivity.class);

        startActivity(intent);

    }

    /**
     * Opens the watch site with a title and content in the extras.
     */
    void showWatchSiteActivity(String title, String content) {

        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("content", content);

        Intent intent =
                new Intent(this,
                        WatchSiteActivity.class);

        intent.putExtras(bundle);

        startActivity(intent);

    }

    /**
     * Restores the Bluetooth name saved by setDeviceName when the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (gpsIndoorLocationProvider != null && gpsIndoorLocationProvider.isStarted()) {
            gpsIndoorLocationProvider.stop();
        }

        // Runs after super.onDestroy; a name is restored only if setDeviceName had saved one.
        restoreDeviceName();
    }

    /**
     * Builds the PendingIntent for GeofenceTransitionsIntentService on first use.
     */
    private PendingIntent getGeofencePendingIntent() {
        // Reuse the PendingIntent if we already have it.
        if (mGeofencePendingIntent != null) {
            return mGeofencePendingIntent;
        }
        Intent intent = new Intent(this, GeofenceTransitionsIntentService.class);
        // Request code 0 with FLAG_UPDATE_CURRENT: an existing matching PendingIntent is kept and
        // its extras updated.
        mGeofencePendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.
                FLAG_UPDATE_CURRENT);
        return mGeofencePendingIntent;
    }

    /**
     * Acts only for MY_PERMISSION_ACCESS_FINE_LOCATION. A grant opens the watch, and a denial
     * shows the site with the location message. An empty result, as when the request is
     * interrupted, does neither.
     */
    public void onRequestPermissionsResult_WATCH(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        if (requestCode == MY_PERMISSION_ACCESS_FINE_LOCATION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openWatch();
            }

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {

                showWatchSiteActivity(getResources().getString(R.string.location_services_not_enabled_title), getResources().getString(R.string.location_services_not_enabled));
            }

        }
    }

    /**
     * Settings dialog with close, terms, privacy and share buttons; a tap on the body also closes
     * it. Terms and privacy fetch HTML by key and show it in the HTML fragment, which closes this
     * dialog.
     */
    void showSettingsDialog() {


        if (settingsDialog != null && settingsDialog.isShowing()) settingsDialog.dismiss();

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomDialog);
        View promptView = this.getLayoutInflater().inflate(R.layout.dialog_settings, null);
        builder.setView(promptView);

        TextView dialogTitle = promptView.findViewById(R.id.dialog_title);
        dialogTitle.setTypeface(AppSettings.getBonnFontRegular());

        final AlertDialog alertDialog = builder.create();

        // Kept in a field so that the next call can dismiss it before building another.
        settingsDialog = alertDialog;

        promptView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });


        Button btn_close = promptView.findViewById(R.id.btn_close);
        btn_close.setTypeface(AppSettings.getBonnFontRegular());
        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        Button btn_termsOfUse = promptView.findViewById(R.id.btn_terms_of_use);

        // get_terms and get_privacy are the keys RestHelper fetches the HTML by.
        btn_termsOfUse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                restHelper.getHTML(new RestHelper.OnHtmlResponseListener() {
                    @Override
                    public void onContentReceived(final String htmlContent) {

                        showHtmlTextDialog(
                                getResources().getString(R.string.terms_of_use_title),
                                htmlContent,
                                alertDialog
                        );

                    }
                }, "get_terms");

            }
        });
        btn_termsOfUse.setTypeface(AppSettings.getBonnFontRegular());

        Button btn_privacyPolicy = promptView.findViewById(R.id.btn_privacy_policy);
        btn_privacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restHelper.getHTML(new RestHelper.OnHtmlResponseListener() {
                    @Override
                    public void onContentReceived(final String htmlContent) {
                        showHtmlTextDialog(
                                getResources().getString(R.string.privacy_policy),
                                htmlContent,
                                alertDialog
                        );
                    }

                }, "get_privacy");
            }
        });
        btn_privacyPolicy.setTypeface(AppSettings.getBonnFontRegular());

        TextView poweredBy = promptView.findViewById(R.id.txt_powered_by);
        poweredBy.setTypeface(AppSettings.getBonnFontRegular());

        // The share button gets the share link and the invite quote.
        ShareButton shareButton = promptView.findViewById(R.id.sharebutton);
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(getString(R.string.share_link)))
                .setQuote(getString(R.string.invite_text))
                .build();
        shareButton.setShareContent(content);

        alertDialog.show();
        alertDialog.getWindow().setLayout(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
    }


    /**
     * Shows the HTML fragment with a listener that hides it and one that reopens settings, then
     * dismisses the settings dialog it came from.
     */
    void showHtmlTextDialog(String title, String htmlTxt, final AlertDialog alertDialog) {

        showHtmlTextDialog(
                htmlDialog,
                findViewById(R.id.container_html),
                title,
                htmlTxt,
                new HTMLTextFragment.OnHideFragmentListener() {
                    @Override
                    public void OnHideFragment(Activity activity) {
                        hideHtmlTextDialog(findViewById(R.id.container_html));
                    }
                },
                new HTMLTextFragment.OnShowPreviousScreenListener() {
                    @Override public void OnShowPreviousScreen(Activity activity) {
                        showSettingsDialog();
                    }
                }
        );

        // The settings dialog closes after the fragment is shown; the previous-screen listener
        // brings it back.
        alertDialog.dismiss();

    }

    /**
     * Uses this activity's fragment manager.
     */
    void showHtmlTextDialog(HTMLTextFragment htmlDialogIn, View container,
                            String title,
                            String htmlTxt,
                            HTMLTextFragment.OnHideFragmentListener hideFragmentListener
                            , HTMLTextFragment.OnShowPreviousScreenListener onShowPreviousScreenListener
    ) {

        showHtmlTextDialog(getSupportFragmentManager(), htmlDialogIn, container, title, htmlTxt, hideFragmentListener, onShowPreviousScreenListener);

    }


    /**
     * The fragment gets its content and listeners before the transaction shows it.
     */
    void showHtmlTextDialog(FragmentManager fragmentManager, HTMLTextFragment htmlDialogIn, View container,
                            String title,
                            String htmlTxt,
                            HTMLTextFragment.OnHideFragmentListener onHideFragmentListener
                            , HTMLTextFragment.OnShowPreviousScreenListener OnShowPreviousScreenListener
    ) {

        htmlDialogIn.show(title, htmlTxt, OnShowPreviousScreenListener, onHideFragmentListener);

        fragmentManager.beginTransaction().show(htmlDialogIn).commit();

    }

    /**
     * Hides the activity's HTML fragment with a transaction.
     */
    void hideHtmlTextDialog(View container) {
        getSupportFragmentManager().beginTransaction().hide(htmlDialog).commit();
    }

    /**
     * Hides through the fragment's own hide listener, which is whichever listener it was last
     * shown with.
     */
    void hideHtmlTextDialogRespectSettings() {
        htmlDialog.getOnHideFragmentListener().OnHideFragment(this);
    }

    /**
     * Read by other classes to follow the watch-button state.
     */
    public boolean isBlockWatchButton() {
        return blockWatchButton;
    }

    public boolean isCooldownWatchButton() {
        return cooldownWatchButton;
    }

    /**
     * Uses no known location; openWatchCapacityOK then falls back to the manager's last one.
     */
    public void openWatch()
    {
        openWatch(null);
    }

    /**
     * Blocks the button, shows a spinner and starts a capacity check. An answer within two seconds
     * unblocks the button. No capacity sets a 15-minute cooldown and shows the site; capacity left
     * goes on to openWatchCapacityOK. With no answer after two seconds, the listener is dropped
     * and the watch site opens, so an answer at 2.5 s is ignored.
     */
    public void openWatch(final IndoorLocation location)
    {
        // block it for 2 seconds and request the capacity left
        blockWatchButton = true;
        findViewById(R.id.scan_progress_bar3).setVisibility(View.VISIBLE);
        // The checker hands the listener its answer on the UI thread.
        capacityListener = new CapacityInformationListener() {
            @Override
            public void OnCapacityInformation(boolean isCapacityLeft) {
                blockWatchButton = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.scan_progress_bar3).setVisibility(View.INVISIBLE);
                    }
                });
                // 1000 * 60 * 15 = 900000 ms. During this time, taps on the button go straight to
                // the watch site.
                if (!isCapacityLeft) {
                    cooldownWatchButton = true;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            cooldownWatchButton = false;
                        }
                    }, 1000 * 60 * 15);
                    String title = getResources().getString(R.string.stream_capacity_reached_title);
                    String content = getResources().getString(R.string.stream_capacity_reached);
                    showWatchSiteActivity(title, content);
                } else {
                    openWatchCapacityOK(location);
                }


            }
        };
        // Timeout for the capacity check.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // If the answer already came, blockWatchButton is false and the timeout does
                // nothing.
                if (!blockWatchButton) return;
                capacityListener = null;
                blockWatchButton = false;
                findViewById(R.id.scan_progress_bar3).setVisibility(View.INVISIBLE);
                // Watch button blocked
                showWatchSiteActivity();
            }
        }, 2000);
        // The listener above is set before the request starts, so an answer cannot arrive without
        // a listener.
        EvoServiceAvailabilityChecker evoServiceAvailabilityChecker = new EvoServiceAvailabilityChecker();
        evoServiceAvailabilityChecker.sendGet();
    }

    /**
     * Uses the given location or, failing that, the manager's last one. With no location it shows
     * the location-disabled site. Outside the dome range it shows the too-far site. Inside, it
     * opens the stream with request code 1256, unless capacityReached is still set from an earlier
     * stream result. Exceptions are printed and swallowed.
     */
    private void openWatchCapacityOK(IndoorLocation location)
    {
        try {
            // A null location from the caller falls back to the manager's last location.
            if (location == null) location = domeLocationManager.getLastLocation();
            if (location == null) {
                Toast.makeText(this, getString(R.string.timmy_location), Toast.LENGTH_LONG).show();
                showWatchSiteActivity(getString(R.string.location_services_not_enabled_title), getString(R.string.location_services_not_enabled));

            } else {

                // An out-of-range location returns here, before the stream can open.
                if (!DomeLocationManager.withinDomeRange(location)) {
                    showWatchSiteActivity(getString(R.string.location_r_title), getString(R.string.location_too_farr));
                    return;
                }

                if (DomeLocationManager.withinDomeRange(location)) {
                // While capacityReached is set, the watch site opens instead of the stream.
                if (capacityReached) {
                    showWatchSiteActivity();
                }else
                    startActivityForResult(
                            new Intent(this,
                                    StreamActivity.class
                            ), 1256
                    );
                }
                else {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                        showWatchSiteActivity(getResources().getString(R.string.location_services_not_enabled_title), getResources().getString(R.string.location_services_not_enabled));
                    }
                    else {
                        showWatchSiteActivity(getResources().getString(R.string.location_out_of_range_title), getResources().getString(R.string.location_out_of_range));
                    }
                }

            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Asks whether to share a won shootout. The quit button only closes the dialog; the other
     * button shares the victory link through Facebook.
     */
    private void showShareDialog() {
        if (shareDialog != null && shareDialog.isShowing()) shareDialog.dismiss();

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomDialog);
        View promptView = this.getLayoutInflater().inflate(R.layout.dialog_share, null);
        builder.setView(promptView);

        TextView dialogTitle = promptView.findViewById(R.id.dialog_title);
        dialogTitle.setTypeface(AppSettings.getBonnFontRegular());

        TextView dialogText = promptView.findViewById(R.id.dialog_text);
        dialogText.setTypeface(AppSettings.getBonnFontRegular());
        dialogText.setMaxLines(4);
        AutofitHelper.create(dialogText);

        Button quitAppBtn = promptView.findViewById(R.id.btn_quit_app);
        quitAppBtn.setOnClickListener(view -> {
            shareDialog.dismiss();
        });

        TextView quitAppText = promptView.findViewById(R.id.txt_btn_quit_app);
        quitAppText.setTypeface(AppSettings.getBonnFontRegular());

        // The share button reuses the update button's id from the version-lock layout.
        Button shareBtn = promptView.findViewById(R.id.btn_update);

        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(getString(R.string.victory_link)))
                .setQuote(getString(R.string.invite_text))
                .build();

        // The dialog closes only when the share dialog can show link content; otherwise the tap
        // does nothing.
        shareBtn.setOnClickListener(view -> {
            if (fbShareDialog != null) {
                if (ShareDialog.canShow(content.getClass())) {
                    fbShareDialog.show(content);
                    shareDialog.dismiss();
                }
            }
        });

        TextView updateAppText = promptView.findViewById(R.id.txt_btn_update);
        updateAppText.setTypeface(AppSettings.getBonnFontRegular());

        shareDialog = builder.create();
        shareDialog.setCanceledOnTouchOutside(false);
        shareDialog.show();
    }

    /**
     * Checks run in order. A visible duel fragment swallows back, and a visible box quiz asks to
     * confirm the exit. The HTML view returns to settings. On the loading screen or the menu, back
     * does the default. Anywhere else, back opens the menu.
     */
    @Override
    public void onBackPressed() {
        // Back is ignored during a duel, so it cannot be left halfway.
        if (newChallengeFragment != null) {
            if (newChallengeFragment.isVisible()) {
                return;
            }
        }
        if (curChallengeFragment != null) {
            if (curChallengeFragment.isVisible()) {
                return;
            }
        }
        if (boxQuizFragment != null) {
            if (boxQuizFragment.isVisible()) {
                boxQuizFragment.showQuizExitDialog();
                return;
            }
        }
        // The HTML view is closed and settings reopened, mirroring its previous-screen listener.
        if (htmlDialog != null) {

            if (htmlDialog.isVisible()) {
                hideHtmlTextDialog(findViewById(R.id.container_html));
                showSettingsDialog();
                return;
            }

        }
        if (mainLoading != null) {
            if (mainLoading.isVisible()) {
                super.onBackPressed();
                return;
            }
        }
        if (mainMenu.isVisible()) {
            super.onBackPressed();
            return;
        }
        // Outside the menu and loading screen, back shows the menu instead of leaving.
        getSupportFragmentManager().beginTransaction().show(mainMenu).commit();
    }

    /**
     * Called with the cones score. After one second a score of 0 or more is recorded in stats and
     * added as points; a negative score is dropped.
     */
    public void conesFinished(final int score) {
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                if (score >= 0) {
                    Stats.ConesResult(score);
                    addUserPoints(score);
                }
            }
        }, 1000);

    }


}
