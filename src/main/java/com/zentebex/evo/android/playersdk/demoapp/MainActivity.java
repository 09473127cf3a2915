/*
 * Runs the main screen of the player demo app. onCreate sets a device ID, makes the window
 * fullscreen and checks permissions; only when all three are granted does it wire the
 * provisioning, multiview, config, chooser and debug fragments to the shared ApplicationState and
 * register the facade for slot events. Camera-list callbacks swap the refresh icon, and error
 * callbacks show a popup that either ends the activity (customer mode) or drops the orchestrator
 * choice (expert mode). The last outcome is kept in currentExitReason and returned to the caller
 * as the "exit_code" result extra. Eight quick logo clicks toggle expert and customer mode, which
 * shows or hides fragments.
 */
package com.zentebex.evo.android.playersdk.demoapp;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

/**
 * Receives profile selections from the chooser, camera-list and capacity events, and
 * configuration-file updates; slot events are also routed to the facade.
 */
public class MainActivity extends AppCompatActivity implements OrchestratorChoserFragment.EvoProfileListener, 
					SlotContainer.SlotEntityEventListener,ProvisioningService.ConfigurationFileChangedListener, Slot.SlotListener {

	private String TAG = MainActivity.class.getSimpleName();

	//members for layout
	private TextView error_reason_tv;
	private LinearLayout error_reason_layout;
	private LinearLayout textView_logo_actionBar;
	private LinearLayout action_bar_layout;
	private int action_bar_layout_id;
	private AppCompatActivity appCompatActivity;
	private String app_version;
	private DrawerLayout drawer;
	private ImageView actionbar_logo;
	private ImageView refreshIcon;
	private ImageView drawerIndicator;
	boolean pictureAdded;
	private Handler handler = null;
	private Activity mActivity;
	private boolean permissionsOk;

	ProvisioningService provisioning_fragment;

    private MutableContextWrapper mutableContext;

	/**
	 * Outcomes reported to the caller; each non-OK value maps to a popup string resource used as
	 * both popup text and exit code.
	 */
	private enum ExitReason {
		NOT_REACHABLE,
		CAPACITY_REACHED,
		OK,
		UNAUTHORIZED
	};
	/**
	 * Starts as OK in onCreate and is overwritten by prepareFinish and both popup methods, so a
	 * later back or home exit reports the last error shown.
	 */
	private ExitReason currentExitReason;

	OrchestratorChoserFragment choserFragment;
	private FragmentMultiView multiview_fragment;
    FragmentMultiViewConfig config_fragment;
    Debug debug_fragment;
	private MainActivityFacade facade;
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
		}
	};
	/**
	 * Count of quick successive logo clicks, compared against 7 in activateOrDeactivateExpertMode.
	 */
	private long actionBarClick;
	/**
	 * Time in milliseconds of the previous logo click; a gap over 1000 ms resets the click count.
	 */
	private long actionBarClickTimeOut;

	/**
	 * Set by the first back press and cleared by mRunnable 2000 ms later; a second press while it
	 * is set ends the activity.
	 */
	private boolean doubleBackToExitPressedOnce;
	private Handler mHandler = new Handler();
	private Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			doubleBackToExitPressedOnce = false;
		}
	};

    /**
     * Time of the last capacity popup, used to allow at most one per 3000 ms.
     */
    private long lastMessageCapacityLimit;
	private DrawerLayout.SimpleDrawerListener simpleDrawerListener;
	private View.OnClickListener actionbarOnClickListener;
	private static final String ADDED = "added";

	/**
	 * Stores pictureAdded under ADDED; both branches amount to putBoolean(ADDED, pictureAdded).
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		Log.d("debug", "onSaveInstanceState");
		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(savedInstanceState);
		if(pictureAdded) {
			savedInstanceState.putBoolean(ADDED, true);
		}
		else {
			savedInstanceState.putBoolean(ADDED, false);
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Bound to the main looper, so anything posted here runs on the UI thread.
		handler = new Handler(getMainLooper());
		facade = new MainActivityFacade(this);
        // Wraps this activity; the wrapper is what the logger and the first
        // ApplicationState.instance call receive, after which later calls pass null.
        mutableContext = new MutableContextWrapper(this);

		// fullscreen layout that may extend beyond the screen decorations
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);

		setContentView(R.layout.activity_main);

		// With the fullscreen and no-limits flags above, not fitting system windows lets content
		// draw under the status and navigation bars.
		final ViewGroup vg = (ViewGroup) findViewById(android.R.id.content);
		vg.setFitsSystemWindows(false);

		action_bar_layout = (LinearLayout) findViewById(R.id.action_bar_layout);
		
		
		lastMessageCapacityLimit = 0;
		currentExitReason = ExitReason.OK;
		
		String device_ID = null;
		
		
		// A "client_id" extra wins over the system ID; for example client_id "abc" gives
		// "smartstream_abc".
		if((getIntent().getExtras() != null)&&(getIntent().getExtras().getString("client_id") != null))
		{
			device_ID = "smartstream_" + getIntent().getExtras().getString("client_id");
			Log.d(TAG,"client ID:" + device_ID);
		}
		
		// Without the extra, the secure ANDROID_ID gets the same "smartstream_" prefix. The device
		// ID is set before the permission check, so it is set even when the rest of setup is
		// skipped.
		if(device_ID == null)
		{
			String default_id = Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID);
			device_ID = "smartstream_" + default_id;
		}

		EVOProvider.setDeviceId(device_ID);

		// Becomes true only inside requestPermissionsIfNot when every checked permission is
		// already granted.
		permissionsOk = false;

		try {
			actionBarClickTimeOut = 0;
			actionBarClick = 0;

			// Builds the about text as app_version + versionName + "(versionCode) " + variant;
			// with versionName "1.2" and code 5 the middle part is "1.2(5) ". If the package
			// lookup fails, that part is left out.
			app_version = getResources().getString(R.string.app_version);
			try {
				PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
				String version = pInfo.versionName;
				int verCode = pInfo.versionCode;
				app_version += version + "(" + verCode + ") ";
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			app_version += getResources().getString(R.string.app_version_variant);

			// Found before requestPermissionsIfNot runs, so setErrorReason can show the permission
			// message there.
			error_reason_tv = (TextView) findViewById(R.id.main_activity_error_reason_id);
			error_reason_layout = (LinearLayout) findViewById(R.id.main_activity_error_reason_container);

			textView_logo_actionBar =(LinearLayout) findViewById(R.id.textView_logo_actionBar);

			// ****** Initialize the file logger
			SmlLogger logger = new SmlLogger();
			logger.enableLogFile(mutableContext);

			Calendar calendar = Calendar.getInstance();
			Date now = calendar.getTime();
			SmlLogger.e(TAG, now.toString() + " ****** new start of application " + app_version + " ******");

            // When permissions are missing this only asks for them; the block below is skipped,
            // and onRequestPermissionsResult recreates the activity once they are granted.
            requestPermissionsIfNot();
            if (permissionsOk) {

                debug_fragment = (Debug) getSupportFragmentManager().findFragmentById(R.id.debug_fragment);
                // Carries the configuration name "MainActivity_MultiView", which is passed to the
                // provisioning, multiview and config fragments and also used as the key for
                // ApplicationState.getFragmentConfiguration.
                Bundle multiView1 = new Bundle();
				// *************** Get the configuration
				provisioning_fragment = (ProvisioningService) getSupportFragmentManager().findFragmentById(
						R.id.provisioning_fragment);

				multiView1.putString("fragmentConfigurationName", "MainActivity_MultiView");

				provisioning_fragment.setArguments(multiView1);
				

				// Default mode comes from the build variant: "generic" gives expert mode, any
				// other variant gives customer mode.
				if(getResources().getString(R.string.app_version_variant).contentEquals("generic"))
				{
					ApplicationState.instance(this).setApplicationMode(ApplicationState.ApplicationMode.APPLICATION_MODE_EXPERT);
				}
				else
				{
					ApplicationState.instance(this).setApplicationMode(ApplicationState.ApplicationMode.APPLICATION_MODE_CUSTOMER);
				}
				
				// An "application_mode_requested" extra overrides the default:
				// "application_mode_expert" selects expert mode, and any other non-null value
				// selects customer mode.
				if(getIntent().getExtras() != null)
				{
					String application_mode_requested = getIntent().getExtras().getString("application_mode_requested");

					if(application_mode_requested != null)
					{
						if(application_mode_requested.contentEquals("application_mode_expert"))
						{
							ApplicationState.instance(this).setApplicationMode(ApplicationState.ApplicationMode.APPLICATION_MODE_EXPERT);
						}
						else
						{
							ApplicationState.instance(this).setApplicationMode(ApplicationState.ApplicationMode.APPLICATION_MODE_CUSTOMER);
						}
					}
				}

                // initialize ProvisioningService
				provisioning_fragment.initializeConfiguration();

				// Keeps the display awake while this activity's window is shown.
				this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

				//*************************************
				// get the multiview fragment

				multiview_fragment = (FragmentMultiView) getSupportFragmentManager().findFragmentById(
						R.id.multiview_fragment);
				multiview_fragment.setArguments(multiView1);
				Bundle multiView = new Bundle();
				multiView.putString("fragmentConfigurationName", "MainActivity_MultiView");
				config_fragment = (FragmentMultiViewConfig) getSupportFragmentManager().findFragmentById(
						R.id.config_fragment);
				config_fragment.setArguments(multiView1);
				choserFragment = (OrchestratorChoserFragment) getSupportFragmentManager().findFragmentById(
						R.id.choser_fragment);
				// The chooser reports profile picks back to onEvoProfileSelected and also listens
				// for changes to the shared fragment configuration.
				choserFragment.addEvoProfileListener(this);
				ApplicationState.instance(mutableContext).getFragmentConfiguration(
						"MainActivity_MultiView").addConfigurationListener(choserFragment);

				
				// register the facade for slot entity events
				ApplicationState.instance(null).getSlots().addSlotEntityEventListener(facade);

				// A "true" resource flag always shows the chooser; otherwise only expert mode
				// shows it. onStart then calls onApplicationModeChanged, which makes it visible in
				// both modes.
				if(getResources().getString(R.string.orchestrator_choser_enabled).contentEquals("true"))
				{
					choserFragment.getView().setVisibility(View.VISIBLE);
				}
				else
				{
					if(ApplicationState.instance(null).getApplicationMode() == ApplicationState.ApplicationMode.APPLICATION_MODE_EXPERT)
					{
						choserFragment.getView().setVisibility(View.VISIBLE);
					}
					else
					{
						choserFragment.getView().setVisibility(View.GONE);
					}
				}

				
				// setupActionBar installs the logo click counter. refreshIcon must be found before
				// setupRefreshButton uses it, and error_reason views must exist before
				// setErrorReason("none") hides the banner.
				setupActionBar();

				refreshIcon = (ImageView) findViewById(R.id.refresh_icon);

				setupRefreshButton();

				setErrorReason("none");

				setupDrawer();

				// *****************************************
				// - attach this class to Slots for updates
				// *****************************************
				int nr = ApplicationState.instance(null).getSlots().getSize();
				for (int i = 0; i < nr; i++) {
					ApplicationState.instance(null).getSlots().getSlots(i).addSlotListener(facade);
				}

				// When the fullscreen flag is cleared, meaning the bars became visible, immersive
				// mode is restored 3000 ms later through the content view's queue.
				getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
						new View.OnSystemUiVisibilityChangeListener() {
							@Override
							public void onSystemUiVisibilityChange(int visibility) {
								if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {

									// system bars became visible: hide them again after a delay
									vg.postDelayed(new Runnable() {
										@Override
										public void run() {
											hideSystemUI();
										}
									}, 3000);
								}
							}
						});

			}

		} catch (Exception e) {
            // Logged and then rethrown, so a failed setup still fails activity creation.
            SmlLogger.e(TAG, "onCreate Exception", e);
			throw e;
		}

	}

	/**
	 * Re-applies the window flags and then sets non-sticky immersive flags. After a swipe the bars
	 * come back and the flags clear, which fires the visibility listener set in onCreate.
	 */
	private void hideSystemUI() {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
		);
		// Enables regular immersive mode.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
						// Hide the nav bar and status bar
						View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
						View.SYSTEM_UI_FLAG_FULLSCREEN |
						View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
						View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
						View.SYSTEM_UI_FLAG_IMMERSIVE
		);
	}

	/**
	 * Re-applies fullscreen on every start and reapplies mode-dependent visibility. The
	 * connectivity checks only log which link type is active.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
				,  WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
				);

		hideSystemUI();

		
		// Its null checks matter here, because when permissions were missing onCreate left the
		// fragment fields null.
		onApplicationModeChanged();

		if(Connectivity.isConnectedWifi(getApplicationContext()))
		{
			Log.d(TAG,"foo wifi" + Connectivity.isConnectedWith(getApplicationContext()));
		}
		else if(Connectivity.isConnectedMobile(getApplicationContext()))
		{
			Log.d(TAG,"foo LTE: " + Connectivity.isConnectedWith(getApplicationContext()));
		}
	}

	/**
	 * Request code 1 must match the case handled in onRequestPermissionsResult; while a permission
	 * is missing, the error banner stays visible and permissionsOk stays false.
	 */
	private void requestPermissionsIfNot(){
		//ensure permissions are dynamically requested if needed
		if (!checkPermissions()) {
			setErrorReason("The Permissions for this App are not properly set");

			ActivityCompat.requestPermissions(this,
					new String[] {
							Manifest.permission.WRITE_EXTERNAL_STORAGE,
							Manifest.permission.READ_EXTERNAL_STORAGE,
							Manifest.permission.INTERNET
					},1);
		}
        else
        {
            permissionsOk = true;
        }
	}

	/**
	 * Unlike onCreate, exceptions from super.onPause are logged and not rethrown.
	 */
	@Override
	protected void onPause() {
		SmlLogger.e(TAG, "on Pause");


		try {
			super.onPause();
		} catch (Exception e) {
            SmlLogger.e(TAG, "onPause Exception", e);
		}

	}


	/**
	 * Unregisters the facade from ApplicationState only if it still exists, then clears listeners
	 * and references held by views and handlers. Exceptions are logged and rethrown.
	 */
	@Override
	public void onDestroy() {
		try {
			SmlLogger.d(TAG, "onDestroy start");

			// The facade must be removed from the slots before the facade field is cleared below.
			if(ApplicationState.isExisting()){
                ApplicationState.instance(null).getSlots().removeSlotEntityEventListener(facade);

                int nr = ApplicationState.instance(null).getSlots().getSize();
                for (int i = 0; i < nr; i++) {
                    ApplicationState.instance(null).getSlots().getSlots(i).removeSlotListener(facade);
                }

                multiview_fragment = null;
                ApplicationState.instance(null).onDestroy();
            }

			// Drops a pending reset of the double-back flag, in case back was pressed within 2000
			// ms of destruction.
			if(mHandler!=null){
				mHandler.removeCallbacks(mRunnable);
			}

			if(handler!=null){
				handler.removeCallbacks(null);
			}

			// Detaches the facade from this activity before the reference is dropped.
			if(facade!=null){
				facade.setActivity(null);
			}

            facade = null;

            if(actionbar_logo!=null){
                actionbar_logo.setOnClickListener(null);
                actionbarOnClickListener = null;
            }

            actionbar_logo = null;

            if(refreshIcon!=null){
                refreshIcon.setOnClickListener(null);
            }

            if(drawerIndicator!=null){
                drawerIndicator.setOnClickListener(null);
            }

            drawerIndicator = null;

            if(runnable!=null){
                runnable = null;
            }

			// Removes the drawer listener that references drawerIndicator before both fields are
			// cleared.
			if(drawer!=null){
                drawer.removeDrawerListener(simpleDrawerListener);
                simpleDrawerListener = null;
			}

			drawer = null;

			mRunnable = null;

			this.mutableContext = null;

			super.onDestroy();
			SmlLogger.d(TAG, "onDestroy end");
		} catch (Exception e) {
            SmlLogger.e(TAG, "onDestroy Exception", e);
			throw e;
		}
	}

	/**
	 * layoutParams.width is MATCH_PARENT (-1), and -1 / 2 is 0 in integer division, so the logo
	 * lands at x = 100. This runs after onStart, so the offset set by onApplicationModeChanged is
	 * replaced here on each resume.
	 */
	@Override
	protected void onResume() {
		final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

		try {
			super.onResume();

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					textView_logo_actionBar.setX(layoutParams.width / 2 + 100);
				}
			});

		} catch (Exception e) {
            SmlLogger.e(TAG, "onResume Exception ", e);
			throw e;
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}


	/**
	 * Writes the chosen profile into the shared "MainActivity_MultiView" configuration; failures
	 * are only logged.
	 */
	@Override
	public void onEvoProfileSelected(String selection) {
		try {
			SmlLogger.d(TAG, "Profile Selected " + selection);
			ApplicationState.instance(null).getFragmentConfiguration("MainActivity_MultiView").setEvoProfile(selection);
		} catch (Exception e)
		{
			SmlLogger.e(TAG, "onEvoProfileSelected Exception ", e);
		}
	}

	/**
	 * Lets ApplicationState react to the stop after the framework's own handling; exceptions are
	 * logged and swallowed.
	 */
	@Override
	public void onStop() {
		try {
			super.onStop();
			ApplicationState.instance(null).onStop();
		} catch (Exception e) {
            SmlLogger.e(TAG, "onStop Exception", e);
		}

	}

	/**
	 * Finds the logo, installs the click counter, and sets the toolbar as the action bar unless
	 * the theme already provides one. The styled attributes are obtained and recycled.
	 */
	protected void setupActionBar() {

		Toolbar action_bar = (Toolbar) findViewById(R.id.include_action_bar);

		TypedArray styledAttributes = this.getTheme().obtainStyledAttributes(
				new int[] { R.attr.actionBarLayout });

		this.actionbar_logo = (ImageView) findViewById(R.id.actionBarLogo_id);
		actionbarOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// count quick successive clicks on the logo
				long now = System.currentTimeMillis();
				// Trace: after a long pause the first click resets the count to 0, and each
				// following click within 1000 ms adds one. The eighth quick click reaches 7 and
				// toggles the mode.
				if (now - actionBarClickTimeOut > 1000)
				{
					actionBarClick = 0;
				} else {
					actionBarClick++;
				}
				// Checked before the timestamp is updated, using the count just computed.
				activateOrDeactivateExpertMode();
				actionBarClickTimeOut = now;

			}
		};
        actionbar_logo.setOnClickListener(actionbarOnClickListener);

		if (getSupportActionBar() != null) {
			
			SmlLogger.d(TAG, "the activity already has an Action Bar");
			
		} else
		{
			setSupportActionBar(action_bar);
		}

		getResources().getString(R.string.app_version_variant);

		// For any variant other than "sml_generic", the home arrow is shown and the title is
		// hidden. ab is non-null here because an action bar was set or already present above.
		if (!(getResources().getString(R.string.app_version_variant).contentEquals("sml_generic"))) {

			ActionBar ab = getSupportActionBar();

			ab.setDisplayHomeAsUpEnabled(true);
			ab.setHomeButtonEnabled(true);
			ab.setDisplayShowTitleEnabled(false);
		}

		styledAttributes.recycle();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home sets the result from currentExitReason, persists state, then lets the back handling
		// finish the activity.
		if (item.getItemId() == android.R.id.home) {
			prepareFinish(currentExitReason);
			ApplicationState.instance(null).persist();
			super.onBackPressed();
		}

		return super.onOptionsItemSelected(item);
	}

	/*
	 * Toggles between expert and customer mode after enough quick clicks on the logo
	 */
	private void activateOrDeactivateExpertMode() {
		if (actionBarClick >= 7) {
			if(ApplicationState.instance(null).getApplicationMode() == ApplicationState.ApplicationMode.APPLICATION_MODE_EXPERT)
			{
				ApplicationState.instance(null).setApplicationMode(ApplicationState.ApplicationMode.APPLICATION_MODE_CUSTOMER);
				runOnUiThread(new Runnable(){
					@Override
					public void run(){
						Toast.makeText(getApplicationContext(), "Customer mode enabled", Toast.LENGTH_LONG).show();
					}
				});
				actionBarClick = 0;
			}
			else
			{
				ApplicationState.instance(null).setApplicationMode(ApplicationState.ApplicationMode.APPLICATION_MODE_EXPERT);
				runOnUiThread(new Runnable(){
					@Override
					public void run(){
							Toast.makeText(getApplicationContext(), "Expert mode enabled", Toast.LENGTH_LONG).show();					
					}
				});
				actionBarClick = 0;
			}
			
			onApplicationModeChanged();		
		}
	}
	
	/**
	 * Expert mode shows the chooser, provisioning, debug and drawer indicator. Customer mode hides
	 * provisioning and debug and shows the indicator only if menu_enabled_in_customer_mode is
	 * "true". The chooser is visible in both modes.
	 */
	private void onApplicationModeChanged()
	{
		final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

		if(ApplicationState.instance(null).getApplicationMode() == ApplicationState.ApplicationMode.APPLICATION_MODE_EXPERT)
		{
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// width is -1, and -1 / 2 is 0, so in expert mode the logo sits at x = -50.
					textView_logo_actionBar.setX(layoutParams.width / 2 + -50);
				}
			});
			if(choserFragment != null)
			{
				choserFragment.onApplicationModeChanged();
				choserFragment.getView().setVisibility(View.VISIBLE);
			}
			
			if(provisioning_fragment != null)
			{
				provisioning_fragment.getView().setVisibility(View.VISIBLE);
			}
			
			if(config_fragment != null)
			{
			 config_fragment.onApplicationModeChanged();
			}
			
			if(debug_fragment != null)
			{
			 debug_fragment.getView().setVisibility(View.VISIBLE);
			}
			
			if(drawerIndicator != null)
			{
				drawerIndicator.setVisibility(View.VISIBLE);
			}
			
			
		}
		else
		{
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// In customer mode the logo sits 50 pixels right of the action bar layout's x
					// position.
					textView_logo_actionBar.setX(layoutParams.width / 2 + action_bar_layout.getX() + 50);
				}
			});

			if(choserFragment != null)
			{
				choserFragment.onApplicationModeChanged();
				choserFragment.getView().setVisibility(View.VISIBLE);
			}
			
			if(provisioning_fragment != null)
			{
				provisioning_fragment.getView().setVisibility(View.GONE);
			}
            
			if(config_fragment != null)
			{
			 config_fragment.onApplicationModeChanged();
			}
			if(debug_fragment != null)
			{
			 debug_fragment.getView().setVisibility(View.GONE);
			}
			
			if(drawerIndicator != null)
			{
				String appMode = getResources().getString(R.string.menu_enabled_in_customer_mode);
				if(appMode.contentEquals("true"))
				{
					drawerIndicator.setVisibility(View.VISIBLE);
				}
				else
				{
					drawerIndicator.setVisibility(View.GONE);
				}
			}
		}		
	}

	/*
	 * Method to show/hide the ActionBar
	 */
	public void setActionBarVisibility(boolean active) {
		View action_bar = findViewById(R.id.include_action_bar);
		if (action_bar != null)
        {
			if (active) {
				action_bar.setVisibility(View.VISIBLE);
			} else {
				action_bar.setVisibility(View.GONE);
			}
		}
	}

	
	/**
	 * Starts a camera list refresh and shows the loading icon. onCameraListUpdated later shows
	 * refresh, and onCameraListError shows refresh_failed.
	 */
	public void setupRefreshButton() {
		refreshIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ApplicationState.instance(null).getSlots().refreshCameraList();

				refreshIcon.setImageResource(R.drawable.refresh_loading);
			}
		});
	}


	/**
	 * Shows the version text in the about box. The indicator icon follows the drawer state both
	 * through the drawer listener and through its own click toggle.
	 */
	public void setupDrawer() {
		drawerIndicator = (ImageView) findViewById(R.id.drawer_indicator);
		drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		TextView about_box = (TextView) findViewById(R.id.what_string_id);
		about_box.setText(app_version);
		simpleDrawerListener = new DrawerLayout.SimpleDrawerListener() {			
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {				
			}
			
			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);	
				drawerIndicator.setImageResource(R.drawable.drawer_open_icon);
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				drawerIndicator.setImageResource(R.drawable.drawer_closed_icon);

				super.onDrawerClosed(drawerView);
			}
		};
		drawer.addDrawerListener(simpleDrawerListener);

		
		drawerIndicator.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Checks visible rather than fully open, so a tap while the drawer is partly open
				// closes it.
				if (drawer.isDrawerVisible(Gravity.START)) {
					drawerIndicator.setImageResource(R.drawable.drawer_closed_icon);
					drawer.closeDrawer(Gravity.START);
				} else {
					drawerIndicator.setImageResource(R.drawable.drawer_open_icon);
					drawer.openDrawer(Gravity.START);
				}

			}
		});
	}

	/**
	 * runOnUiThread lets these callbacks arrive on any thread while the icon change still runs on
	 * the UI thread.
	 */
	@Override
	public void onCameraListUpdated() {
		// on UI thread
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				refreshIcon.setImageResource(R.drawable.refresh);
			}
		});

	}

	@Override
	public void onCameraListUpdateStart() {
		// on UI thread
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				refreshIcon.setImageResource(R.drawable.refresh_loading);
			}
		});
	}

	/**
	 * Known reasons go to their handler, which picks a popup by mode; any other reason only
	 * changes the icon. The failed icon is set in every case.
	 */
	@Override
	public void onCameraListError(Reason reason, String msg) {
        switch(reason)
		{
			case not_reachable:
				handleOrchestratorNotReachable(msg);
				break;
			case capacity_reached:
				handleCapacityReached(msg);
				break;
			case unauthorized:
				handleUnauthorized(msg);
				break;
			default:
				break;
		}
		// on UI thread
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				refreshIcon.setImageResource(R.drawable.refresh_failed);
			}
		});
	}

	/**
	 * Reloads ApplicationState's persisted classes after the provisioning file changes.
	 */
	@Override
	public void onConfigurationFileUpdated() {
		// update internal config files
        ApplicationState.instance(null).readPersistentClasses();
	}

	/**
	 * Checks all three permissions even after one fails, so each missing one is logged; true only
	 * if none is missing.
	 */
	private boolean checkPermissions() {
		boolean res = true;

		

		if (checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			SmlLogger.e(TAG, "permission WRITE_EXTERNAL_STORAGE missing");
			res = false;
		}

		if (checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			SmlLogger.e(TAG, "permission READ_EXTERNAL_STORAGE missing");
			res = false;
		}
		if (checkCallingOrSelfPermission(android.Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
			SmlLogger.e(TAG, "permission INTERNET missing");
			res = false;
		}

		return res;

	}

	/**
	 * "none" hides the banner and any other text shows it. Nothing happens before the views are
	 * found in onCreate.
	 */
	private void setErrorReason(String reason) {
		if (error_reason_tv != null && error_reason_layout != null) {
			if (reason.contentEquals("none")) {
				error_reason_layout.setVisibility(View.GONE);
			} else {
				error_reason_tv.setText(reason);
				error_reason_layout.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Recreates only when request 1 returns at least three results and the first three are
	 * granted; the recreated onCreate then sees permissionsOk true. A cancelled request returns
	 * empty arrays and leaves the banner up.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,@NonNull String[] permissions,@NonNull int[] grantResults) {
		switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 2
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                    recreate();
                }
                return;
            }
		}
	}

	/**
	 * Fullscreen multiview takes the press first. Otherwise two presses within 2000 ms are needed:
	 * presses at t=0 and t=1500 ms exit, while at t=0 and t=2500 ms the second press only re-arms
	 * the flag.
	 */
	@Override
	public void onBackPressed() {		
		if(multiview_fragment != null && multiview_fragment.getState().isFullScreenMode)
		{
			//fullscreen active
			multiview_fragment.onBackPressed();
		}
		else if (doubleBackToExitPressedOnce) {
			// Sets the result from the last error shown, or OK, before the activity finishes.
			prepareFinish(currentExitReason);
			super.onBackPressed();
			return;
		} else {
		
			doubleBackToExitPressedOnce = true;
			Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();

			mHandler.postDelayed(mRunnable, 2000);
		}
	}
	
	/**
	 * At most one capacity popup per 3000 ms: a call at T shows one, T+2000 is ignored, and T+3500
	 * shows another. The field starts at 0, so the first call always passes.
	 */
	@Override
	public void onCapacityLimitReached() {
		long now = System.currentTimeMillis();
		if((now - lastMessageCapacityLimit) > 3000)
		{
			lastMessageCapacityLimit = now;
			handleCapacityReached("unknown");
		}
	}

	/**
	 * Customer mode ends the app through an exit popup; expert mode clears the orchestrator choice
	 * and only informs the user.
	 */
	private void handleCapacityReached(final String msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(ApplicationState.instance(null).getApplicationMode() == ApplicationState.ApplicationMode.APPLICATION_MODE_CUSTOMER)
				{
					showPopupAndExit(ExitReason.CAPACITY_REACHED);
				}
				else
				{
					showPopupAndSelectNoOrchestrator(ExitReason.CAPACITY_REACHED);
				}	
			}
		});
	}
	
	private void handleOrchestratorNotReachable(final String msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(ApplicationState.instance(null).getApplicationMode() == ApplicationState.ApplicationMode.APPLICATION_MODE_CUSTOMER)
				{
					showPopupAndExit(ExitReason.NOT_REACHABLE);
				}
				else
				{
					showPopupAndSelectNoOrchestrator(ExitReason.NOT_REACHABLE);
				}
			}
		});
	}
	
	private void handleUnauthorized(final String msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(ApplicationState.instance(null).getApplicationMode() == ApplicationState.ApplicationMode.APPLICATION_MODE_CUSTOMER)
				{
					showPopupAndExit(ExitReason.UNAUTHORIZED);
				}
				else
				{
					showPopupAndSelectNoOrchestrator(ExitReason.UNAUTHORIZED);
				}
			}
		});
	}
	
	/**
	 * Maps the reason to the exit code ("OK" or the matching popup string), stores it as
	 * currentExitReason, and sets RESULT_OK with an "exit_code" extra. Every exit path shown calls
	 * this before finishing.
	 */
	private void prepareFinish(ExitReason reason) {
		
		
		String code = "OK";
		switch(reason) 
		{
			case OK:
				code = "OK";
				currentExitReason = ExitReason.OK;
				break;
			case CAPACITY_REACHED:
				code = getResources().getString(R.string.capacity_reached_popup);
				currentExitReason = ExitReason.CAPACITY_REACHED;
				break;
			case NOT_REACHABLE:
				code = getResources().getString(R.string.not_reachable_popup);
				currentExitReason = ExitReason.NOT_REACHABLE;
				break;
			case UNAUTHORIZED:
				code = getResources().getString(R.string.unauthorized_popup);
				currentExitReason = ExitReason.UNAUTHORIZED;
				break;		
		}
		
		Bundle conData = new Bundle();

		conData.putString("exit_code", code);
		Intent intent = new Intent();
		intent.putExtras(conData);

		setResult(RESULT_OK, intent);
		SmlLogger.d(TAG, "returning exit code " + code);
	}
	
	/**
	 * Persists state and sets the result before finish(), so the caller receives the exit code.
	 */
	private void doFinish(ExitReason reason) {
		ApplicationState.instance(null).persist();
		
		prepareFinish(reason);		
		
		finish();
	}
	
	//Show Popup 
	private void showPopupAndExit(ExitReason reason) {
		String message = "OK";
		switch (reason) {
		case OK:
			message = "OK";
			currentExitReason = ExitReason.OK;
			break;
		case CAPACITY_REACHED:
			message = getResources().getString(R.string.capacity_reached_popup);
			currentExitReason = ExitReason.CAPACITY_REACHED;
			break;
		case NOT_REACHABLE:
			message = getResources().getString(R.string.not_reachable_popup);
			currentExitReason = ExitReason.NOT_REACHABLE;
			break;
		case UNAUTHORIZED:
			message = getResources().getString(R.string.unauthorized_popup);
			currentExitReason = ExitReason.UNAUTHORIZED;
			break;
		}
		
		LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);  
        final View popupView = layoutInflater.inflate(R.layout.exit_app_layout, null);  
        
        TextView tx = (TextView) popupView.findViewById(R.id.exit_app_layout_reason);		
		Button btn = (Button) popupView.findViewById(R.id.exit_app_layout_btn); 
		
        final PopupWindow popupWindow = new PopupWindow(popupView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);   

        if (tx != null) {
			tx.setText(message);
		}
		
        popupWindow.showAtLocation((View) findViewById(R.id.content_frame), Gravity.CENTER, 0, 0);  
        btn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				


				// the result is set before onBackPressed finishes the activity and hands it on
				doFinish(currentExitReason);
		        MainActivity.super.onBackPressed();
			}
        	
        });


	}

	/**
	 * Selects the "no orchestrator" entry in the chooser first, then shows the same popup, whose
	 * button only closes it. The stored reason is still reported if the user later exits with
	 * back.
	 */
	private void showPopupAndSelectNoOrchestrator(ExitReason reason) {
		//select no orchestrator
		choserFragment.extSelectEvo(getResources().getString(R.string.no_orchestrator_chosen));
		String message = "OK";
		switch (reason) {
		case OK:
			message = "OK";
			currentExitReason = ExitReason.OK;
			break;
		case CAPACITY_REACHED:
			message = getResources().getString(R.string.capacity_reached_popup);
			currentExitReason = ExitReason.CAPACITY_REACHED;
			break;
		case NOT_REACHABLE:
			message = getResources().getString(R.string.not_reachable_popup);
			currentExitReason = ExitReason.NOT_REACHABLE;
			break;
		case UNAUTHORIZED:
			message = getResources().getString(R.string.unauthorized_popup);
			currentExitReason = ExitReason.UNAUTHORIZED;
			break;
		}
		
		LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);  
        final View popupView = layoutInflater.inflate(R.layout.exit_app_layout, null);  
        
        TextView tx = (TextView) popupView.findViewById(R.id.exit_app_layout_reason);		
		Button btn = (Button) popupView.findViewById(R.id.exit_app_layout_btn); 
		
        final PopupWindow popupWindow = new PopupWindow(popupView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);   

        if (tx != null) {
			tx.setText(message);
		}
		
        popupWindow.showAtLocation((View) findViewById(R.id.content_frame), Gravity.CENTER, 0, 0);  
        btn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
        	
        });

	}

	@Override
	public void onMissingConfiguration() {

	}


}
