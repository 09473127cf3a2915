/*
 * A timer task that counts app_timestamp up by one on each run and picks up new event, match and
 * end timestamps handed over by setAll. From these it works out tournament, match and event
 * states, and passes each old and new state, along with a countdown string, to listener objects.
 * The listeners update header, main menu and map text views on the UI thread. Nothing is worked
 * out until a match timestamp other than -1 has been received. The step is one second only if the
 * task is scheduled with a one-second period.
 */
package com.briderex.android.bonnbaskets;

import android.app.Activity;
import android.widget.TextView;

import java.util.TimerTask;

public class TimestampCounter extends TimerTask{
	private Activity currentActivity;
	private Header headerFragment;

	//save copy updates
	private boolean updating = false;
	/**
	 * Set on the first setAll call and never cleared.
	 */
	private boolean receivedAnything = false;
	/**
	 * The lock shared by setAll and run for the copy fields.
	 */
	private Object object = new Object();

	/**
	 * -1 means no value received yet.
	 */
	private long event_timestamp_copy = -1;
	private long match_timestamp_copy = -1;
	private long end_timestamp_copy = -1;

	public boolean didReceiveAnything(){
		return receivedAnything;
	}

	/**
	 * Writes only the copies, under the lock; run() moves them into the working fields on its next
	 * pass, under the same lock.
	 */
	public void setAll(long event_timestamp, long match_timestamp, long end_timestamp){
		synchronized(object){
			updating = true;
			receivedAnything = true;

			this.event_timestamp_copy = event_timestamp;
			this.match_timestamp_copy = match_timestamp;
			this.end_timestamp_copy = end_timestamp;

			updating = false;
		}

	}

	//event_timestamp --> time tournament until beginning
	//match_timestamp --> time next match until beginning
	//end_timestamp --> time where the match is over from now on

	long event_timestamp = -1;
	private long match_timestamp = -1;
	private long end_timestamp = -1;

	/**
	 * Minutes, since run multiplies it by 60; the constructor always overwrites this default.
	 */
	private long tournament_duration = 45;

	/**
	 * Null until the first run past the -1 check, so the listeners first get null as the old
	 * state, which passes their from != checks.
	 */
	private TOURNAMENT tournament_state = null;
	private MATCH match_state = null;
	private EVENT_T event_state = null;

	private int counter = 0;

	/**
	 * The last tournament countdown, or " - " when there is no tournament.
	 */
	private String time = "";

	private boolean throughQueue = false;

	private String days, hours;

	public TOURNAMENT getTournament_state() {
		return tournament_state;
	}

	public TOURNAMENT getTournamentState(){
		return tournament_state;
	}

	public MATCH getMatchState(){
		return match_state;
	}

	public EVENT_T getEventState(){
		return event_state;
	}

	public enum TOURNAMENT{
		ABOUT_TO_START,
		STARTED,
		NO_TOURNAMENT,
	}

	public enum MATCH{
		ABOUT_TO_START,
		STARTED,
		ENDED,
	}

	public enum EVENT_T{
		ABOUT_TO_START,
		STARTED,
		ENDED,
	}

	private long app_timestamp;
	private MainActivity mainActivity;
	private TextView header_timeleftTextView, mainmenu_playTextView, header_scoreTextView, mainmenu_watchTextView, mainmap_watchTextView, header_timeTextView;
	/**
	 * time sets the starting app_timestamp, and days and hours are the labels passed to the
	 * formatter.
	 */
	public TimestampCounter(TextView header_timeleftTextView, TextView mainmenu_playTextView, TextView header_scoreTextView, TextView mainmenu_watchTextView, TextView mainmap_watchTextView, TextView header_timeTextView, MainActivity mainActivity, Header header, String days, String hours, long time, long duration){
		this.header_scoreTextView = header_scoreTextView;
		this.header = header;

		//-- header

		this.header_timeleftTextView = header_timeleftTextView;
		this.header_timeTextView = header_timeTextView;

		//-- mainmenu

		this.mainmenu_playTextView = mainmenu_playTextView;
		this.mainmenu_watchTextView = mainmenu_watchTextView;

		//-- mainmap

		this.mainmap_watchTextView = mainmap_watchTextView;

		this.mainActivity = mainActivity;

		this.days = days;
		this.hours = hours;

		this.app_timestamp = time;

		this.tournament_duration = duration;
	}

	private Header header;

	/**
	 * Called on every run with the same old and new state; the from-guarded branches act only on a
	 * change, while the to-only branches refresh the countdown each second.
	 */
	TournamentStateChangedListener headerTournamentStateChangedListener = new TournamentStateChangedListener(){

		@Override
		public void onTournamentStateChanged(final TOURNAMENT from, final TOURNAMENT to, final String time) {

			mainActivity.runOnUiThread(new Runnable(){

				@Override
				public void run() {

					// Also holds on the first pass, when from is null.
					if(from != TOURNAMENT.ABOUT_TO_START && from != TOURNAMENT.NO_TOURNAMENT && (to == TOURNAMENT.ABOUT_TO_START || to == TOURNAMENT.NO_TOURNAMENT)){
						header_timeleftTextView.setText(R.string.tournament);
						header_scoreTextView.setText(R.string.next_header);
					}

					if(from != TOURNAMENT.STARTED && to == TOURNAMENT.STARTED){
						header_timeleftTextView.setText(R.string.time_left);
						// The score is whole points, shown as an int like everywhere else.
						header_scoreTextView.setText("" + (int) mainActivity.getScore());
						// Runs once each time the tournament enters STARTED, after the score is
						// set.
						AppSettings.getInstance().updateUsedBoxes(AppSettings.getInstance().getActivity().getEvent_id());
					}

					if(from == TOURNAMENT.STARTED && to != TOURNAMENT.STARTED){
						// Runs only on leaving STARTED, not on a first pass from null.
						AppSettings.getInstance().enableBoxesNoTournament();
					}

					if(from != TOURNAMENT.NO_TOURNAMENT && to == TOURNAMENT.NO_TOURNAMENT){
						header_timeTextView.setText(" - ");
					}

					if(to == TOURNAMENT.ABOUT_TO_START){
						header_timeTextView.setText("in "+time);
					}

					if(to == TOURNAMENT.STARTED){
						header_timeTextView.setText(time);
					}
				}

			});

		}

	};

	/**
	 * Writes the countdown to the main menu play label every run while the tournament is upcoming
	 * or running.
	 */
	TournamentStateChangedListener mainmenuTournamentStateChangedListener = new TournamentStateChangedListener(){

		@Override
		public void onTournamentStateChanged(final TOURNAMENT from, final TOURNAMENT to, final String time) {

			mainActivity.runOnUiThread(new Runnable(){

				@Override
				public void run() {

					if(from != TOURNAMENT.NO_TOURNAMENT && to == TOURNAMENT.NO_TOURNAMENT){
						mainmenu_playTextView.setText(" - ");
					}

					if(to == TOURNAMENT.ABOUT_TO_START){
						mainmenu_playTextView.setText(time);
					}

					if(to == TOURNAMENT.STARTED){
						mainmenu_playTextView.setText(time);
					}
				}

			});
		}

	};

	/**
	 * The ABOUT_TO_START text refreshes every run, while STARTED and ENDED are written once on
	 * change; time is null for those two states.
	 */
	MatchStateChangedListener matchStateChangedListener = new MatchStateChangedListener(){

		@Override
		public void onMatchStateChanged(final MATCH from, final MATCH to, final String time) {

			mainActivity.runOnUiThread(new Runnable(){

				@Override
				public void run() {

					if(to == MATCH.ABOUT_TO_START){
						mainmenu_watchTextView.setText(time);
					}

					if(from != MATCH.STARTED && to == MATCH.STARTED){
						mainmenu_watchTextView.setText(R.string.started);
					}

					if(from != MATCH.ENDED && to == MATCH.ENDED){
						mainmenu_watchTextView.setText(R.string.ended);
					}
				}

			});

		}

	};

	/**
	 * Follows the same rules as matchStateChangedListener, but for the map's watch label.
	 */
	MatchStateChangedListener mainMapMatchStateChangedListener = new MatchStateChangedListener(){

		@Override
		public void onMatchStateChanged(final MATCH from, final MATCH to, final String time) {

			mainActivity.runOnUiThread(new Runnable(){

				@Override
				public void run() {

					if(to == MATCH.ABOUT_TO_START){
						mainmap_watchTextView.setText(time);
					}

					if(from != MATCH.STARTED && to == MATCH.STARTED){
						mainmap_watchTextView.setText(R.string.started);
					}

					if(from != MATCH.ENDED && to == MATCH.ENDED){
						mainmap_watchTextView.setText(R.string.ended);
					}
				}

			});

		}

	};

	interface TournamentStateChangedListener{
		public void onTournamentStateChanged(TOURNAMENT from, TOURNAMENT to, String time);
	}

	interface MatchStateChangedListener{
		public void onMatchStateChanged(MATCH from, MATCH to, String time);
	}

	@Override
	public void run() {
		app_timestamp++;

		//update all timestamps!
		synchronized(object){
			if(	match_timestamp_copy != match_timestamp ||
				event_timestamp_copy != event_timestamp ||
				end_timestamp_copy != end_timestamp){ // each copy against its own working field
			event_timestamp = event_timestamp_copy;
			end_timestamp = end_timestamp_copy;
			match_timestamp = match_timestamp_copy;
			}
		}

		// Until setAll provides a match time, all three states stay null and no listener is
		// called.
		if(match_timestamp == -1) return;

		long diff = event_timestamp;

		//get event state

		event_state = EVENT_T.ENDED;
		if(app_timestamp<end_timestamp){
			event_state = EVENT_T.STARTED;
		}

		//get tournament state

		if(event_timestamp>app_timestamp){
			event_state = EVENT_T.STARTED;
			time = TimeManager.fromtoToString(app_timestamp, event_timestamp, days, hours);

			headerTournamentStateChangedListener.onTournamentStateChanged(tournament_state, TOURNAMENT.ABOUT_TO_START, time);
			mainmenuTournamentStateChangedListener.onTournamentStateChanged(tournament_state, TOURNAMENT.ABOUT_TO_START, time);

			tournament_state = TOURNAMENT.ABOUT_TO_START;
		}else if(event_timestamp<=app_timestamp && app_timestamp<event_timestamp+tournament_duration*60){
			event_state = EVENT_T.STARTED;
			time = TimeManager.fromtoToString(app_timestamp, event_timestamp+tournament_duration*60, days, hours);

			headerTournamentStateChangedListener.onTournamentStateChanged(tournament_state, TOURNAMENT.STARTED, time);
			mainmenuTournamentStateChangedListener.onTournamentStateChanged(tournament_state, TOURNAMENT.STARTED, time);

			tournament_state = TOURNAMENT.STARTED;
		}else{
			time = " - ";

			headerTournamentStateChangedListener.onTournamentStateChanged(tournament_state, TOURNAMENT.NO_TOURNAMENT, time);
			mainmenuTournamentStateChangedListener.onTournamentStateChanged(tournament_state, TOURNAMENT.NO_TOURNAMENT, time);

			tournament_state = TOURNAMENT.NO_TOURNAMENT;
		}

		// Each listener is called before match_state is updated, so it sees the previous state as
		// from.
		if(match_timestamp>app_timestamp){
			event_state = EVENT_T.STARTED;
			matchStateChangedListener.onMatchStateChanged(match_state, MATCH.ABOUT_TO_START, TimeManager.fromtoToString(app_timestamp, match_timestamp, days, hours));
			mainMapMatchStateChangedListener.onMatchStateChanged(match_state, MATCH.ABOUT_TO_START, TimeManager.fromtoToString(app_timestamp, match_timestamp, days, hours));

			match_state = MATCH.ABOUT_TO_START;
		}else if(match_timestamp<=app_timestamp && getEventState() != EVENT_T.ENDED){
			matchStateChangedListener.onMatchStateChanged(match_state, MATCH.STARTED, null);
			mainMapMatchStateChangedListener.onMatchStateChanged(match_state, MATCH.STARTED, null);

			match_state = MATCH.STARTED;
		}else{
			matchStateChangedListener.onMatchStateChanged(match_state, MATCH.ENDED, null);
			mainMapMatchStateChangedListener.onMatchStateChanged(match_state, MATCH.ENDED, null);

			match_state = MATCH.ENDED;
		}
	}

}
