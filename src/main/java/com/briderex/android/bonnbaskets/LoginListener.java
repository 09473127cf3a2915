package com.briderex.android.bonnbaskets;

import android.os.Handler;
import android.widget.TextView;
import android.widget.Toast;

import com.briderex.android.rest.RestHelper;
import com.briderex.android.util.User;

import java.util.Timer;

/**
 * Runs once the REST login succeeds and starts everything that depends on a logged-in user.
 */
class LoginListener implements RestHelper.OnLoginListener {

	final MainActivity activity;

	LoginListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onLogin(User user, long serverTimestamp, String currentVersion, long tournamentDuration, String pullMessage)
	{
		// The full name and member ID are filled in before the user is saved, so the saved copy
		// already contains both.
		String fullName = new String(user.fName + " " + user.lName);
		user.memberID = AppSettings.getMemberID();
		user.fullName = fullName;

		// set and save the user data
		AppSettings.getInstance().setUser(user);

		// 300000 is replaced by 45
		long tmpDuration = tournamentDuration;
		// The value passed to TimestampCounter as its last argument comes from tournamentDuration,
		// not from serverTimestamp.
		if (tournamentDuration == 300000)
			tmpDuration = 45;

		Toast.makeText(activity, ("Willkommen, " + user.fullName), Toast.LENGTH_LONG).show();

		//since login should now be done, start the loading routine in the loader class
		activity.mainLoading.startHandlersIfNotRunningAndNotLoggedIn();

		//now perform actions that are dependend on login..
		activity.app.onLogin(serverTimestamp);

		//get all objects to display scores/points etc.
		TextView scoreTextView = activity.headerFragment.getView().findViewById(R.id.text_score);
		TextView timeTextView = activity.headerFragment.getView().findViewById(R.id.text_time_left);
		TextView timeTextViewMin = activity.headerFragment.getView().findViewById(R.id.text_time_left_min);
		TextView playTextView = activity.mainMenu.getView().findViewById(R.id.txt_time_play);
		TextView watchTextView = activity.mainMenu.getView().findViewById(R.id.txt_time_watch);
		// This view is looked up on the activity itself, not on one of its fragments.
		TextView watchTimeTextView = activity.findViewById(R.id.txt_main_watchtime);

		// start the game timer; a new login replaces the previous timer and its counter
		if (activity.timer != null) activity.timer.cancel();
		activity.timer = new Timer();
		// check for updates
		activity.checkForUpdates(currentVersion);

		final Handler handler = new Handler();
		final long startTime = 0L;
		Runnable runnable = new Runnable() {
			public void run() {

				long recordingTime = System.currentTimeMillis() - startTime;

				int intTime = (int) (recordingTime / 1000);

				long sec = intTime % 60;
				long mins = intTime /60;

				handler.postDelayed(this, 1000);

			}
		};
		handler.postDelayed(runnable, startTime);
		// Receives the header and menu text views, so both fragments must already have views here.
		activity.timestampCounter = new TimestampCounter(timeTextView, playTextView, scoreTextView, watchTextView,
														 watchTimeTextView, timeTextViewMin, activity,
														 activity.headerFragment, activity.getResources().getString(R.string.days),
														 activity.getResources().getString(R.string.hours),
														 serverTimestamp, tmpDuration);
		// First tick runs immediately, then every 1000 ms on the Timer's background thread.
		activity.timer.scheduleAtFixedRate(activity.timestampCounter, 0, 1000);

		// get the event from server
		activity.restHelper.getEvent(activity.onEventReceivedListener);

		// The socket helper, Bluetooth and map markers are set up only the first time; later
		// logins keep the existing socket. Marker creation is posted to the activity's handler.
		if (activity.socketHelper == null)
		{
			activity.socketHelper = activity.app.createSocketHelper(AppSettings.getMemberID());
			activity.socketHelper.setOnMemberInfoReceivedListener(activity.memberInfoReceivedListener);

			// The socket helper has to exist before Bluetooth is enabled.
			activity.enableBluetooth(); //connect socket after login Prepare BLE too, socket has to be up already

			// load and create the map elements
			activity.restHelper.getBonnPlaces(list -> activity.handler.post(new Runnable() {
				@Override
				public void run() {
					activity.createMarkers(list);
				}
			}));
		}

		activity.headerFragment.setUser(user);
		activity.headerFragment.setPoints(activity.app.getUserPoints());

		//req mapleaderboard
		activity.restHelper.getMapLeaderboard(AppSettings.getMemberID(), activity.onMapLeaderboardReceivedListener);

		// A null pull message keeps the previous globalMessage.
		if (pullMessage != null) {
			activity.globalMessage = pullMessage;
		}

		// The logged-in flag is set only after all of the setup above has run.
		AppSettings.getInstance().setLoggedin(true);
	}
}
