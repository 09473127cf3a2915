/*
 * Runs the startup loading screen, cycling a "starting" text through one to three dots every
 * second. When REST preferences already hold a member id, it drives MainActivity's startup and
 * polls once a second until connection, login, map leaderboard and some received data are all
 * ready, then fades the main loading view. Without a stored member id it opens the tutorial
 * activity instead. Failures appear as an indefinite Snackbar with a Retry action. The flags
 * startAnimationRunning and loginAttemptsRunning record whether each loop is alive, so
 * startHandlersIfNotRunningAndNotLoggedIn restarts only the loops that have stopped.
 */
package com.briderex.android.bonnbaskets;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class LoadingScreen_Start extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Counted in polling ticks, not seconds. timesRan is 0 at the first check two seconds in and
     * grows by one per one-second tick, so the Snackbar for a non-connection failure appears when
     * timesRan reaches 6, on the seventh check, about eight seconds after polling starts.
     */
    public static final int timeout = 5;
    TextView fName;
    TextView lName;
    TextView score;
    ImageView userProfile;
    /**
     * Static and weak so polling runnables can find the newest instance without keeping a
     * destroyed fragment alive; onCreate replaces it each time.
     */
    private static WeakReference<LoadingScreen_Start> wrActivity;
    private String mParam1;
    private String mParam2;
    private TextView startText;
    private boolean startAnimationRunning = false;
    private boolean loginAttemptsRunning = false;
    private int timesRan = 0;
    /**
     * Remembered so a new Snackbar is made only when none is on screen.
     */
    private Snackbar snackBar;

    public static Header newInstance(String param1, String param2) {
        Header fragment = new Header();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wrActivity = new WeakReference<>(this);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_loading_screen_start, container, false);

        TextView[] RegularViews = new TextView[]{
                view.findViewById(R.id.txt_startloading_starting),
                view.findViewById(R.id.txt_startloading_poweredby)};
        TextView[] BoldViews = new TextView[]{
        };

        for (TextView tv : RegularViews) {
            tv.setTypeface(AppSettings.getBonnFontRegular());
        }
        for (TextView tv : BoldViews) {
            tv.setTypeface(AppSettings.getBonnFontBold());
        }

        TextView startTextView = view.findViewById(R.id.txt_startloading_starting);
        Handler mainHandler = (getActivity() != null) ?
                ((MainActivity) getActivity()).handler :
                new Handler();

        this.startText = startTextView;
        this.startAnimationHandler();

        // With a stored member_id, login polling begins at once; otherwise only the tutorial is
        // started, with request code 156, and no login loop runs from here.
        if (AppSettings.getRESTPreferences().contains("member_id"))
            startLoginProcess();
        else startActivityForResult(new Intent(getActivity(), TutorialActivity.class), 156);

        return view;
    }

    /**
     * Uses the hosting MainActivity's handler when attached, else a Handler on the calling
     * thread's looper.
     */
    private void startAnimationHandler() {
        final Handler mainHandler =
                (getActivity() != null) ?
                        ((MainActivity) getActivity()).handler :
                        new Handler();

        mainHandler.postDelayed(new Runnable() {
            // Per-runnable counter that cycles 1, 2, 3 and then back to 0, so the text goes from
            // one dot to three and starts over.
            int count = 0;

            @Override
            public void run() {
                if (!startAnimationRunning) startAnimationRunning = true;

                count++;

                if (count == 1) {
                    startText.setText("starting.");
                } else if (count == 2) {
                    startText.setText("starting..");
                } else if (count == 3) {
                    startText.setText("starting...");
                }
                if (count == 3)
                    count = 0;

                final MainActivity activity = (getActivity() == null) ? null :
                        ((MainActivity) getActivity());

                // The loop ends, clearing its flag so it can be restarted, only once the
                // frag_mainloading fragment is hidden; while detached it keeps reposting.
                if (activity != null &&
                        activity.getSupportFragmentManager().findFragmentById(R.id.frag_mainloading).isHidden())
                    startAnimationRunning = false;
                else mainHandler.postDelayed(this, 1000);
            }
        }, 1000);
    }

    /**
     * When not attached to a MainActivity, it retries itself every second on a new Handler.
     * Otherwise it posts onStartup, which runs even when already logged in, and starts the polling
     * loop only if not logged in yet.
     */
    public void startLoginProcess() {

        if (getActivity() != null && getActivity() instanceof MainActivity) {
            final MainActivity instance = (MainActivity) getActivity();
            instance.handler.post(new Runnable() {
                @Override
                public void run() {
                    instance.onStartup();
                }
            });

            // Resetting here gives each new login attempt the full timeout before the Snackbar
            // appears.
            timesRan = 0;

            if (AppSettings.getInstance().isLoggedin()) return;

            final Handler mainHandler =
                    (getActivity() != null) ?
                            ((MainActivity) getActivity()).handler :
                            new Handler();

            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!loginAttemptsRunning) loginAttemptsRunning = true;

                    // While detached, the check is skipped and repeated after two seconds without
                    // advancing timesRan.
                    if (getActivity() == null) {
                        mainHandler.postDelayed(this, 2000);
                        return;
                    }

                    boolean isConnected = false;

                    if (getActivity() != null) {
                        ConnectivityManager connectivityManager = (ConnectivityManager)
                                getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                        isConnected = activeNetworkInfo != null &&
                                activeNetworkInfo.isConnectedOrConnecting();
                    }

                    LoadingScreen_Start fragment = LoadingScreen_Start.this;
                    String message = "";

                    // The checks run in order and the first failure names the message: connected
                    // but not logged in gives "Couldn't login", and logged in without the map
                    // leaderboard gives "Timeout". Only when every check passes does the success
                    // branch run.
                    if (!isConnected) message = "No internet connection";
                    else if (!AppSettings.getInstance().isLoggedin())
                        message = "Couldn't login";
                    else if (!AppSettings.getInstance().isMapLeaderboardRetrieved())
                        message = "Timeout";
                    else if (getActivity() instanceof MainActivity &&
                            !((MainActivity) getActivity()).receivedAnything())
                        message = "Timeout";
                    else if (getActivity() instanceof MainActivity) {
                        final MainActivity activity = ((MainActivity) getActivity());

                        // The fade is tried only while the loading fragment is visible and the
                        // newest instance is not hidden; if it throws, it is retried every 500 ms
                        // until a call returns normally.
                        if (!activity.getSupportFragmentManager().findFragmentById(R.id.frag_mainloading).isHidden()) {
                            LoadingScreen_Start instance = wrActivity.get();
                            if (instance != null && !instance.isHidden())
                                try {
                                    activity.fadeMainLoading();
                                } catch (Exception e) {
                                    mainHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                activity.fadeMainLoading();
                                            } catch (Exception e) {
                                                mainHandler.postDelayed(this, 500);
                                            }
                                        }
                                    }, 500);
                                }
                        }

                        // Returning without reposting ends the loop; the cleared flag lets a later
                        // call start a fresh one.
                        loginAttemptsRunning = false;
                        return;
                    }

                    if (snackBar == null || !snackBar.isShown()) {
                        // No connection shows the Snackbar on the first failing tick, other
                        // messages only after the timeout; either way the loop keeps running
                        // underneath it.
                        if (timesRan > timeout || message.equals("No internet connection")) {
                            final Runnable currentRun = this;
                            snackBar = Snackbar.make(fragment.getView(), message, Snackbar.LENGTH_INDEFINITE).
                                    setAction("Retry", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Retry restarts startup and resets the count, but reposts
                                    // this runnable only if the loop flag is false, so it does not
                                    // start a second copy of a live loop.
                                    if (getActivity() instanceof MainActivity) {
                                        timesRan = 0;
                                        ((MainActivity) getActivity()).onStartup();
                                        if (!loginAttemptsRunning)
                                            mainHandler.postDelayed(currentRun, 1000);
                                    }
                                }
                            });

                            snackBar.show();
                        }
                    }

                    // Every failing tick, whether or not a Snackbar was shown, counts toward the
                    // timeout and schedules the next check one second later.
                    timesRan++;
                    mainHandler.postDelayed(this, 1000);
                }
            }, 2000);

            return;
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startLoginProcess();
            }
        }, 1000);
    }

    /**
     * Rechecks the same readiness conditions as the polling loop. If any fails, it restarts
     * whichever of the login and animation loops has stopped; if all pass, it fades the loading
     * view the same way the success branch does and clears the login flag. When detached, it tries
     * again every second.
     */
    public void startHandlersIfNotRunningAndNotLoggedIn() {
        if (getActivity() == null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startHandlersIfNotRunningAndNotLoggedIn();
                }
            }, 1000);
            return;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager)
                getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        boolean isConnected = (activeNetworkInfo != null &&
                activeNetworkInfo.isConnectedOrConnecting());

        if (!isConnected || !AppSettings.getInstance().isLoggedin() ||
                !AppSettings.getInstance().isMapLeaderboardRetrieved() ||
                (getActivity() instanceof MainActivity &&
                        !((MainActivity) getActivity()).receivedAnything())) {
            if (!loginAttemptsRunning) startLoginProcess();
            if (!startAnimationRunning) startAnimationHandler();
            return;
        }

        // Fading needs MainActivity, so any other host stops here.
        if (!(getActivity() instanceof MainActivity)) return;

        final MainActivity instance = (MainActivity) getActivity();

        if (!instance.getSupportFragmentManager().findFragmentById(R.id.frag_mainloading).isHidden()) {
            LoadingScreen_Start instance2 = wrActivity.get();
            if (instance2 != null && !instance2.isHidden())
                try {
                    instance.fadeMainLoading();
                } catch (Exception e) {
                    final Handler mainHandler =
                            (getActivity() != null) ?
                                    ((MainActivity) getActivity()).handler :
                                    new Handler();
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                instance.fadeMainLoading();
                            } catch (Exception e) {
                                mainHandler.postDelayed(this, 500);
                            }
                        }
                    }, 500);
                }
        }

        loginAttemptsRunning = false;
    }
}
