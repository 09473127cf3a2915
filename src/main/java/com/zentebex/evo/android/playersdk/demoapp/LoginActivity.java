/*
 * Login screen flow: onCreate restores the last saved username and password from shared
 * preferences, asks for storage and internet permissions, and registers a fresh multi view
 * instance state with ApplicationState. Pressing login first prepares the customer-mode
 * configuration, either by writing a default PersistentClasses configuration or by starting a
 * background download into a temporary persistency file. It then stores the credentials on the
 * fixed profile's orchestrator config and in preferences, and registers a four-view multi view
 * configuration. Finally it selects the profile, persists ApplicationState and opens
 * LoadingScreenActivity. The key "MainActivity_MultiView" ties together the instance state, the
 * fragment configuration and selectEvo.
 */
package com.zentebex.evo.android.playersdk.demoapp;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Login screen that stores the entered credentials and sets up the orchestrator
 * and multi view configuration before moving on to the loading screen.
 */
public class LoginActivity extends AppCompatActivity implements FragmentMultiViewConfigurationListener , OrchestratorConfigurationProvider.ChangeListener , ApplicationState.EventListener
{

  /**
   * Name of the private shared preferences file that keeps "username" and "password" between
   * launches; onCreate reads it and a successful login writes it.
   */
  public static final String MY_PREFS_NAME = "MY_PREFS_NAME";
  private final String TAG = LoginActivity.class.getSimpleName();
  /**
   * Snapshot of the typed username, read by createDefaultConfig as well as by the login handler;
   * password_text below is its counterpart.
   */
  String username_text;
  String password_text;
  /**
   * listener to be signaled if new profile is selected
   */
  OrchestratorChoserFragment.EvoProfileListener profileListener;
  /**
   * Instance state registered under "MainActivity_MultiView"; the login handler clears its
   * enter_credentials_on_invalid_config flag.
   */
  FragmentMultiViewInstanceState state;
  TextView username;
  TextView password;
  Button onLogin;
  OrchestratorConfigurationProvider.OrchestratorConfig orchestrator;
  /**
   * Last chosen profile, set by selectEvo and by onConfigurationChanged.
   */
  private String selectedEvoProfile;
  /**
   * Default orchestrator URL from resources, set in onCreate and given to the orchestrator config
   * on login.
   */
  private String url;
  /**
   * Fixed profile under which the login handler stores credentials and which it selects;
   * createDefaultConfig uses a resource name instead.
   */
  private String profile_name;
  /**
   * Result of the permission check at creation: true only when all three permissions were already
   * granted.
   */
  Boolean permissionsOk;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_login);
    url = getApplicationContext().getResources().getString(R.string.provisioning_service_default_orchestrator_url);
    profile_name = "basket";
    // The permission request shows a system dialog and returns at once, so onCreate carries on
    // whatever the answer.
    requestPermissionsIfNot();
    SharedPreferences prefs = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
    String nameTxt = prefs.getString("username", null);
    String passTxt = prefs.getString("password", null);
    // The password is logged as "***", or as null when none is stored.
    SmlLogger.d("cke4:","nametext = " + nameTxt + " passText " + (passTxt == null ? null : "***"));

    // On a new activity instance the field is still null, so each onCreate registers a fresh state
    // with full screen off and slot 0.
    if (state == null) {
      state = new FragmentMultiViewInstanceState();
      ApplicationState.instance(getApplicationContext()).addFragmentState("MainActivity_MultiView", state);
      state.isFullScreenMode = false;
      state.isMainViewInFullScreen = false;
      state.isNotMainViewInFullScreen = false;
      state.slot_id_in_fullscreen_mode = 0;
    }

    username = (TextView) findViewById(R.id.input_email);
    password = (TextView) findViewById(R.id.input_password);
    onLogin = (Button) findViewById(R.id.btn_login);

    username.setText(nameTxt);
    password.setText(passTxt);


    // Losing focus on either field closes the soft keyboard for that view.
    username.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      public void onFocusChange(View v, boolean hasFocus) {
        if(!hasFocus) {
          hideKeyboard(v);
        }
      }
    });



    password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      public void onFocusChange(View v, boolean hasFocus) {
        if(!hasFocus) {
          hideKeyboard(v);
        }
      }
    });


    onLogin.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Registers this activity for ApplicationState events on every click.
        ApplicationState.instance(null).addEventListener(LoginActivity.this);
        // createDefaultConfig below stores the typed credentials, so they are read first
        username_text = username.getText().toString();
        password_text = password.getText().toString();

        // Configuration preparation happens only in customer mode; other modes go straight to the
        // credential check.
        if(ApplicationState.instance(null).getApplicationMode() == ApplicationState.ApplicationMode.APPLICATION_MODE_CUSTOMER)
        {
          // Stand-alone network mode, or the flag in ApplicationState, selects the locally written
          // default configuration instead of a download.
          if(getApplicationContext().getString(R.string.network_mode).contentEquals("stand-alone") ||  ApplicationState.instance(null).isDefaultConfigNeeded())
          {
            createDefaultConfig(getApplicationContext());
            // Reading the persistent classes comes after createDefaultConfig has written them;
            // clearing the flag means that, outside stand-alone mode, later clicks skip this
            // branch.
            ApplicationState.instance(null).readPersistentClasses();
            ApplicationState.instance(null).setDefaultConfigNeeded(false);
          }
          else
          {
            if(!ApplicationState.instance(null).isExternalConfigurationLoaded())
            {
              // Any earlier temporary file is deleted before the download starts, so a download
              // that fails before opening its output leaves no stale file.
              String filename = PersistentClasses.getPersistencyFileName(getApplicationContext()) + ".tmp";
              File file = new File(filename);
              if (file.exists())
              {
                file.delete();
              }
              // getConfig only starts an AsyncTask; the rest of this handler, including the switch
              // to LoadingScreenActivity, does not wait for the download.
              getConfig();
            }
          }

        }

        // The config for the fixed profile is obtained before the check, so an empty field still
        // marks it unauthorized.
        OrchestratorConfigurationProvider.OrchestratorConfig orchestrator =
                ApplicationState.instance(getApplicationContext()).getOrchestratorConfigurationProvider().addOrchestratorConfig(profile_name);
        // Either field empty, e.g. a username with a blank password, marks the profile
        // unauthorized, shows a toast and stays on this screen without saving anything.
        if (username.getText().toString().isEmpty() || password.getText().toString().isEmpty()) {
          orchestrator.setUnauthorized(true);
          Toast.makeText(getApplicationContext(), "please fill all fields.", Toast.LENGTH_LONG).show();
        } else {
          orchestrator.setUnauthorized(false);
          orchestrator.setUsername(username_text);
          orchestrator.setPassword(password_text);
          orchestrator.setUrl(url);
          username_text = username.getText().toString();
          password_text = password.getText().toString();
          username.setText(username_text);
          password.setText(password_text);

          // apply writes the preferences in the background, so the next onCreate can refill both
          // fields.
          SharedPreferences.Editor editor = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE).edit();
          editor.putString("username", username_text);
          editor.putString("password", password_text);
          editor.apply();


          // Four views, infBufferEnabled and mediaCodecEnabled off and a 400 KiB buffer: the same
          // values createDefaultConfig writes.
          FragmentMultiViewConfiguration fragmentMultiViewConfiguration = new FragmentMultiViewConfiguration();
          fragmentMultiViewConfiguration.setNumberOfView(4);
          fragmentMultiViewConfiguration.setEvoProfile(profile_name);
          fragmentMultiViewConfiguration.getVideoViewParams().infBufferEnabled = false;
          fragmentMultiViewConfiguration.getVideoViewParams().mediaCodecEnabled = false;
          fragmentMultiViewConfiguration.getVideoViewParams().maxBufferKiB = 400;
          ApplicationState.instance(null).addFragmentConfiguration("MainActivity_MultiView", fragmentMultiViewConfiguration);


          orchestrator.setUnauthorized(false);
          state.enter_credentials_on_invalid_config = false;
          // selectEvo must run after the configuration is registered under
          // "MainActivity_MultiView", because it sets the profile on that configuration; persist
          // then saves the result before the loading screen opens.
          selectEvo(profile_name);
          ApplicationState.instance(getApplicationContext()).persist();

          Intent i = new Intent(getApplicationContext(), LoadingScreenActivity.class);
          startActivity(i);
        }
      }
    });

  }

  private void requestPermissionsIfNot()
  {
    if (!checkPermissions())
    {
      permissionsOk = false;
      // Request code 1 tags this request; all three permissions are requested together even if
      // only one is missing.
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.INTERNET}, 1);
    }
    else
    {
      permissionsOk = true;
    }
  }

  /**
   * Checks all three permissions without stopping at the first failure so that each missing one is
   * logged; returns true only if none is missing.
   */
  private boolean checkPermissions()
  {
    boolean OKpermission = true;
    if (checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      SmlLogger.e(TAG, "permission WRITE_EXTERNAL_STORAGE missing");
      OKpermission = false;
    }
    if (checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      SmlLogger.e(TAG, "permission READ_EXTERNAL_STORAGE missing");
      OKpermission = false;
    }
    if (checkCallingOrSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
      SmlLogger.e(TAG, "permission INTERNET missing");
      OKpermission = false;
    }

    return OKpermission;
  }

  @Override
  public void onConfigurationChanged(FragmentMultiViewConfiguration latest) {
    // A null configuration or one without a profile leaves the previous selectedEvoProfile in
    // place.
    if (latest == null || latest.getEvoProfile() == null) {
      return;
    }

    selectedEvoProfile = latest.getEvoProfile();
  }


  public void addEvoProfileListener(OrchestratorChoserFragment.EvoProfileListener listener)
  {
    profileListener = listener;
  }

  @Override
  public void onOrchestratorListChanged() {

  }

  /**
   * stores the selected profile, shows its credentials and sets it on the multi view fragment configuration
   *
   * @param profileName evo profile name that was selected
   */
  private void selectEvo(String profileName)
  {
    // The outer catch covers updateDetailsFromConfig; the inner one logs a failure to set the
    // profile on the "MainActivity_MultiView" configuration after the fields were already updated.
    try {

      selectedEvoProfile = profileName;

      updateDetailsFromConfig(profileName);

      try {
        SmlLogger.d(TAG, "Profile Selected " + profileName);
        ApplicationState.instance(null).getFragmentConfiguration("MainActivity_MultiView").setEvoProfile(profileName);
      } catch (Exception e) {
        SmlLogger.e(TAG, "onEvoProfileSelected Exception ", e);
      }
    } catch (Exception e) {
      SmlLogger.e(TAG, "selectEvo", e);
    }
  }

  /**
   * Hides the soft keyboard attached to the window of the given view.
   */
  public void hideKeyboard(View view) {
    InputMethodManager inputMethodManager =(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
  }

  @Override
  public void onConfigFileProblem(ApplicationState.EventListener.Reason reason) {

  }

  private void createDefaultConfig(Context context)
  {
    // A new PersistentClasses holding one orchestrator, with the typed credentials and default
    // URL, plus the multi view configuration, is written out with write(context, true).
    PersistentClasses persistentClasses = new PersistentClasses();
    // This local profile_name hides the field, so the default config uses the resource name rather
    // than "basket".
    String profile_name = context.getResources().getString(R.string.provisioning_service_default_orchestrator_profile_name);
    OrchestratorConfigurationProvider.OrchestratorConfig orchestrator = persistentClasses.getOrchestratorConfigurationProvider().addOrchestratorConfig(profile_name);
    orchestrator.setUsername(username_text);
    orchestrator.setPassword(password_text);
    orchestrator.setUrl(context.getResources().getString(R.string.provisioning_service_default_orchestrator_url));


    FragmentMultiViewConfiguration fragmentMultiViewConfiguration = new FragmentMultiViewConfiguration();
    fragmentMultiViewConfiguration.setNumberOfView(4);
    fragmentMultiViewConfiguration.setEvoProfile(profile_name);
    fragmentMultiViewConfiguration.getVideoViewParams().infBufferEnabled = false;
    fragmentMultiViewConfiguration.getVideoViewParams().mediaCodecEnabled = false;
    fragmentMultiViewConfiguration.getVideoViewParams().maxBufferKiB = 400;
    persistentClasses.getFragmentConfigurationContainer().fragment_configuration_by_fragment_name.put("MainActivity_MultiView", fragmentMultiViewConfiguration);
    persistentClasses.write(context, true);



  }

  private void updateDetailsFromConfig(String profileName)
  {
    // A null profile name is ignored and leaves the fields unchanged.
    if (profileName == null) return;
    if( getApplicationContext() == null)
    {
      SmlLogger.e(TAG, "getApplicationContext is null while updateDetailsFromContext " + profileName);
      return;
    }
    OrchestratorConfigurationProvider.OrchestratorConfig
            config = ApplicationState.instance(getApplicationContext()).getOrchestratorConfigurationProvider().findOrchestratorConfig(profileName);
    // A found profile shows its stored credentials; an unknown one shows the undefined text in
    // both fields.
    if (config != null)
    {
      username.setText(config.username);
      password.setText(config.password);
    }
    else
    {
      username.setText(R.string.undefined);
      password.setText(R.string.undefined);

    }

  }

  /**
   * listener to a change of the selected profile
   */
  public interface EvoProfileListener {
    /**
     * called when a profile is selected
     *
     * @param profileName the selected profile name
     */
    void onEvoProfileSelected(String profileName);
  }
  public void getConfig()
  {

    // The empty argument is ignored by doInBackground, which reads the URL from resources itself.
    new DownloadFilesTask().execute("");
  }

  /**
   * Downloads the configuration file in background into the temporary persistency file
   */
  private class DownloadFilesTask extends
          AsyncTask<String, Void, String> {


    /**
     * Set to "success" at the start and switched to "fail" if any of the three caught exceptions
     * occurs; doInBackground returns it.
     */
    String error_string;

    public DownloadFilesTask() {

    }

    protected String doInBackground(String... dum1) {

      error_string = "success";

      try
      {
        String remotePath = getString(R.string.provisioning_service_default_orchestrator_url);
        URL url = new URL(remotePath);
        InputStream is = url.openStream();

        DataInputStream dis = new DataInputStream(is);
        // Copies in 10000-byte chunks; read returns -1 at end of stream, which ends the loop.
        byte[] buffer = new byte[10000];
        int length;

        // Same temporary path that the login handler deletes before calling getConfig.
        String filename = PersistentClasses.getPersistencyFileName(getApplicationContext()) + ".tmp";
        FileOutputStream fos = new FileOutputStream(new File(filename));
        while ((length = dis.read(buffer)) > 0) {
          fos.write(buffer, 0, length);
        }
        fos.close();
      }
      catch (MalformedURLException mue) {
        SmlLogger.e("SYNC getUpdate", "malformed url error", mue);
        error_string = "fail";
      }
      catch (IOException ioe) {
        SmlLogger.e("SYNC getUpdate", "io error", ioe);
        error_string = "fail";
      }
      catch (SecurityException se) {
        SmlLogger.e("SYNC getUpdate", "security error", se);
        error_string = "fail";
      }
      return error_string;
    }


  }
}
