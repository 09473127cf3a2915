/*
 * Connects the app to a shared socket.io socket and exchanges member-to-member game messages over
 * it. The constructor takes the socket from AppSettings, clears any earlier handlers, registers
 * one Emitter.Listener per event name and connects. Each send method builds a JSON payload from
 * the current user and emits it as three arguments: the sender name, the recipient and the payload
 * string. Each incoming handler switches to the activity's UI thread, reads sender, recipient and
 * info, parses info and passes the result to the single OnMemberDiscussionListener. Sends do
 * nothing until the socket is connected and a username was given.
 */
package com.briderex.android.socket;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.briderex.android.bonnbaskets.AppSettings;
import com.briderex.android.bonnbaskets.R;
import com.briderex.android.bonnbaskets.TimestampCounter;
import com.briderex.android.rest.RestHelper;
import com.briderex.android.util.MessageBoardManager;
import com.briderex.android.util.User;
import com.briderex.android.util.Utilities;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SocketHelper {


    /**
     * Reason codes that receivers of onMemberInfoReceived use to tell why the member info arrived;
     * IAmParse passes REASON_CHALLENGING.
     */
    public static final int REASON_CHALLENGING = 0;
    public static final int REASON_SWAPPING = 1;

    /**
     * Callbacks for messages from another member. Every call this class makes to them runs inside
     * runOnUiThread, so implementations may touch views directly.
     */
    public interface OnMemberDiscussionListener {
        void onMemberInfoReceived(String member_id, String fullName, String imageURL, int reason);

        void onSwapOfferReceived(String member_id, String fullName, String imageURL, String swapState, List<String> swapStrings);

        void onChallengeAcceptedReceived(String member_id, String fullName, String imageURL);

        void onGoQuiz(String member_id);

        void onNewQuestionReceived(String member_id, String fullName, String imageURL, RestHelper.Question question);

        void onNewAnswerReceived(String member_id, String fullName, int answer);

        void onAcceptSwap(String member_id, String fullName, String imageURL, String swapState);

        void onShootoutStarted(String member_id);

        void onPlayerScored(String member_id);

        void onGoSwap(String member_id);
    }

    private static final String TAG = "SOCKET_CHAT";


    private static final String NAME = "Sam Example";

    /**
     * Stays null until setOnMemberInfoReceivedListener is called. Every dispatch checks for null,
     * so events that arrive before then are parsed and then dropped.
     */
    private OnMemberDiscussionListener listener = null;



    //OTHER MEMBER
    // NEEDS TO ASK ME WHOYOUARE
    //I NEED TO REPLY i_am
    public static int REASON_SHOOTOUT_WHO_U_R = 454;


    private Activity mActivity;
    private Socket mSocket;

    /**
     * Written only on the UI thread by onConnect and onDisconnect. It makes "bb add user" go out
     * once per connection, and again after a reconnect because onDisconnect resets it.
     */
    private Boolean isConnected = false;
    private String mUsername;

    /**
     * Registers this user's name with the server once the socket connects. If mUsername is null,
     * the flag is still set but no name is sent.
     */
    private Emitter.Listener onConnect = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isConnected) {
                        if (null != mUsername)
                            mSocket.emit("bb add user", mUsername);
                        isConnected = true;
                    }
                }
            });
        }
    };

    /**
     * Only clears the connection flag, so the next connect event sends the username again.
     */
    private Emitter.Listener onDisconnect = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "diconnected");
                    isConnected = false;
                }
            });
        }
    };

    /**
     * Also registered for the connect-timeout event, so a failure and a timeout both show the same
     * long toast.
     */
    private Emitter.Listener onConnectError = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.e(TAG, "Error connecting");
                    Toast.makeText(getActivity().getApplicationContext(),
                            R.string.error_connect, Toast.LENGTH_LONG).show();
                }
            });
        }
    };

    /**
     * Handles generic "new message" events by checking that the username and message keys exist. A
     * payload without either key is logged and ignored, and nothing is passed to the listener.
     */
    private Emitter.Listener onNewMessage = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Every handler in this class casts the first emitted argument to JSONObject,
                    // so the server must send an object first.
                    JSONObject data = (JSONObject) args[0];
                    try {
                        data.getString("username");
                        data.getString("message");
                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage());
                        return;
                    }
                }
            });
        }

    };


    /**
     * Handles a request from another member to identify this user. The sender, recipient and info
     * keys must all be present; if any is missing, getString throws and the event is logged and
     * dropped before WhoYouAreParse runs.
     */
    private Emitter.Listener onWhoYouAre = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject data = (JSONObject) args[0];

                    String sender = "";
                    try {
                        sender = data.getString("sender");
                        String recipient = data.getString("recipient");
                        String info = data.getString("info");

                        Log.i(TAG, info);
                        WhoYouAreParse(sender, info);

                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage());
                        return;
                    }

                }
            });
        }

    };


    /**
     * Handles another member's reply with their identity. The info string goes to IAmParse, which
     * reports it as a challenge-related member info.
     */
    private Emitter.Listener onIAm = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject data = (JSONObject) args[0];

                    String sender = "";
                    try {
                        sender = data.getString("sender");
                        String recipient = data.getString("recipient");
                        String info = data.getString("info");

                        IAmParse(sender, info);

                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage());
                        return;
                    }

                }
            });
        }

    };


    /**
     * Handles a quiz question sent by another member. The info string holds the nested user_info
     * and new_question objects that sendNewQuestion builds.
     */
    private Emitter.Listener onNewQuestion = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject data = (JSONObject) args[0];

                    String sender = "";
                    try {
                        sender = data.getString("sender");
                        String recipient = data.getString("recipient");
                        String info = data.getString("info");

                        parseNewQuestion(sender, info);

                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage());
                        return;
                    }

                }
            });
        }

    };


    /**
     * Handles another member's answer. The info string holds user_info and new_answer as
     * sendNewAnswer builds them.
     */
    private Emitter.Listener onNewAnswer = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject data = (JSONObject) args[0];

                    String sender = "";
                    try {
                        sender = data.getString("sender");
                        String recipient = data.getString("recipient");
                        String info = data.getString("info");

                        parseNewAnswer(sender, info);

                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage());
                        return;
                    }

                }
            });
        }

    };


    /**
     * Passes only the sender to onGoQuiz. The info key must still exist, or the JSONException path
     * drops the event.
     */
    private Emitter.Listener onGoQuiz = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject data = (JSONObject) args[0];

                    String sender = "";
                    try {
                        sender = data.getString("sender");
                        String recipient = data.getString("recipient");
                        String info = data.getString("info");

                        if (listener != null) {
                            listener.onGoQuiz(sender);
                        }

                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage());
                        return;
                    }

                }
            });
        }

    };


    /**
     * Handles the other member's acceptance of a challenge. AcceptChallengeParse reads name and
     * image from info.
     */
    private Emitter.Listener onAcceptChallenge = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject data = (JSONObject) args[0];

                    String sender = "";
                    try {
                        sender = data.getString("sender");
                        String recipient = data.getString("recipient");
                        String info = data.getString("info");

                        AcceptChallengeParse(sender, info);

                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage());
                        return;
                    }

                }
            });
        }

    };


    /**
     * Passes only the sender to onShootoutStarted. The payload's name and image fields are not
     * read.
     */
    private Emitter.Listener onShootoutStarted = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject data = (JSONObject) args[0];

                    String sender = "";
                    try {
                        sender = data.getString("sender");
                        String recipient = data.getString("recipient");
                        String info = data.getString("info");

                        if (listener != null) {
                            listener.onShootoutStarted(sender);
                        }

                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage());
                        return;
                    }

                }
            });
        }

    };


    /**
     * Both score events call onPlayerScored with only the sender, so the listener cannot tell from
     * the arguments whether player one or player two scored.
     */
    private Emitter.Listener onScorePlayerOne = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject data = (JSONObject) args[0];

                    String sender = "";
                    try {
                        sender = data.getString("sender");
                        String recipient = data.getString("recipient");
                        String info = data.getString("info");

                        if (listener != null) {
                            listener.onPlayerScored(sender);
                        }

                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage());
                        return;
                    }

                }
            });
        }

    };


    private Emitter.Listener onScorePlayerTwo = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject data = (JSONObject) args[0];

                    String sender = "";
                    try {
                        sender = data.getString("sender");
                        String recipient = data.getString("recipient");
                        String info = data.getString("info");

                        if (listener != null) {
                            listener.onPlayerScored(sender);
                        }

                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage());
                        return;
                    }

                }
            });
        }

    };

    /**
     * Handles message-board posts. It is registered under both "bb_new_message" and "bb new
     * message", so it runs for either spelling.
     */
    private Emitter.Listener onNewBoardMessage = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    JSONObject data = (JSONObject) args[0];
                    String message;
                    try {
                        message = data.getString("message");
                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage());
                        return;
                    }

                    // Shows the header's message indicator. The chain of getters through
                    // AppSettings must all return non-null objects, or this throws on the UI
                    // thread.
                    ImageView imgMsg = (ImageView)AppSettings.getInstance().getActivity().getHeader().getActivity().findViewById(R.id.img_head_msg);
                    imgMsg.setVisibility(View.VISIBLE);

                    // Sets the activity's listener on MessageBoardManager again before each
                    // delivery, so the current activity gets the message.
                    MessageBoardManager.getInstance().setOnMessageReceivedListener(AppSettings.getInstance().getActivity().onMessageReceivedListener);
                    TimestampCounter tCounter = AppSettings.getInstance().getActivity().getTimestampCounter();
                    int matchId = AppSettings.getInstance().getActivity().getEvent_id();
                    // Before the tournament starts, the post is filed under the previous round.
                    // For example, event id 7 in ABOUT_TO_START state gives round 6; in any other
                    // state it gives round 7.
                    int roundId = tCounter.getTournamentState() == TimestampCounter.TOURNAMENT.ABOUT_TO_START
                            ? matchId - 1 : matchId;

                    MessageBoardManager.getInstance().messageReceived(message, roundId, tCounter);
                }

            });

        }

    };



    /**
     * The username becomes the sender name on every emit. If it is null, onConnect sends no "bb
     * add user" and every send method returns at once.
     */
    public SocketHelper(Activity activity, String username) {
        mUsername = username;
        mActivity = activity;
        // The socket comes from AppSettings and is shared by every helper, so the handlers of an
        // earlier helper are removed before this one adds its own with on().
        mSocket = AppSettings.getInstance().getSocket();
        mSocket.off();

        mSocket.on(Socket.EVENT_CONNECT, onConnect);
        mSocket.on(Socket.EVENT_DISCONNECT, onDisconnect);
        mSocket.on(Socket.EVENT_CONNECT_ERROR, onConnectError);
        mSocket.on(Socket.EVENT_CONNECT_TIMEOUT, onConnectError);
        mSocket.on("new message", onNewMessage);


        // These event names must match the ones the server relays. Each send method emits under
        // the same name as the handler that receives it.
        mSocket.on("bb_who_you_are", onWhoYouAre);
        mSocket.on("bb_i_am", onIAm);
        mSocket.on("bb_new_question", onNewQuestion);
        mSocket.on("bb_go_quiz", onGoQuiz);
        mSocket.on("score_player_1", onScorePlayerOne);
        mSocket.on("score_player_2", onScorePlayerTwo);
        mSocket.on("bb_new_answer", onNewAnswer);
        mSocket.on("bb_accept_challenge", onAcceptChallenge);
        mSocket.on("shootout_started", onShootoutStarted);
        mSocket.on("bb_new_message", onNewBoardMessage);
        mSocket.on("bb new message", onNewBoardMessage);
        // The connection opens asynchronously. Until it does, connected() is false, and every send
        // method returns without sending.
        mSocket.connect();

    }

    public Activity getActivity() {
        return mActivity;
    }

    /**
     * Replaces any earlier listener. Only one receiver gets the callbacks at a time.
     */
    public void setOnMemberInfoReceivedListener(OnMemberDiscussionListener listener) {
        this.listener = listener;
    }

    /**
     * ASK THE OTHER MEMBER WHO THEY ARE
     * @param recipient
     */

    public void askWhoYouAre(String recipient) {
        // Unlike the other send methods, this one uses the user's separate fName and lName fields
        // instead of splitting fullName. The receiver's WhoYouAreParse answers right away with a
        // bb_i_am reply.
        if (null == mUsername) return;
        if (!mSocket.connected()) return;

        // The user from AppSettings must be non-null here, since its fields are read without a
        // check.
        User user = AppSettings.getInstance().getMyUser();

        try {

            JSONObject myFullName_obj = new JSONObject();

            myFullName_obj.put("fName", user.fName);
            myFullName_obj.put("lName", user.lName);
            myFullName_obj.put("reason", "who_you_are");
            myFullName_obj.put("member_id", mUsername);
            myFullName_obj.put("image", AppSettings.getInstance().getMyUser().getImageURL());

            // Sent as three arguments, matching the sender, recipient and info keys that the
            // incoming handlers read.
            mSocket.emit("bb_who_you_are", mUsername,
                    recipient, myFullName_obj.toString());

        } catch (JSONException e) {
            // A JSON error is only logged at debug level, and nothing is sent.
            Log.d( TAG, e.getMessage());
        }

    }



    /**
     * SEND the other member my full name
     * @param recipient
     */
    public void sendWhoIAm(String recipient, boolean isChallenge) {
        // Tells the recipient who this user is. When isChallenge is true, the payload also carries
        // is_challenging as the string "true". WhoYouAreParse always passes true, and IAmParse on
        // the other side does not read the key.
        if (null == mUsername) return;
        if (!mSocket.connected()) return;

        // user.fullName must be non-null for the split below.
        User user = AppSettings.getInstance().getMyUser();
        // This splits the full name at its first space: "Ana Lopez" gives "Ana" and "Lopez". A
        // name without a space is all first name.
        int index = user.fullName.indexOf(" ");
        String fName = index < 0 ? user.fullName : user.fullName.substring(0, index);
        String lName = index < 0 ? "" : user.fullName.substring(index + 1);

        try {

            JSONObject myFullName_obj = new JSONObject();

            myFullName_obj.put("fName", fName);
            myFullName_obj.put("lName", lName);
            myFullName_obj.put("image", user.getImageURL());
            myFullName_obj.put("reason", "i_am");
            myFullName_obj.put("member_id", mUsername);
            if (isChallenge) {
                myFullName_obj.put("is_challenging", "true");
            }

            mSocket.emit("bb_i_am", mUsername,
                    recipient, myFullName_obj.toString());

        } catch (JSONException e) {
            Log.d( TAG, e.getMessage());
        }


    }


    /**
     * ACCEPT the other member's challenge
     * @param recipient
     */
    public void acceptChallenge(String recipient) {
        // Payload fields are the same as in sendWhoIAm, with reason set to "accept_challenge". The
        // receiving side turns them into onChallengeAcceptedReceived.
        if (null == mUsername) return;
        if (!mSocket.connected()) return;

        User user = AppSettings.getInstance().getMyUser();
        int index = user.fullName.indexOf(" ");
        String fName = index < 0 ? user.fullName : user.fullName.substring(0, index);
        String lName = index < 0 ? "" : user.fullName.substring(index + 1);

        try {

            JSONObject myFullName_obj = new JSONObject();

            myFullName_obj.put("fName", fName);
            myFullName_obj.put("lName", lName);
            myFullName_obj.put("reason", "accept_challenge");
            myFullName_obj.put("member_id", mUsername);
            myFullName_obj.put("image", user.getImageURL());

            mSocket.emit("bb_accept_challenge", mUsername,
                    recipient, myFullName_obj.toString());

        } catch (JSONException e) {
            Log.d( TAG, e.getMessage());
        }

    }

    /**
     * GO QUIZ
     * @param recipient
     */
    public void sendGoQuiz(String recipient) {
        // Sends name, member id and image without a reason key. The receiver's onGoQuiz handler
        // uses only the sender.
        if (null == mUsername) return;
        if (!mSocket.connected()) return;

        User user = AppSettings.getInstance().getMyUser();
        int index = user.fullName.indexOf(" ");
        String fName = index < 0 ? user.fullName : user.fullName.substring(0, index);
        String lName = index < 0 ? "" : user.fullName.substring(index + 1);

        try {

            JSONObject myFullName_obj = new JSONObject();
            myFullName_obj.put("fName", fName);
            myFullName_obj.put("lName", lName);
            myFullName_obj.put("member_id", mUsername);
            myFullName_obj.put("image", user.getImageURL());

            mSocket.emit("bb_go_quiz", mUsername,
                    recipient, myFullName_obj.toString());

        } catch (JSONException e) {
            Log.d( TAG, e.getMessage());
        }

    }

    /**
     * NEW QUESTION
     * @param recipient
     */
    public void sendNewQuestion(String recipient, RestHelper.Question question) {
        // Sends one question to the recipient as a nested payload: user_info with the sender's
        // name and image, new_question serialized by RestHelper.createQuestionOBJ, and a
        // unique_id.
        if (null == mUsername) return;
        if (!mSocket.connected()) return;

        User user = AppSettings.getInstance().getMyUser();
        RestHelper helper = AppSettings.getInstance().getRestHelper();
        int index = user.fullName.indexOf(" ");
        String fName = index < 0 ? user.fullName : user.fullName.substring(0, index);
        String lName = index < 0 ? "" : user.fullName.substring(index + 1);

        // A random 19-character string that goes with each question. The receiving parser in this
        // class does not read it.
        String unique_id = Utilities.createRandomString(19);

        try {
            JSONObject question_obj = helper.createQuestionOBJ(question);
            JSONObject user_info = new JSONObject();

            user_info.put("fName", fName);
            user_info.put("lName", lName);
            user_info.put("member_id", mUsername);
            user_info.put("image", user.getImageURL());

            JSONObject info = new JSONObject();
            info.put("user_info", user_info);
            info.put("new_question", question_obj);
            info.put("unique_id", unique_id);

            mSocket.emit("bb_new_question", mUsername,
                    recipient, info.toString());

        } catch (JSONException e) {
            Log.d( TAG, e.getMessage());
        }

    }


    /**
     * NEW ANSWER
     * @param recipient
     */
    public void sendNewAnswer(String recipient, int answer) {
        // The answer index is sent as a string, and parseNewAnswer turns it back into an int with
        // Integer.valueOf. For example, 2 goes out as "2" and comes back as 2.
        if (null == mUsername) return;
        if (!mSocket.connected()) return;

        User user = AppSettings.getInstance().getMyUser();
        RestHelper helper = AppSettings.getInstance().getRestHelper();
        int index = user.fullName.indexOf(" ");
        String fName = index < 0 ? user.fullName : user.fullName.substring(0, index);
        String lName = index < 0 ? "" : user.fullName.substring(index + 1);

        try {

            JSONObject user_info = new JSONObject();

            user_info.put("fName", fName);
            user_info.put("lName", lName);
            user_info.put("member_id", mUsername);
            user_info.put("image", user.getImageURL());

            JSONObject info = new JSONObject();
            info.put("user_info", user_info);
            info.put("new_answer", String.valueOf(answer));

            mSocket.emit("bb_new_answer", mUsername,
                    recipient, info.toString());

        } catch (JSONException e) {
            Log.d( TAG, e.getMessage());
        }

    }

    /**
     * SHOOTOUT STARTED
     * @param recipient
     */
    public void sendShootoutStarted(String recipient) {
        // Tells the recipient a shootout has begun. Their handler calls onShootoutStarted with
        // this user's name as sender.
        if (null == mUsername) return;
        if (!mSocket.connected()) return;

        User user = AppSettings.getInstance().getMyUser();
        int index = user.fullName.indexOf(" ");
        String fName = index < 0 ? user.fullName : user.fullName.substring(0, index);
        String lName = index < 0 ? "" : user.fullName.substring(index + 1);

        try {

            JSONObject myFullName_obj = new JSONObject();

            myFullName_obj.put("fName", fName);
            myFullName_obj.put("lName", lName);
            myFullName_obj.put("member_id", mUsername);
            myFullName_obj.put("image", user.getImageURL());

            mSocket.emit("shootout_started", mUsername,
                    recipient, myFullName_obj.toString());

        } catch (JSONException e) {
            Log.d( TAG, e.getMessage());
        }

    }

    /**
     * PLAYER SCORED
     * @param recipient
     */
    public void sendPlayerScored(String recipient, boolean isPlayerOne) {
        // isPlayerOne picks the event name, score_player_1 or score_player_2. The payload is a
        // fixed placeholder object, so the event name and sender are all the receiver gets.
        if (null == mUsername) return;
        if (!mSocket.connected()) return;

        User user = AppSettings.getInstance().getMyUser();
        int index = user.fullName.indexOf(" ");
        String fName = index < 0 ? user.fullName : user.fullName.substring(0, index);
        String lName = index < 0 ? "" : user.fullName.substring(index + 1);

        try {

            JSONObject myFullName_obj = new JSONObject();

            myFullName_obj.put("test", "test");

            if (isPlayerOne)
                mSocket.emit("score_player_1", mUsername,
                        recipient, myFullName_obj.toString());
            else
                mSocket.emit("score_player_2", mUsername,
                        recipient, myFullName_obj.toString());

        } catch (JSONException e) {
            Log.d( TAG, e.getMessage());
        }

    }


    /**
     * The returned socket is the shared one from AppSettings, so other code using it affects every
     * helper.
     */
    public Socket getSocket() {
        return mSocket;
    }

    /**
     * Only disconnects. onDisconnect then clears isConnected, and the registered handlers stay on
     * the socket.
     */
    public void leave() {
        mSocket.disconnect();
    }


    /**
     * Parses a who-are-you request and answers it before notifying the listener. fName and lName
     * are required. The full name is joined with one space, so "Ana" with an empty last name gives
     * "Ana " with a trailing space. If the reply cannot be sent because the socket is down, the
     * listener is still notified.
     */
    private void WhoYouAreParse(String sender, String info) {
        try {
            JSONObject new_o = new JSONObject(info);
            String fname = new_o.getString("fName");
            String lName = new_o.getString("lName");
            String fullName = fname + " " + lName;

            /**this is not mandatory*/
            String imageURL = "";
            if (new_o.has("image")) {
                imageURL = new_o.getString("image");
            }

            // respond with my own full name
            sendWhoIAm(sender, true);

            if (listener != null) {
                listener.onMemberInfoReceived(sender, fullName, imageURL, REASON_SHOOTOUT_WHO_U_R);
            }

        } catch (JSONException e) {
            Log.d( TAG, e.getMessage());
        }
    }


    /**
     * Builds the full name the same way as WhoYouAreParse but sends no reply, and reports the info
     * with REASON_CHALLENGING. A missing fName or lName drops the message after a debug log.
     */
    private void IAmParse(String sender, String info) {
        try {
            JSONObject new_o = new JSONObject(info);
            String fname = new_o.getString("fName");
            String lName = new_o.getString("lName");
            String fullName = fname + " " + lName;


            /**this is not mandatory*/
            String imageURL = "";
            if (new_o.has("image")) {
                imageURL = new_o.getString("image");
            }

            if (listener != null) {
                listener.onMemberInfoReceived(sender, fullName, imageURL, REASON_CHALLENGING);
            }

        } catch (JSONException e) {
            Log.d( TAG, e.getMessage());
        }
    }


    /**
     * Parses an acceptance payload. fName and lName are required, and image is optional and
     * defaults to an empty string.
     */
    private void AcceptChallengeParse(String sender, String info) {
        try {
            JSONObject new_o = new JSONObject(info);
            String fname = new_o.getString("fName");
            String lName = new_o.getString("lName");
            String fullName = fname + " " + lName;

            /**this is not mandatory*/
            String imageURL = "";
            if (new_o.has("image")) {
                imageURL = new_o.getString("image");
            }

            if (listener != null) {
                listener.onChallengeAcceptedReceived(sender, fullName, imageURL);
            }

        } catch (JSONException e) {
            Log.d( TAG, e.getMessage());
        }
    }


    /**
     * user_info and new_question arrive as nested objects. On Android, getString returns their
     * JSON text, which is then parsed again into separate objects. RestHelper.parseQuestionObj
     * rebuilds the Question that the sender serialized.
     */
    private void parseNewQuestion(String sender, String info) {
        try {
            JSONObject info_obj = new JSONObject(info);
            JSONObject user_info = new JSONObject(info_obj.getString("user_info"));
            JSONObject question_obj = new JSONObject(info_obj.getString("new_question"));

            String fname = user_info.getString("fName");
            String lName = user_info.getString("lName");
            String fullName = fname + " " + lName;

            /**this is not mandatory*/
            String imageURL = "";
            if (user_info.has("image")) {
                imageURL = user_info.getString("image");
            }

            RestHelper restHelper = AppSettings.getInstance().getRestHelper();
            RestHelper.Question question = restHelper.parseQuestionObj(question_obj);

            if (listener != null) {
                listener.onNewQuestionReceived(sender, fullName, imageURL, question);
            }

        } catch (JSONException e) {
            Log.d( TAG, e.getMessage());
        }
    }

    /**
     * The answer is parsed from the new_answer string. The image in user_info is not read, so
     * onNewAnswerReceived gets only the sender, name and answer.
     */
    private void parseNewAnswer(String sender, String info) {
        try {
            JSONObject info_obj = new JSONObject(info);
            JSONObject user_info = new JSONObject(info_obj.getString("user_info"));
            int answer = Integer.valueOf(info_obj.getString("new_answer"));

            String fname = user_info.getString("fName");
            String lName = user_info.getString("lName");
            String fullName = fname + " " + lName;

            if (listener != null) {
                listener.onNewAnswerReceived(sender, fullName, answer);
            }

        } catch (JSONException e) {
            Log.d( TAG, e.getMessage());
        }
    }




}
