/*
 * Main menu fragment that inflates the menu layout, applies the Orbitron font and an autofitting
 * logo, and sends each button to MainActivity through AppSettings. The watch button branches: when
 * blocked it does nothing; during a cooldown, or with a missing or ended event, it shows the watch
 * site; otherwise it opens watching, directly or after a location permission request. Navigation
 * opens MapActivity for a result at most once, guarded by lockMap.
 */
package com.briderex.android.bonnbaskets;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briderex.android.location.GPSIndoorLocationProvider;

import io.indoorlocation.core.IndoorLocation;
import io.indoorlocation.core.IndoorLocationProviderListener;

import me.grantland.widget.AutofitHelper;

public class MenuFragment extends Fragment {

	private final static int MY_PERMISSION_ACCESS_FINE_LOCATION = 61;
	private GPSIndoorLocationProvider gpsIndoorLocationProvider;
	private final int maxAccuracy = 50;
	public static final int maxDistance = 500;
	public static final String geofence_dome_id = "DOME_GEO";
	MainActivity parent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_main_menu, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Bundle args = getArguments();

		//make autosize txtfield
		TextView txtLogo = view.findViewById(R.id.txt_mainmenu_midlogo);
		// Makes the logo text shrink so it fits its view.
		AutofitHelper.create(txtLogo);

		//set fonts
		TextView[] allText = new TextView[8];
		allText[0] = view.findViewById(R.id.settings);
		allText[1] = view.findViewById(R.id.txt_navi);
		allText[2] = view.findViewById(R.id.txt_news);
		allText[3] = view.findViewById(R.id.txt_play);
		allText[4] = view.findViewById(R.id.txt_watch);
		allText[5] = view.findViewById(R.id.txt_time_watch);
		allText[6] = view.findViewById(R.id.txt_time_play);
		allText[7] = view.findViewById(R.id.txt_mainmenu_midlogo);
		// Loads the font from assets once and applies it to all eight views; a missing view id
		// would leave a null entry and make setTypeface throw.
		Typeface ttf = Typeface.createFromAsset(getContext().getAssets(), "fonts/Orbitron-Regular.ttf");
		for (TextView tv : allText) {
			tv.setTypeface(ttf);
		}

		// Play fades the menu out through the activity.
		view.findViewById(R.id.play).setOnClickListener((View v) -> {

			AppSettings.getInstance().getActivity().fadeMenu();
		});

		view.findViewById(R.id.watch).setOnClickListener((View v) -> {

			// The checks run in order: a blocked button stops everything, then a cooldown shows
			// the watch site before any event or permission check.
			if (AppSettings.getInstance().getActivity().isBlockWatchButton()) {
				return;
			}

			if (AppSettings.getInstance().getActivity().isCooldownWatchButton()) {
				AppSettings.getInstance().getActivity().showWatchSiteActivity();

			} else if (AppSettings.getInstance().getActivity().getTimestampCounter() != null && AppSettings.getInstance().getActivity().getTimestampCounter().getEventState() != TimestampCounter.EVENT_T.ENDED) {

				// Without the permission, it is requested with geofence_request through the
				// activity. A quick location check is registered at the same moment, and it calls
				// openWatch with the first location it receives.
				if (ContextCompat.checkSelfPermission(getContext(), "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
					// The activity makes the request, not the fragment, so the answer arrives in
					// MainActivity's onRequestPermissionsResult.
					ActivityCompat.requestPermissions(MenuFragment.this.getActivity(), new String[]{"android.permission.ACCESS_FINE_LOCATION"}, MainActivity.geofence_request);

					((MainActivity) MenuFragment.this.getActivity()).getDomeLocationManager().prepareQuickCheck(new IndoorLocationProviderListener() {
						@Override
						public void onIndoorLocationChange(IndoorLocation indoorLocation) {
							AppSettings.getInstance().getActivity().openWatch(indoorLocation);
						}

						@Override
						public void onProviderError(Error error) {

						}

						@Override
						public void onProviderStarted() {

						}

						@Override
						public void onProviderStopped() {

						}
					});
				} else {
					// When permission is already granted, openWatch is called without a location.
					AppSettings.getInstance().getActivity().openWatch();
				}
			} else {
				// Reached when there is no TimestampCounter or the event has ENDED; the tournament
				// state is logged before the watch site is shown.
				Log.i("TOMCAT",AppSettings.getInstance().getActivity().getTournamentState().toString());
				AppSettings.getInstance().getActivity().showWatchSiteActivity();
			}
		});

		view.findViewById(R.id.news).setOnClickListener((View v) -> {

			// News opens BonnSiteActivity as a plain activity, with no result expected.
			startActivity(new Intent (getActivity(), BonnSiteActivity.class));
		});

		view.findViewById(R.id.play).setOnClickListener((View v) -> {
			AppSettings.getInstance().getActivity().fadeMenu();
		});

		// lockMap stops a second map from opening; it is set after the start and is not cleared in
		// this class.
		view.findViewById(R.id.navi).setOnClickListener((View v) -> {
			if (!AppSettings.getInstance().getActivity().lockMap) {
				// MapActivity's back button finishes it with RESULT_OK, which returns under this
				// request code.
				startActivityForResult(new Intent (getActivity(), MapActivity.class),MainActivity.NAVMAP_REQUEST_CODE);
				AppSettings.getInstance().getActivity().lockMap = true;
			}
		});

		//img_mmenu_feedback
		view.findViewById(R.id.img_mmenu_feedback).setOnClickListener((View v) -> {
			startActivity(new Intent (getActivity(), FeedbackActivity.class));
		});

		// The activity shows the settings dialog; nothing is built here.
		view.findViewById(R.id.settings).setOnClickListener((View v) -> AppSettings.getInstance().getActivity().showSettingsDialog());
	}
}
