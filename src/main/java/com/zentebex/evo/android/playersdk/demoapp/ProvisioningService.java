/*
 * Fragment that downloads a configuration JSON from the URL typed into its edit text and saves it
 * as the ".tmp" persistency file, using a background AsyncTask. When the download succeeds,
 * onPostExecute asks ApplicationState to reread the persistent classes and then notifies every
 * registered ConfigurationFileChangedListener. When it fails, the fragment shows a toast and opens
 * ProvisioningServiceInformer. The fragment is active only when it was created with an arguments
 * bundle; that enabled flag decides whether click handlers are attached and whether getConfig,
 * event-listener registration in onStart and onConfigFileProblem do anything.
 * initializeConfiguration separately creates a default orchestrator profile and multi-view
 * configuration from string resources.
 */
package com.zentebex.evo.android.playersdk.demoapp;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Vector;

/**
 * The {@link com.zentebex.evo.android.playersdk.demoapp.ProvisioningService} is responsible to fetch the latest configuration file from the
 * URL entered in the provisioning service url field and to store it as temporary persistency file.
 */
public class ProvisioningService extends Fragment implements ApplicationState.EventListener {

    static final String TAG = ProvisioningService.class.getSimpleName();

    Button okButton;
    Button cancelButton;
    /**
     * Holds the "fragmentConfigurationName" argument, or "" when the fragment has no arguments.
     */
    String  my_name;
    boolean enabled;

    ImageView detailsButton;
    LinearLayout provisioning_service_url_layout;
    EditText url_edittext;
    LinearLayout detailsFrame;
    /**
     * A Vector is a synchronized list; addConfigurationFileChangedListener uses equals through
     * indexOf, so each listener is stored once.
     */
    Vector<ConfigurationFileChangedListener> configurationFileChangedListeners = new Vector<ConfigurationFileChangedListener>();


    public interface ConfigurationFileChangedListener {
        void onConfigurationFileUpdated();
    }

    public ProvisioningService() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle bundle) {
        return inflater.inflate(R.layout.fragment_provisioning, container, false);
    }


    /**
     * Reads strings through getActivity() and getResources(), so it must be called while the
     * fragment is attached to an activity.
     */
    public void initializeConfiguration() {

        Context context = getActivity().getApplicationContext();

        FragmentMultiViewConfiguration fragmentConfig = ApplicationState.instance(context).getFragmentConfiguration("MainActivity_MultiView");
        String orchestratorConfigName = getResources().getString(R.string.provisioning_service_default_orchestrator_profile_name);
        OrchestratorConfigurationProvider.OrchestratorConfig orchestratorConfig = ApplicationState.instance(context).getOrchestratorConfigurationProvider().findOrchestratorConfig(orchestratorConfigName);

        // init the media session source info for the evo* and certain fragment configuration portions.
        if( (fragmentConfig == null)  || (orchestratorConfig== null) ) {
            OrchestratorConfigurationProvider.OrchestratorConfig newOrchestratorConfig = ApplicationState.instance(context).getOrchestratorConfigurationProvider().addOrchestratorConfig(orchestratorConfigName);

            newOrchestratorConfig.setUnauthorized(false);
            newOrchestratorConfig.setUsername(getResources().getString(R.string.provisioning_service_default_orchestrator_username));
            newOrchestratorConfig.setPassword(getResources().getString(R.string.provisioning_service_default_orchestrator_password));
            newOrchestratorConfig.setUrl(getResources().getString(R.string.provisioning_service_default_orchestrator_url));

            fragmentConfig = new FragmentMultiViewConfiguration();
            fragmentConfig.setNumberOfView(4);
            fragmentConfig.setEvoProfile(orchestratorConfigName);
            fragmentConfig.getVideoViewParams().infBufferEnabled = false;
            fragmentConfig.getVideoViewParams().mediaCodecEnabled = false;
            fragmentConfig.getVideoViewParams().maxBufferKiB = 400;


            ApplicationState.instance(context).persist();
            ApplicationState.instance(context).addFragmentConfiguration("MainActivity_MultiView", fragmentConfig);

        }

        // in any case for the stand-alone mode the application has to be in grid mode.
        FragmentMultiViewInstanceState fragmentInstanceState = ApplicationState.instance(context).getFragmentState("MainActivity_MultiView");
        if( fragmentInstanceState!= null) {
            fragmentInstanceState.isFullScreenMode = false;
            fragmentInstanceState.isMainViewInFullScreen = false;
            fragmentInstanceState.isNotMainViewInFullScreen= true;

        }

        // init the media session source info for the customer mode
        if ((ApplicationState.instance(null).getApplicationMode() == ApplicationState.ApplicationMode.APPLICATION_MODE_CUSTOMER)) {
            fragmentConfig.setEvoProfile (orchestratorConfigName);
        }

        HashMap<String, OrchestratorConfigurationProvider.OrchestratorConfig> orchestrators = ApplicationState.instance(null).getOrchestratorConfigurationProvider().getOrchestrators();
        // Runtime context is reset on every known orchestrator, not only on one created above.
        for (Object key : orchestrators.keySet()) {
            OrchestratorConfigurationProvider.OrchestratorConfig oc = orchestrators.get(key);
            oc.resetRuntimeContextInfo();
        }
    }

    public void addConfigurationFileChangedListener(ConfigurationFileChangedListener initializationListener) {
        if( configurationFileChangedListeners.indexOf(initializationListener) < 0) {
            configurationFileChangedListeners.add(initializationListener);
        }
    }
    public void removeConfigurationFileChangedListener(ConfigurationFileChangedListener initializationListener) { configurationFileChangedListeners.remove(initializationListener);}

    private void updateGuiWidgetsWithConfig() {
    }

    private void toggleDetails() {

        // Closing only hides the frame and keeps the URL row's current visibility; opening shows
        // the URL row only in expert mode.
        if( detailsFrame.getVisibility() == View.VISIBLE) {
            detailsButton.setImageResource(R.drawable.drawer_closed_icon_inner);
            detailsFrame.setVisibility(View.GONE);
        } else {
            detailsButton.setImageResource(R.drawable.drawer_open_icon_inner);
            detailsFrame.setVisibility(View.VISIBLE);

            if ((ApplicationState.instance(null).getApplicationMode() == ApplicationState.ApplicationMode.APPLICATION_MODE_EXPERT)) {
                provisioning_service_url_layout.setVisibility(View.VISIBLE);
            } else {
                provisioning_service_url_layout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * will download file from fileURL, stores it in local Android device
     *
     * @see  AsyncTask
     * @see  PersistentClasses
     */
    private class DownloadFilesTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... sUrl) {

            // The result string goes to onPostExecute, which treats "success" as success and
            // anything else as failure.
            String retval = "success";

            try {
                // The URL comes from the edit text at run time; the argument passed to execute is
                // not read.
                URL fileurl = new URL(url_edittext.getText().toString());
                InputStream is = fileurl.openStream();
                DataInputStream dis = new DataInputStream(is);

                // The stream is copied in 10000-byte chunks; read returns -1 at end of stream,
                // which ends the loop.
                byte[] buffer = new byte[10000];
                int length;
                // Writes "<filesDir>/application_state.json.tmp", the file that
                // PersistentClasses.read(context, true) reads.
                String tmpFile = PersistentClasses.getPersistencyFileName(url_edittext.getContext()) +".tmp";
                FileOutputStream fos = new FileOutputStream(new File(tmpFile));
                while ((length = dis.read(buffer))>0) {
                    fos.write(buffer, 0, length);
                }
                fos.close();
            } catch (MalformedURLException mue) {
                SmlLogger.e("SYNC getUpdate", "malformed url error", mue);
                retval = "fail";
            } catch (IOException ioe) {
                SmlLogger.e("SYNC getUpdate", "io error", ioe);
                retval = "fail";
            } catch (SecurityException se) {
                SmlLogger.e("SYNC getUpdate", "security error", se);
                retval = "fail";
            }
            return retval;
        }

        /**
         * shall run on UI thread to inform user via Toast
         * @param result is either "success" or "fail".
         */
        @Override
        protected void onPostExecute(String result) {
            // A missing activity is only logged: the success branch still runs, while the failure
            // branch needs an activity and is skipped.
            if(  getActivity() == null) {
                SmlLogger.w(TAG, "receiving onPostExecute without an activity");
            }

            // On success the button text is reset, the details frame is toggled, the state is
            // reread and the listeners are called in the order they were registered.
            if( result.contentEquals("success") == true ) {
                okButton.setText(R.string.provisioning_get);
                toggleDetails();
                ApplicationState.instance(null).readPersistentClasses();
                for (ConfigurationFileChangedListener listener : configurationFileChangedListeners) {
                    listener.onConfigurationFileUpdated();
                }
            } else if (getActivity() != null) {
                // onPostExecute already runs on the UI thread, so runOnUiThread runs this toast at
                // once.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(),
                                getActivity().getResources().getString(R.string.could_not_load_master_config),
                                Toast.LENGTH_LONG).show();
                    }
                });

                okButton.setText(R.string.provisioning_get_failed);
                Intent intent = new Intent(getActivity(), ProvisioningServiceInformer.class);
                startActivity(intent);
            }
        }
    }

    /**
     * initializes the callbacks for the widgets.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Only an arguments bundle enables the fragment; without one no click handlers are
        // attached below and the public entry points return early.
        enabled = false;
        my_name = "";
        Bundle arguments = getArguments();
        if( arguments != null) {
            my_name = arguments.getString("fragmentConfigurationName");
            enabled = true;
        }

        // Views are found through the activity. This works because onActivityCreated runs after
        // onCreateView has inflated the fragment's layout.
        provisioning_service_url_layout = (LinearLayout)getActivity().findViewById(R.id.provisioning_service_url_layout);
        url_edittext = (EditText)getActivity().findViewById(R.id.provisioning_service_url);

        detailsFrame = (LinearLayout)getActivity().findViewById(R.id.provisioning_service_details_id);
        detailsButton = (ImageView)getActivity().findViewById(R.id.provisioning_service_details_indicator_id);
        if( enabled) {
            detailsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleDetails();
                }
            });
        }
        okButton = (Button)getActivity().findViewById(R.id.provisioning_service_button_id);
        cancelButton = (Button)getActivity().findViewById(R.id.provisionin_service_cancel_button_id);
        if( enabled) {
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // replace text with loading message.
                    okButton.setText(R.string.provisioning_get_while_loading);
                    getConfig();
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleDetails();
                    updateGuiWidgetsWithConfig();
                }
            });
        }
    }

    /**
     * starts the download of the configuration file in background.
     */
    public void getConfig() {

        // Every call on an enabled fragment starts a new download task.
        if( enabled == false) return;

        new DownloadFilesTask().execute("");
    }

    @Override
    public void onStart() {
        if( enabled) {

            ApplicationState.instance(null).addEventListener(this);

            // In customer mode, when the network_mode string is anything other than "stand-alone",
            // the download starts on its own every time the fragment starts.
            if (ApplicationState.instance(null).getApplicationMode() == ApplicationState.ApplicationMode.APPLICATION_MODE_CUSTOMER) {
                // in the customer case get the config in background if it's maintained from outside.

                // delete provisioning file in case of customer.
                if( ! getActivity().getString(R.string.network_mode).contentEquals("stand-alone")) {

                    // The old temp file is deleted first. If the new download fails before it
                    // opens its output, no temp file is left behind.
                    String tmpFile = PersistentClasses.getPersistencyFileName(getActivity()) + ".tmp";
                    File _f = new File(tmpFile);
                    if( _f.exists()) {
                        _f.delete();
                    }
                    getConfig();
                }
            }
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        if (ApplicationState.isExisting()) {
            ApplicationState.instance(null).removeEventListener(this);
        }
        super.onStop();
    }

    @Override
    public void onConfigFileProblem(ApplicationState.EventListener.Reason StateReason) {

        if( enabled == false) return;

        // start provisioning informer activity.
        Intent intent = new Intent(getActivity(), ProvisioningServiceInformer.class);
        startActivity(intent);
    }

}
