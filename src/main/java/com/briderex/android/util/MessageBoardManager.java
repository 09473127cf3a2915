/*
 * Remembers, per category, the last message marked as read. It keeps one record for while a
 * tournament is started and another for every other tournament state, and saves both as JSON in
 * the REST preferences. getInstance builds the single shared instance, seeding each preference key
 * with an empty map on first run or loading the stored one. messageReceived compares an incoming
 * message with the stored one for its category and reports the result to the registered listener.
 * saveRed records a message as read and writes the whole map back. A listener must be set before
 * messageReceived reports anything.
 */
package com.briderex.android.util;

import android.util.SparseArray;

import com.briderex.android.bonnbaskets.AppSettings;
import com.briderex.android.bonnbaskets.TimestampCounter;
import com.google.gson.Gson;

public class MessageBoardManager {
	private static MessageBoardManager instance = null;
	private SparseArray<String> tournamentLastMsg;
	private SparseArray<String> afterTourLastRedMsg;
	private OnMessageReceivedListener onMessageReceivedListener;

	/**
	 * Each stored key is prefKey, an underscore and a suffix, e.g. "MessageBoardManager_tLM" for
	 * the tournament map.
	 */
	private static String prefKey = "MessageBoardManager";
	private static String prefKeytournamentLastMessage = "tLM";
	private static String prefKeyafterTournamentLastMessage = "aTLM";

	public static MessageBoardManager getInstance() {
		// Created lazily without locking; preferences are read only on this first call.
		if (instance == null) {
			instance = new MessageBoardManager();
			Gson gson = new Gson();

			if (!AppSettings.getRESTPreferences().contains(prefKey + "_" + prefKeytournamentLastMessage)) {
				if (instance.tournamentLastMsg == null)
					instance.tournamentLastMsg = new SparseArray();

				AppSettings.getRESTPreferences().edit().putString(prefKey + "_" + prefKeytournamentLastMessage, gson.toJson(instance.tournamentLastMsg)).commit();

			} else {
				instance.tournamentLastMsg = gson.fromJson(AppSettings.getRESTPreferences().getString(prefKey + "_" + prefKeytournamentLastMessage, ""), SparseArray.class);
			}

			if (!AppSettings.getRESTPreferences().contains(prefKey + "_" + prefKeyafterTournamentLastMessage)) {
				if (instance.afterTourLastRedMsg == null)
					instance.afterTourLastRedMsg = new SparseArray();

				AppSettings.getRESTPreferences().edit().putString(prefKey + "_" + prefKeyafterTournamentLastMessage, gson.toJson(instance.afterTourLastRedMsg)).commit();
			} else
				instance.afterTourLastRedMsg = gson.fromJson(AppSettings.getRESTPreferences().getString(prefKey + "_" + prefKeyafterTournamentLastMessage, ""), SparseArray.class);

		}

		return instance;
	}

	public void messageReceived(String msg, int category, TimestampCounter scheduler) {
		// Any state other than STARTED, including a tournament not yet started, selects the
		// after-tournament map.
		boolean isAfterTournament = !(scheduler.getTournament_state() == TimestampCounter.TOURNAMENT.STARTED);
		String lastMsg = null;

		if (onMessageReceivedListener == null)
			return;

		if (isAfterTournament == false)
			lastMsg = tournamentLastMsg.get(category, null);
		else
			lastMsg = afterTourLastRedMsg.get(category, null);

		// read is true only for an exact string match; a category never saved yields null and so
		// false.
		if (lastMsg != null && lastMsg.equals(msg))
			onMessageReceivedListener.OnMessageReceived(true, msg);
		else
			onMessageReceivedListener.OnMessageReceived(false, msg);
	}

	public void setOnMessageReceivedListener(OnMessageReceivedListener onMessageReceivedListener) {
		this.onMessageReceivedListener = onMessageReceivedListener;
	}

	public void saveRed(String msg, int category, TimestampCounter scheduler) {
		boolean isAfterTournament = !(scheduler.getTournament_state() == TimestampCounter.TOURNAMENT.STARTED);

		Gson gson = new Gson();
		// Each save commits the full map synchronously, so the stored JSON matches memory once
		// this returns.
		if (isAfterTournament == true) {
			afterTourLastRedMsg.put(category, msg);
			AppSettings.getRESTPreferences().edit().putString(prefKey + "_" + prefKeyafterTournamentLastMessage, gson.toJson(instance.afterTourLastRedMsg)).commit();
		} else {
			tournamentLastMsg.put(category, msg);
			AppSettings.getRESTPreferences().edit().putString(prefKey + "_" + prefKeytournamentLastMessage, gson.toJson(instance.tournamentLastMsg)).commit();
		}
	}

	public interface OnMessageReceivedListener {
		void OnMessageReceived(boolean read, String msg);
	}
}
