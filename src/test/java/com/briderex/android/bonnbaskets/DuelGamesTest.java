/*
 * Drives the main activity through the place QR check, the box quiz and its points, Bluetooth
 * advertising and scanning, the quiz duel and the message board, with a local relay and game
 * backend started for each test and a second socket client playing the opponent. setUp starts the
 * relay before the backend, which is given the relay's URL. It then prepares settings, permissions
 * and the Bluetooth adapter before the activity is built, and waits until login, socket, BLE
 * helper and game places are all ready. Each test acts through views and dialogs and checks what
 * the opponent client receives or what the screen and point total show.
 */
package com.briderex.android.bonnbaskets;

import static com.briderex.android.bonnbaskets.Steps.run;
import static com.briderex.android.bonnbaskets.Steps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.briderex.android.AdvertiserService;
import com.briderex.android.Place;
import com.briderex.android.backend.GameBackend;
import com.briderex.android.ble.BLEHelper;
import com.briderex.android.ble.Constants;
import com.briderex.android.fragments.BoxQuizFragment;
import com.briderex.android.rest.RestHelper;
import com.briderex.android.server.SocketRelay;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * The place dialog's QR check, the box quiz, Bluetooth discovery and the quiz duel, run by the app as
 * member 2048 against the stand-in backend and socket relay; member 4711 is a socket.io client that
 * speaks the same events.
 */
@RunWith(RobolectricTestRunner.class)
public class DuelGamesTest {

    /**
     * Servers, activity and opponent client are rebuilt for every test in setUp and released in
     * tearDown.
     */
    private SocketRelay relay;
    private GameBackend backend;
    private MainActivity activity;
    private AppSettings app;
    private BluetoothAdapter adapter;
    /**
     * The opponent's socket client; it is given the event names that tests later read from it with
     * next.
     */
    private SecondMember lena;

    @Before
    public void setUp() throws Exception {
        // Started first so that its URL can be handed to the backend and to the second member.
        relay = new SocketRelay(0).start();
        backend = new GameBackend(relay.getUrl()).start();
        app = AppSettings.getInstance();
        // The member ID and the finished first launch are set before the activity is built, so its
        // setup takes the login path instead of starting the tutorial.
        AppSettings.setMemberID("2048");
        app.setFirstTimeLaunch(false);
        // Location and camera are granted up front, so the scan and QR tests need no permission
        // step.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The shadow adapter is switched on and reports multiple-advertisement support, so
        // getBluetoothLeAdvertiser returns an advertiser for the advertiser test.
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true);
        // Every media source gets an empty MediaInfo, so sounds the app plays do not fail under
        // the shadow media player.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
        // animation frames come with the clock, so that the duel's 10 s question clock takes its time
        ShadowChoreographer.setPaused(true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tests begin only once login, a connected socket, the BLE helper and at least one game
        // place exist; the QR and duel tests use each of these.
        waitFor(() -> app.isLoggedin() && activity.socketHelper != null && activity.socketHelper.getSocket().connected()
                && activity.bleHelper != null && !app.gamePlaces.isEmpty());
        lena = new SecondMember(relay.getUrl(), "4711", "bb_who_you_are", "bb_accept_challenge", "bb_new_question", "bb_new_answer");
        run(500);
    }

    @After
    public void tearDown() {
        // The try/finally stops the backend and relay even when disconnecting the client or
        // leaving the socket throws, so the next test can start its own servers.
        try {
            if (lena != null) lena.socket.disconnect();
            // The activity's timer is cancelled so that it does not keep firing after the test has
            // ended.
            if (activity != null && activity.timer != null) activity.timer.cancel();
            if (activity != null && activity.socketHelper != null) activity.socketHelper.leave();
        } finally {
            if (backend != null) backend.stop();
            if (relay != null) relay.stop();
        }
    }

    @Test
    public void placeQrTextStartsItsGameAndWrongTextDoesNot() {
        // The first game place in the map's iteration order; the wait in setUp ensures there is at
        // least one.
        Place box = app.gamePlaces.values().iterator().next();

        // A code other than box.qr must close the place dialog without adding the quiz fragment,
        // even after 2 s.
        scan(box, "not the place's code");
        run(2000);
        assertFalse(activity.placeDialog.isShowing());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(BoxQuizFragment.TAG));

        // With the matching code the dialog closes at once, the quiz fragment appears, and the
        // marker's click listener is replaced by the place's blockedListener.
        scan(box, box.qr);
        assertFalse(activity.placeDialog.isShowing());
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(BoxQuizFragment.TAG) != null);
        assertSame(box.blockedListener, shadowOf(box.imageView).getOnClickListener());
    }

    @Test
    public void boxQuizRightAnswerAddsThousandPoints() {
        // The points are read first so the check is relative: a right answer adds exactly 1000.
        int points = app.getUserPoints();
        BoxQuizFragment quiz = openBoxQuiz();

        // correctAnswer is a 0-based index, turned into one of the four answer buttons by
        // answerButton.
        quiz.getView().findViewById(answerButton(app.getSingleQuestion().correctAnswer)).performClick();
        // After 600 ms the score has changed and the quiz is no longer visible.
        run(600);

        assertEquals(points + 1000, app.getUserPoints());
        assertFalse(quiz.isVisible());
    }

    @Test
    public void boxQuizSkipCostsThreeThousandPointsAndNeedsThem() {
        // Sets the total to exactly 2999 whatever it was before, e.g. 3100 + (2999 − 3100) = 2999.
        app.addUserPoints(2999 - app.getUserPoints());
        BoxQuizFragment quiz = openBoxQuiz();
        quiz.getView().findViewById(R.id.btn_skip_box_quiz).performClick();
        // With 2999, one point short of the 3000 the skip costs, the confirm button in the skip
        // dialog is disabled.
        assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.btn_stay_quiz).isEnabled());
        ShadowDialog.getLatestDialog().dismiss();

        // One more point makes 3000, enough for the confirm button to work.
        app.addUserPoints(1);
        quiz.getView().findViewById(R.id.btn_skip_box_quiz).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_stay_quiz).performClick();
        run(600);

        // the skip takes 3000 and counts as a right answer
        assertEquals(3000 - 3000 + 1000, app.getUserPoints());
    }

    @Test
    public void advertiserMakesThisMemberVisibleForThirtySeconds() {
        // Tapping start challenge in the stage dialog must start AdvertiserService; the shadow
        // only records the intent, so the test creates the service from it.
        activity.showCustomStageDialog();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_start_challenge).performClick();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AdvertiserService.class.getName(), started.getComponent().getClassName());

        // create() runs onCreate, which must set the running flag, rename the adapter and
        // advertise the service UUID with the device name included.
        ServiceController<AdvertiserService> service = Robolectric.buildService(AdvertiserService.class, started).create();
        assertTrue(AdvertiserService.running);
        // The advertised name is sq_ followed by BLEHelper's form of the member ID; the scan tests
        // give the opponent device a name built the same way.
        assertEquals("sq_" + BLEHelper.obfuscateID("2048"), adapter.getName());
        android.bluetooth.le.AdvertiseData data = shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData();
        assertEquals(Constants.Service_UUID, data.getServiceUuids().get(0));
        assertTrue(data.getIncludeDeviceName());

        // Advertising lasts 30 s: idling the main looper that long must show the timeout toast and
        // make the service stop itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        run(100);
        assertEquals(activity.getString(R.string.advertising_timedout).trim(), ShadowToast.getTextOfLatestToast().trim());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // destroy() runs onDestroy, after which the running flag must be cleared.
        service.destroy();
        assertFalse(AdvertiserService.running);
    }

    @Test
    public void scannedMemberIsAskedWhoTheyAreAndShownAsAvatar() throws Exception {
        // Lena's phone advertises nearby when the scan starts
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        // The device name and the scan record both carry the opponent's name in the form the
        // advertiser uses.
        shadowOf(device).setName("sq_" + BLEHelper.obfuscateID("4711"));
        // The result is queued on the shadow scanner before the scan button is tapped, so the scan
        // finds it; -50 is the RSSI and 0 the timestamp.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, advertisement(), -50, 0));
        activity.findViewById(R.id.btn_scan_ble).performClick();

        // Finding the device makes the app ask member 4711 who they are, with its own ID as
        // sender.
        JSONObject ask = lena.next("bb_who_you_are");
        assertEquals("2048", ask.getString("sender"));
        // The reply is addressed to 2048 and carries first and last name, an empty image and the
        // member id.
        lena.send("bb_i_am", "2048", new JSONObject().put("fName", "Lena").put("lName", "Korb").put("image", "")
                .put("reason", "i_am").put("member_id", "4711"));

        RecyclerView avatars = activity.findViewById(R.id.drawer_avatars_list);
        // The avatar list fills with exactly one entry for the member who answered.
        waitFor(() -> avatars.getAdapter().getItemCount() == 1);
        assertEquals(View.VISIBLE, avatars.getVisibility());
        // A view holder is created and bound directly from the adapter to read row 0's texts.
        RecyclerView.ViewHolder avatar = avatars.getAdapter().createViewHolder(avatars, 0);
        avatars.getAdapter().bindViewHolder(avatar, 0);
        assertEquals("Lena", ((TextView) avatar.itemView.findViewById(R.id.txt_avatar_firstname)).getText().toString());
        assertEquals("Korb", ((TextView) avatar.itemView.findViewById(R.id.txt_avatar_lastname)).getText().toString());

        // a tap on the avatar challenges that member, with the app's name in its two parts
        avatar.itemView.performClick();
        // The challenge reaches the opponent with sender 2048 and an info string holding this
        // member's name, checked in its first and last parts.
        JSONObject challenge = lena.next("bb_accept_challenge");
        assertEquals("2048", challenge.getString("sender"));
        assertEquals("Jonas", info(challenge).getString("fName"));
        assertEquals("Dunk", info(challenge).getString("lName"));
    }

    @Test
    public void mainScreenOpenedAgainRepliesOnceToWhoYouAre() throws Exception {
        // A second MainActivity is built while the first still exists; the first one's timer is
        // cancelled so only the new screen's timer runs.
        MainActivity first = activity;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        first.timer.cancel();
        waitFor(() -> activity.socketHelper != null && activity.socketHelper.getSocket().connected());
        AtomicInteger replies = new AtomicInteger();
        // Counts every bb_i_am reply the opponent receives.
        lena.socket.on("bb_i_am", args -> replies.incrementAndGet());

        lena.send("bb_who_you_are", "2048", new JSONObject().put("fName", "Lena").put("lName", "Korb").put("member_id", "4711"));
        // After the first reply another second passes, so a second reply, for example from the
        // first screen, would still be counted; exactly one must arrive.
        waitFor(() -> replies.get() > 0);
        run(1000);
        assertEquals(1, replies.get());
    }

    @Test
    public void duelPlayedToItsEndGivesTheWinnerTheBonus() throws Exception {
        // The points before the duel are the base for the 500-point bonus checked at the end.
        int points = app.getUserPoints();
        // Each of the three rounds runs the same way: the app sends a question event, the opponent
        // replies bb_go_quiz, and only then is the question text checked on screen.
        acceptLenasChallenge();
        RestHelper.Question[] questions = new RestHelper.Question[3];
        Fragment duel = null;
        for (int i = 0; i < 3; i++) {
            // The question travels as a JSON string under new_question inside info and is parsed
            // with the app's own parser; it must match the i-th of the app's last questions.
            RestHelper.Question question = questions[i] = app.getRestHelper().parseQuestionObj(
                    new JSONObject(info(lena.next("bb_new_question")).getString("new_question")));
            assertEquals(app.getLastQuestions().get(i).question, question.question);
            lena.send("bb_go_quiz", "2048", new JSONObject().put("fName", "Lena").put("lName", "Korb").put("member_id", "4711"));
            // shown is an effectively final copy for the lambda, while duel keeps the last round's
            // fragment for the result checks after the loop.
            Fragment shown = duel = duelFragment();
            waitFor(() -> question.question.equals(((TextView) shown.getView().findViewById(R.id.text_question)).getText().toString()));
            // In round two (i == 1) the opponent sends the correct answer first; in rounds one and
            // three the app taps the correct button.
            if (i == 1) {
                // Lena is faster at the second question
                lena.send("bb_new_answer", "2048", new JSONObject().put("user_info", new JSONObject().put("fName", "Lena")
                        .put("lName", "Korb")).put("new_answer", String.valueOf(question.correctAnswer)));
            } else {
                duel.getView().findViewById(answerButton(question.correctAnswer)).performClick();
            }
        }
        // the app shows opponent:me and its win
        TextView result = duel.getView().findViewById(R.id.btn_challenge_result);
        // The result button becomes visible only once the third round is over.
        waitFor(() -> result.getVisibility() == View.VISIBLE);
        // One opponent point and two of the app's give the score text 1:2.
        assertEquals("1:2", ((TextView) duel.getView().findViewById(R.id.text_opponent_user_score)).getText().toString());
        assertEquals(activity.getString(R.string.challenge_result_win), result.getText().toString());
        // Lena's side counts the app's two right answers against her one
        for (int i : new int[]{0, 2}) {
            // Only the app's own answers are sent to the opponent, each as the index in string
            // form, so the rounds with index 0 and 2 are read in that order.
            assertEquals(questions[i].correctAnswer, Integer.parseInt(info(lena.next("bb_new_answer")).getString("new_answer")));
        }
        // The win adds 500 points, and the duel fragment is gone afterwards.
        waitFor(() -> app.getUserPoints() == points + 500);
        assertNull(duelFragment());
    }

    @Test
    public void questionShownLateStillGetsItsFullTime() throws Exception {
        // The question event is read before the delay, so the 5 s pass between its arrival and
        // bb_go_quiz.
        acceptLenasChallenge();
        RestHelper.Question question = app.getRestHelper().parseQuestionObj(
                new JSONObject(info(lena.next("bb_new_question")).getString("new_question")));
        // Lena takes five seconds before she is ready
        run(5000);
        lena.send("bb_go_quiz", "2048", new JSONObject().put("fName", "Lena").put("lName", "Korb").put("member_id", "4711"));
        Fragment shown = duelFragment();
        waitFor(() -> question.question.equals(((TextView) shown.getView().findViewById(R.id.text_question)).getText().toString()));

        // 8 s after showing, 13 s after the question arrived, the same fragment must still be
        // there: the 10 s clock counts from when the question is shown, not from its arrival.
        run(8000);
        assertSame(shown, duelFragment());
    }

    @Test
    public void declinedChallengeStartsNoDuel() throws Exception {
        // The opponent's bb_accept_challenge opens the challenge dialog on this side.
        lenaChallenges();
        // Declining shows the declined toast and leaves the duel container empty.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_decline_challenge).performClick();
        run(1000);
        assertEquals(activity.getString(R.string.challenge_declined), ShadowToast.getTextOfLatestToast());
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.challengecontainer));
    }

    @Test
    public void lostConnectionShowsItsDialogAndEndsTheDuelWithoutBonus() throws Exception {
        // Points are read first because an interrupted duel must leave them unchanged.
        int points = app.getUserPoints();
        // this phone challenges Lena, found by the scan, and she accepts with the first question
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("sq_" + BLEHelper.obfuscateID("4711"));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, advertisement(), -50, 0));
        // Same scan and who-you-are exchange as in the avatar test, ending with a tap on the
        // avatar that challenges the opponent.
        activity.findViewById(R.id.btn_scan_ble).performClick();
        lena.next("bb_who_you_are");
        lena.send("bb_i_am", "2048", new JSONObject().put("fName", "Lena").put("lName", "Korb").put("reason", "i_am").put("member_id", "4711"));
        RecyclerView avatars = activity.findViewById(R.id.drawer_avatars_list);
        waitFor(() -> avatars.getAdapter().getItemCount() == 1);
        RecyclerView.ViewHolder avatar = avatars.getAdapter().createViewHolder(avatars, 0);
        avatars.getAdapter().bindViewHolder(avatar, 0);
        avatar.itemView.performClick();
        lena.next("bb_accept_challenge");
        List<RestHelper.Question> questions = new ArrayList<>();
        // Questions are fetched with the app's RestHelper, and the first one is sent back as if
        // the opponent had started the duel.
        app.getRestHelper().getQuestions(questions::addAll);
        waitFor(() -> !questions.isEmpty());
        RestHelper.Question question = questions.get(0);
        JSONObject lenasInfo = new JSONObject().put("fName", "Lena").put("lName", "Korb");
        // createQuestionOBJ builds the new_question value that the app parses, so the question
        // shown must equal question.question.
        lena.send("bb_new_question", "2048", new JSONObject().put("user_info", lenasInfo)
                .put("new_question", app.getRestHelper().createQuestionOBJ(question)));

        // both answer it, Lena wrongly; then her phone leaves the relay while this one waits for the second question
        waitFor(() -> duelFragment() != null && question.question.equals(
                ((TextView) duelFragment().getView().findViewById(R.id.text_question)).getText().toString()));
        Fragment first = duelFragment();
        // (correctAnswer + 1) % 4 is always a different index among four, e.g. 3 becomes 0, so the
        // opponent answers wrongly.
        lena.send("bb_new_answer", "2048", new JSONObject().put("user_info", lenasInfo)
                .put("new_answer", String.valueOf((question.correctAnswer + 1) % 4)));
        // Half a second after the opponent's answer, the app taps the correct one.
        run(500);
        first.getView().findViewById(answerButton(question.correctAnswer)).performClick();
        // The container's fragment changes once the first round is over.
        waitFor(() -> duelFragment() != first);
        // Disconnecting the client takes the opponent off the relay in the middle of the duel.
        lena.socket.disconnect();
        // the lost opponent is told within the challenge timeout (20 s) and a few seconds
        run(23000);

        // The connection dialog is added under tag CONNECTION_DIALOG, the header is visible again
        // and the points are untouched.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("CONNECTION_DIALOG"));
        assertTrue(activity.headerFragment.isVisible());
        assertEquals(points, app.getUserPoints());
    }

    @Test
    public void boardMessageFromTheServerShowsAsNew() {
        // Waits for the message icon to be set after login; a tap marks the message read, which
        // shows as the bonn_message icon.
        ImageView icon = activity.findViewById(R.id.img_head_msg);
        waitFor(() -> icon.getDrawable() != null);
        icon.performClick();
        assertEquals(R.drawable.bonn_message, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // A board message posted through the relay must turn the icon into bonn_message_new.
        relay.postBoardMessage("Doors open at 7");
        waitFor(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.bonn_message_new);
    }

    // -- steps

    private void scan(Place place, String code) {
        // Each scan starts with 1.6 s of clock; the QR test calls scan twice in a row, so the
        // second marker tap comes after that gap.
        run(1600);
        place.imageView.performClick();
        activity.placeDialog.findViewById(R.id.btn_start_game).performClick();
        ZXingScannerView scanner = activity.placeDialog.findViewById(R.id.scannerView);
        // The scanner's private result handler is read by reflection, so no camera is needed.
        ZXingScannerView.ResultHandler handler = ReflectionHelpers.getField(scanner, "mResultHandler");
        // Handing a QR result to the handler delivers code as the decoded text, as a camera scan
        // would.
        handler.handleResult(new Result(code, null, null, BarcodeFormat.QR_CODE));
    }

    private BoxQuizFragment openBoxQuiz() {
        activity.startBoxQuiz();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(BoxQuizFragment.TAG) != null);
        // 600 ms more pass after the fragment appears before it is returned for clicks.
        run(600);
        return (BoxQuizFragment) activity.getSupportFragmentManager().findFragmentByTag(BoxQuizFragment.TAG);
    }

    private void lenaChallenges() throws Exception {
        // Sends the challenge as the opponent, with reason accept_challenge, and waits until the
        // app's challenge dialog is showing.
        lena.send("bb_accept_challenge", "2048", new JSONObject().put("fName", "Lena").put("lName", "Korb")
                .put("reason", "accept_challenge").put("member_id", "4711").put("image", ""));
        waitFor(() -> activity.challengeDialog != null && activity.challengeDialog.isShowing());
    }

    private void acceptLenasChallenge() throws Exception {
        lenaChallenges();
        // Accepting puts the duel fragment into challengecontainer.
        activity.challengeDialog.findViewById(R.id.btn_accept_challenge).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.challengecontainer) != null);
    }

    private Fragment duelFragment() {
        // Returns null when no duel is on screen; tests use it both to find the duel and to check
        // that it has ended.
        return activity.getSupportFragmentManager().findFragmentById(R.id.challengecontainer);
    }

    private static int answerButton(int index) {
        // Maps a 0-based answer index to its button, e.g. 2 to btn_answer3; an index outside 0–3
        // throws ArrayIndexOutOfBoundsException.
        return new int[]{R.id.btn_answer1, R.id.btn_answer2, R.id.btn_answer3, R.id.btn_answer4}[index];
    }

    private static JSONObject info(JSONObject event) throws Exception {
        // The event's info field is itself a JSON string, so it is parsed a second time.
        return new JSONObject(event.getString("info"));
    }

    /** A scan record as another member's AdvertiserService sends it: the service UUID and the device name. */
    private static ScanRecord advertisement() {
        UUID uuid = Constants.Service_UUID.getUuid();
        // The same name the shadow device is given in the scan tests.
        byte[] name = ("sq_" + BLEHelper.obfuscateID("4711")).getBytes(StandardCharsets.US_ASCII);
        // Size is two fields: a length byte and a type byte plus 16 UUID bytes, then a length byte
        // and a type byte plus the name bytes.
        ByteBuffer bytes = ByteBuffer.allocate(2 + 16 + 2 + name.length);
        // Each field starts with its length, which counts the type byte: 17 = 1 + 16 for the UUID
        // field.
        bytes.put((byte) 17).put((byte) 0x07);
        // The UUID is first written big-endian into 16 bytes.
        byte[] be = ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
        // The bytes are copied in reverse, so the record holds the UUID least significant byte
        // first.
        for (int i = 15; i >= 0; i--) bytes.put(be[i]);
        // The name field's length is name.length + 1 for its type byte, e.g. 11 for a 10-byte
        // name.
        bytes.put((byte) (name.length + 1)).put((byte) 0x09).put(name);
        // parseFromBytes reads the fields back into the service UUID list and the device name of
        // the ScanRecord.
        return ScanRecord.parseFromBytes(bytes.array());
    }
}
