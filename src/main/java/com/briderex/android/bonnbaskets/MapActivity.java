/*
 * Shows a Mapbox map with the Pellatro indoor plugin and points the camera at the dome
 * coordinates. Once the plugin has loaded, it requests fine-location permission if needed,
 * attaches a GPS indoor location provider, wires the compass button that toggles follow mode, and
 * shows place details in NavPlaceFragment. Any scroll, fling, rotate or scale gesture switches the
 * plugin to follow mode 0. After five seconds the progress overlay hides and the back button
 * becomes active. Activity lifecycle calls are passed on to the MapView.
 */
package com.briderex.android.bonnbaskets;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.briderex.android.Stats;
import com.briderex.android.location.GPSIndoorLocationProvider;
import com.mapbox.android.gestures.RotateGestureDetector;
import com.mapbox.android.gestures.StandardScaleGestureDetector;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;

import io.pellatro.mapwizeformapbox.api.Translation;
import io.pellatro.mapwizeformapbox.map.ClickEvent;
import io.pellatro.mapwizeformapbox.map.MapOptions;
import io.pellatro.mapwizeformapbox.map.PellatroPlugin;
import io.pellatro.mapwizeformapbox.map.PellatroPluginFactory;
import io.pellatro.mapwizeformapbox.map.UISettings;

import timber.log.Timber;

public class MapActivity extends AppCompatActivity {

	/**
	 * The camera is centred on this latitude and longitude at start, and also in MAPDEBUG mode
	 * when the compass button leaves follow mode.
	 */
	public static final double domelocation_lat = 50.70511435804089;
	public static final double domelocation_lng = 7.060403789163161;

	private GPSIndoorLocationProvider gpsIndoorLocationProvider;
	/**
	 * onRequestPermissionsResult matches this request code to continue provider setup once the
	 * user answers.
	 */
	private final static int MY_PERMISSION_ACCESS_FINE_LOCATION = 52;
	MapView mapView;
	private PellatroPlugin pellatroPlugin;

	NavPlaceFragment navPlaceFragment;

	/**
	 * When true, leaving follow mode with the compass button also animates the camera back to the
	 * dome coordinates.
	 */
	boolean MAPDEBUG = false;
	/**
	 * Records whether follow mode is on; the compass button reads it together with the plugin's
	 * mode to choose which way to toggle.
	 */
	boolean followUser = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Mapbox must be initialised before setContentView inflates the MapView from the layout.
		Mapbox.getInstance(this, "YOUR_MAPBOX_ACCESS_TOKEN");
		setContentView(R.layout.activity_map);

		//add stats
		Stats.StartNav();

		//init placeinfofragment
		navPlaceFragment = (NavPlaceFragment)getSupportFragmentManager().findFragmentById(R.id.frag_nav_placeinfo);

		mapView = findViewById(R.id.mapview);


		// The MapView gets its own onCreate with the saved state before the plugin is created on
		// top of it.
		mapView.onCreate(savedInstanceState);
		MapOptions mapOptions = new MapOptions.Builder().build();
		UISettings.Builder UISBuilder = new UISettings.Builder(this)
				.showUserPositionControl(false)
				.pellatroCompassEnabled(false);
		UISettings uiSettings = UISBuilder.build();
		// The plugin's own position control and compass are off; the layout's compass image and
		// button are used instead.
		pellatroPlugin = PellatroPluginFactory.create(mapView, mapOptions, uiSettings);

		ImageView compass = findViewById(R.id.img_nav_compass);
		TextView header = findViewById(R.id.txt_nav_headertitle);
		Typeface ttf = AppSettings.getBonnFontBold();
		header.setTypeface(ttf);

		//move to user location
		pellatroPlugin.setFollowUserMode(2);

		// Location service, compass button and place clicks are set up only after the plugin
		// reports it has loaded, so loadedPlugin is ready when they run.
		pellatroPlugin.setOnDidLoadListener(new PellatroPlugin.OnDidLoadListener() {
			@Override
			public void didLoad(PellatroPlugin loadedPlugin) {
				startLocationService();
				Button btnCompass = findViewById(R.id.btn_nav_compass);
				btnCompass.setOnClickListener((new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						//change mode
						if (followUser && loadedPlugin.getFollowUserMode() == 2) {
							if (MAPDEBUG) {
								mapView.getMapAsync(new OnMapReadyCallback() {
									@Override
									public void onMapReady(@NonNull MapboxMap mapboxMap) {
										mapboxMap.animateCamera(new CameraUpdate() {
											@Nullable
											@Override
											public CameraPosition getCameraPosition(@NonNull MapboxMap mapboxMap) {
												return new CameraPosition.Builder(mapboxMap.getCameraPosition())
														.target(new LatLng(domelocation_lat, domelocation_lng))
														.bearing(0)
														.zoom(16.9)
														.build();
											}
										});
									}
								});
							}
							loadedPlugin.setFollowUserMode(0);
							compass.setImageDrawable(getDrawable(R.drawable.can_rotate_enabled));
							followUser = false;
						} else {
							loadedPlugin.setFollowUserMode(2);
							compass.setImageDrawable(getDrawable(R.drawable.can_rotate_locked));
							followUser = true;
						}
					}
				}));

				loadedPlugin.addOnClickListener(new PellatroPlugin.OnClickListener() {
					@Override
					public void onClickEvent(@NonNull ClickEvent event) {
						// a place was clicked
						if (event.getEventType() == ClickEvent.PLACE_CLICK) {
							// Uses the first translation's title and subtitle; get(0) throws if
							// the place has no translations.
							Translation translation = event.getPlace().getTranslations().get(0);
							String title = translation.getTitle();
							String desc = translation.getSubtitle();
							navPlaceFragment.show(title, desc);
							return;
						}
					}
				});
			}
		});

		// Runs when the map is ready, separately from the plugin's load callback; it registers the
		// gesture listeners and sets the starting camera.
		mapView.getMapAsync(new OnMapReadyCallback(){
			@Override
			public void onMapReady(@NonNull MapboxMap mapboxMap) {
				mapboxMap.getUiSettings().setCompassEnabled(false);
				// Each gesture listener below sets mode 0, shows the enabled compass icon and
				// clears followUser, so the next compass press restores mode 2.
				mapboxMap.addOnScrollListener(new MapboxMap.OnScrollListener() {
					@Override
					public void onScroll() {
						pellatroPlugin.setFollowUserMode(0);
						compass.setImageDrawable(getDrawable(R.drawable.can_rotate_enabled));
						followUser = false;
					}
				});

				mapboxMap.addOnFlingListener(new MapboxMap.OnFlingListener() {
					@Override
					public void onFling() {
						pellatroPlugin.setFollowUserMode(0);
						compass.setImageDrawable(getDrawable(R.drawable.can_rotate_enabled));
						followUser = false;
					}
				});

				mapboxMap.addOnRotateListener(new MapboxMap.OnRotateListener() {
					@Override
					public void onRotateBegin(@NonNull RotateGestureDetector detector) {
						pellatroPlugin.setFollowUserMode(0);
						compass.setImageDrawable(getDrawable(R.drawable.can_rotate_enabled));
						followUser = false;
					}

					@Override
					public void onRotate(@NonNull RotateGestureDetector detector) {
					}

					@Override
					public void onRotateEnd(@NonNull RotateGestureDetector detector) {
					}
				});

				mapboxMap.addOnScaleListener(new MapboxMap.OnScaleListener() {
					@Override
					public void onScaleBegin(@NonNull StandardScaleGestureDetector detector) {
						pellatroPlugin.setFollowUserMode(0);
						compass.setImageDrawable(getDrawable(R.drawable.can_rotate_enabled));
						followUser = false;
					}

					@Override
					public void onScale(@NonNull StandardScaleGestureDetector detector) {

					}

					@Override
					public void onScaleEnd(@NonNull StandardScaleGestureDetector detector) {
					}
				});

				// Starting camera: dome coordinates, bearing 0, zoom 16.9, with the current
				// camera's other properties kept.
				CameraPosition position = new CameraPosition.Builder(mapboxMap.getCameraPosition())
						.target(new LatLng(domelocation_lat, domelocation_lng))
						.bearing(0)
						.zoom(16.9)
						.build();
				// setCameraPosition jumps straight to the position, unlike the animateCamera call
				// in the MAPDEBUG path.
				mapboxMap.setCameraPosition(position);
			}
		});

		//disable overlay and load back btn later
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Runs 5000 ms after onCreate, so the back button does nothing during the first
				// five seconds while the overlay is shown.
				findViewById(R.id.scan_progress_bar2).setVisibility(View.GONE);

				findViewById(R.id.btn_nav_back).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent result = new Intent();
						// MenuFragment opens this screen with startActivityForResult and request
						// code NAVMAP_REQUEST_CODE.
						setResult(RESULT_OK);
						// Finishing with RESULT_OK sends control back to the opener's result
						// callback.
						finish();
					}
				});
			}
		}, 5000);
	}

	/**
	 * Either sets up the provider now or asks for permission, in which case setup continues in
	 * onRequestPermissionsResult.
	 */
	final void startLocationService() {
		if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, MY_PERMISSION_ACCESS_FINE_LOCATION);
		} else {
			setupLocationProvider();
		}
	}

	/**
	 * Can run late, from the permission callback after the user answers; the provider is kept so
	 * onDestroy can stop it.
	 */
	private void setupLocationProvider() {
		// A destroyed activity stays destroyed, so it gets no provider.
		if (isDestroyed()) {
			Log.d("TOMDev", "RAN");
			return;
		} else {
			Timber.tag("TOMDev").d("DIDNT RAN");
			gpsIndoorLocationProvider = new GPSIndoorLocationProvider(this);
			gpsIndoorLocationProvider.start();
			if (pellatroPlugin != null) {
				pellatroPlugin.setLocationProvider(gpsIndoorLocationProvider);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
		switch (requestCode) {
			case MY_PERMISSION_ACCESS_FINE_LOCATION:
				// An empty grantResults means the request was interrupted; only an explicit grant
				// of the first permission goes on to setup.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setupLocationProvider();
				}
				break;
		}
	}

	/**
	 * MapView needs each activity lifecycle call passed on to it; the overrides from onStart to
	 * onSaveInstanceState do that.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		mapView.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		mapView.onStop();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mapView.onLowMemory();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Also pauses the plugin and stops the provider; the provider is null if permission was
		// never granted.
		pellatroPlugin.onPause();
		mapView.onDestroy();
		if (gpsIndoorLocationProvider != null) {
			gpsIndoorLocationProvider.stop();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}
}
