/*
 * Shows the credentials form or the retry panel for the orchestrator profile named by the
 * "MainActivity_MultiView" fragment configuration, picking between them from the last failure
 * reason stored in that fragment's shared instance state. onCreate finds the widgets, looks up the
 * state, configuration and orchestrator entry, attaches the two button handlers and then chooses
 * the panel and message. The OK handler writes the typed username and password into the
 * orchestrator entry, clears the failure flags, persists the application state and closes. The
 * retry handler clears the same flags, sets retry_cameras_needed and closes without persisting.
 */
package com.zentebex.evo.android.playersdk.demoapp;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Class implements the gui via which the credentials to access an orchestratorConfig shall be entered and persisted.
 *
 * @see ApplicationState.EventListener
 * @see OrchestratorConfigurationProvider
 * @see ProvisioningService
 */
public class OrchestratorLogin extends AppCompatActivity  {
    private final String TAG = OrchestratorLogin.class.getSimpleName();

    TextView username_tv;
    TextView password_tv;
    TextView readson_tv;
    /**
     * Exactly one of the two panels is shown at a time: enableCredentialsView and enableRetryView
     * each set one VISIBLE and the other GONE.
     */
    LinearLayout credentials_view;
    LinearLayout retry_view;

    /**
     * Looked up in onCreate before any click can arrive; both button handlers change this same
     * entry.
     */
    OrchestratorConfigurationProvider.OrchestratorConfig orchestrator;
    FragmentMultiViewInstanceState state;
    FragmentMultiViewConfiguration config;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orchestrator_login);
        password_tv = (TextView)findViewById(R.id.orchestrator_login_pasword_id);
        username_tv = (TextView)findViewById(R.id.orchestrator_login_username_id);
        readson_tv = (TextView)findViewById(R.id.orchestrator_login_reason_id);
        credentials_view = (LinearLayout)findViewById(R.id.orchestrator_login_credentials_id);
        retry_view = (LinearLayout)findViewById(R.id.orchestrator_login_retry_id);

        state = ApplicationState.instance(null).getFragmentState("MainActivity_MultiView");
        // The flag is cleared as soon as the screen opens, before the user acts, so it is already
        // off if the user leaves with the back key instead of a button.
        state.enter_credentials_on_invalid_config = false;

        Button ok_button = (Button)findViewById(R.id.orchestrator_login_button_id);
        ok_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // store the entered credentials and reset the failure state.
                orchestrator.setPassword(password_tv.getText().toString());
                orchestrator.setUsername(username_tv.getText().toString());
                orchestrator.setUnauthorized(false);
                state.enter_credentials_on_invalid_config = false;
                state.last_failure_reason = SlotContainer.SlotEntityEventListener.Reason.none;
                // Only this path persists; the retry handler changes the state in memory but does
                // not call persist.
                ApplicationState.instance(null).persist();

                finish();
            }
        });

        Button retry_button = (Button)findViewById(R.id.orchestrator_login_retry_button_id);
        retry_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // reset the failure state and request a retry of the cameras.
                orchestrator.setUnauthorized(false);
                state.enter_credentials_on_invalid_config = false;
                state.last_failure_reason = SlotContainer.SlotEntityEventListener.Reason.none;
                // Credentials are left as they were; this only asks for the cameras to be tried
                // again.
                state.retry_cameras_needed = true;

                finish();
            }
        });

        config = ApplicationState.instance(this).getFragmentConfiguration("MainActivity_MultiView");


        TextView profile_name_tv = (TextView)findViewById(R.id.orchestrator_to_login_to_id);
        String otl = config.getEvoProfile();

        // The lookup uses the profile name even when that name is null, in which case the label
        // below shows "error".
        orchestrator = ApplicationState.instance(null).getOrchestratorConfigurationProvider().findOrchestratorConfig(config.getEvoProfile());

        if( otl != null) {
            profile_name_tv.setText( otl);
        } else {
            profile_name_tv.setText("error");
            SmlLogger.e(TAG, "could not find profile to display");
        }


        // first see the configuration nature
        if( state.last_failure_reason == SlotContainer.SlotEntityEventListener.Reason.unauthorized) {

            enableCredentialsView();
            // Only non-empty stored values are copied into the fields, so an empty stored value
            // leaves its field as the layout defines it.
            if( ! orchestrator.getUsername().contentEquals("")) {
                username_tv.setText(orchestrator.getUsername());
            }

            if( ! orchestrator.getPassword().contentEquals("")) {
                password_tv.setText(orchestrator.getPassword());
            }

            readson_tv.setText(R.string.orchestrator_login_unauthorized);
            return;
        } else {
            if( orchestrator.getUsername().contentEquals("") || orchestrator.getPassword().contentEquals("")) {

                readson_tv.setText(R.string.orchestrator_login_missing_credentials);
                enableCredentialsView();

                if( ! orchestrator.getUsername().contentEquals("")) {
                    username_tv.setText(orchestrator.getUsername());
                }

                if( ! orchestrator.getPassword().contentEquals("")) {
                    password_tv.setText(orchestrator.getPassword());
                }

                return;
            }

            if( state.last_failure_reason == SlotContainer.SlotEntityEventListener.Reason.not_reachable) {
                readson_tv.setText(R.string.orchestrator_login_not_reachable);
                enableRetryView();
                return;
            }
        }
    }

    private void enableCredentialsView() {
        credentials_view.setVisibility(View.VISIBLE);
        retry_view.setVisibility(View.GONE);
    }
    private void enableRetryView() {
        credentials_view.setVisibility(View.GONE);
        retry_view.setVisibility(View.VISIBLE);
    }
}
