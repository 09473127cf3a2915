/*
 * Lets the user pick an orchestrator profile from a spinner and view or edit its url, username,
 * password and Wi-Fi multicast and eMBMS flags in a details panel that can be opened and closed.
 * The spinner list is rebuilt by onOrchestratorListChanged from two fixed entries plus the names
 * held by the shared OrchestratorConfigurationProvider. Registering as a change listener in
 * onActivityCreated triggers that first build right away. User choices go through selectEvo, which
 * clears the chosen config's unauthorized flag and reports the name to the single
 * EvoProfileListener. Save and remove write into the provider, and save and spinner choices
 * persist ApplicationState. isFirstSelection keeps the spinner callback fired by a programmatic
 * setSelection from counting as a user choice.
 */
package com.zentebex.evo.android.playersdk.demoapp;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;

public class OrchestratorChoserFragment extends Fragment implements FragmentMultiViewConfigurationListener, OrchestratorConfigurationProvider.ChangeListener {
    private SmlLogger smlLogger;

    private LinearLayout orchestrator_choser_buttons_layout;
    private LinearLayout input_values_layout;

    private ArrayList<String> spinner_list;
    private Spinner spinner;
    private EditText selected_orchestrator;
    private EditText url;
    private EditText username;
    private EditText password;
    private CheckBox enableWifiMulticast;
    private CheckBox enableEmbms;
    private LinearLayout enableEmbmsLabel;

    private String selectedEvoProfile;
    /**
     * Loaded from resources in onActivityCreated; these name the two fixed spinner entries that
     * onOrchestratorListChanged places at positions 0 and 1.
     */
    private String m_newOrchestratorString;
    private String m_noOrchestratorChosen;

    /**
     * True at start and set back to true by updateSpinnerSelection before it moves the spinner.
     * The next onItemSelected then only refreshes the fields and returns, skipping selectEvo and
     * persist.
     */
    private boolean isFirstSelection = true;

    private ImageView detailsButton;
    private LinearLayout detailsFrame;

    EvoProfileListener profileListener;
    private final String TAG = OrchestratorChoserFragment.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        smlLogger = new SmlLogger();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        return inflater.inflate(R.layout.orchestrator_choser, container, false );
    }

    /**
     * Opening the panel also reapplies the mode rules through onApplicationModeChanged. In
     * non-expert mode this disables the name field again after callers such as the new-entry
     * branch enabled it; expert mode leaves the name field as the caller set it.
     */
    private void setDetailsVisibility(boolean visibility)
    {
            if (visibility)
            {
                detailsButton.setImageResource(R.drawable.drawer_open_icon_inner);
                input_values_layout.setVisibility(View.VISIBLE);
                onApplicationModeChanged();
            }
            else
            {
                detailsButton.setImageResource(R.drawable.drawer_closed_icon_inner);
                input_values_layout.setVisibility(View.GONE);
            }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        try {
            input_values_layout = (LinearLayout) getView().findViewById(R.id.orchestrator_choser_input_values);
            selected_orchestrator = (EditText) getView().findViewById(R.id.orchestrator_choser_profile_name);
            url = (EditText) getView().findViewById(R.id.orchestrator_choser_url);
            username = (EditText) getView().findViewById(R.id.orchestrator_choser_username);
            password = (EditText) getView().findViewById(R.id.orchestrator_choser_password);

            selected_orchestrator.clearFocus();
            url.clearFocus();
            password.clearFocus();
            username.clearFocus();

            // Looked up in the activity rather than this fragment's view, like the details
            // indicator and the checkboxes below.
            orchestrator_choser_buttons_layout = (LinearLayout) getActivity().findViewById(R.id.orchestrator_choser_buttons_layout);
            spinner_list = new ArrayList<String>(10);
            m_newOrchestratorString = getResources().getString(R.string.new_orchestrator_string);
            m_noOrchestratorChosen = getResources().getString(R.string.no_orchestrator_chosen);

            final String newOrchestratorString = m_newOrchestratorString;
            final String noOrchestratorChosen = m_noOrchestratorChosen;

            spinner = (Spinner) getView().findViewById(R.id.orchestrator_choser_spinner);
            // The resource flag "true" keeps the spinner usable in every mode; otherwise only
            // customer mode locks it.
            if (getActivity().getResources().getString(R.string.orchestrator_choser_spinner_enabled).contentEquals("true")) {
                spinner.setEnabled(true);
            } else if (ApplicationState.instance(null).getApplicationMode() == ApplicationState.ApplicationMode.APPLICATION_MODE_CUSTOMER) {
                spinner.setEnabled(false);
            } else {
                spinner.setEnabled(true);
            }

            getView().requestFocus();
            super.onActivityCreated(savedInstanceState);

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    String selectedOrchestrator = (String) adapterView.getItemAtPosition(position);
                    // Runs for every callback, before the early returns, so the fields always show
                    // the item now under the spinner.
                    updateDetailsFromConfig(selectedOrchestrator);

                    if (input_values_layout.getVisibility() == View.VISIBLE) {
                        // Ignore selections while the details panel is open
                        return;
                    }

                    if (isFirstSelection) {
                        isFirstSelection = false;
                        return;
                    }
                    else {
                         // The no-choice entry has no stored config, so selectEvo resets nothing,
                         // but the listener is still told its name.
                         if (selectedOrchestrator.contentEquals(noOrchestratorChosen)) {
                             setDetailsVisibility(false);
                             selectEvo(selectedOrchestrator);
                         }
                         else {
                             // The new entry is not selected: the fields get the default resource
                             // values and the panel opens for the user to save a new profile.
                             if (selectedOrchestrator.contentEquals(newOrchestratorString)) {
                                 updateDetailsFromConfig(newOrchestratorString);
                                 selected_orchestrator.setEnabled(true);
                                 setDetailsVisibility(true);
                             } else {
                                 // Selecting an existing profile locks its name field, so an edit
                                 // can't save it under another name by accident.
                                 selectEvo(selectedOrchestrator);
                                 OrchestratorConfigurationProvider.OrchestratorConfig orchestratorConfig = ApplicationState.instance(getActivity().getApplicationContext()).getOrchestratorConfigurationProvider().findOrchestratorConfig(selectedOrchestrator);
                                 if (orchestratorConfig != null) {
                                    selected_orchestrator.setEnabled(false);
                                 }
                             }
                         }
                    }
                    // Reached only by real user choices made while the panel is closed; the two
                    // early returns skip persisting.
                    ApplicationState.instance(null).persist();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }

            });

            Button button = (Button) getView().findViewById(R.id.orchestrator_choser_button_id);
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    View focused_view = getActivity().getCurrentFocus();
                    if (focused_view != null) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(focused_view.getWindowToken(), 0);
                        focused_view.clearFocus();
                    }
                    // The lookup uses the text in the name field. If no stored profile has that
                    // name, a new config is created and the name is appended to spinner_list.
                    OrchestratorConfigurationProvider.OrchestratorConfig orchestratorConfig = ApplicationState.instance(null).getOrchestratorConfigurationProvider().findOrchestratorConfig(selected_orchestrator.getText().toString());

                    if (orchestratorConfig == null) {
                        orchestratorConfig = ApplicationState.instance(null).getOrchestratorConfigurationProvider().addOrchestratorConfig(selected_orchestrator.getText().toString());
                        spinner_list.add(selected_orchestrator.getText().toString());
                    }
                    // setUsername and setPassword mark the config dirty each time they are called,
                    // whatever the new values are.
                    orchestratorConfig.setUsername(username.getText().toString());
                    orchestratorConfig.setPassword(password.getText().toString());
                    orchestratorConfig.setUrl(url.getText().toString());
                    boolean newWifiMulticast = enableWifiMulticast.isChecked();
                    boolean newEmbms = enableEmbms.isChecked();
                    // Marks the config dirty when the checkbox differs from the stored flag in
                    // either direction. For example, stored false and checked true sets dirty;
                    // stored true and checked true leaves the flag alone.
                    if ((orchestratorConfig.isWifiMulticast() && !newWifiMulticast) ||
                            (!orchestratorConfig.isWifiMulticast() && newWifiMulticast))
                        orchestratorConfig.setDirty(true);
                    orchestratorConfig.setWifiMulticast(newWifiMulticast);
                    if ((orchestratorConfig.isEmbms() && !newEmbms) ||
                            (!orchestratorConfig.isEmbms() && newEmbms))
                        orchestratorConfig.setDirty(true);
                    orchestratorConfig.setEmbms(newEmbms);

                    setDetailsVisibility(false);

                    // the saved profile's own entry, which is the last one only for a new profile
                    spinner.setSelection(spinner_list.indexOf(selected_orchestrator.getText().toString()));
                    // selectEvo runs after the spinner moves, so the listener gets the saved name
                    // and the saved values are persisted afterwards.
                    selectEvo(selected_orchestrator.getText().toString());
                    ApplicationState.instance(null).persist();

                }
            });
            // Cancel only hides the keyboard and closes the panel; the field edits are never
            // written to any config.
            button = (Button) getView().findViewById(R.id.orchestrator_choser_cancel_button_id);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("foo","foo");

                    View focused_view = getActivity().getCurrentFocus();
                    if (focused_view != null) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(focused_view.getWindowToken(), 0);
                        focused_view.clearFocus();
                    }
                    setDetailsVisibility(false);
                }
            });

            button = (Button) getView().findViewById(R.id.orchestrator_choser_remove_button_id);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("foo","foo");

                    View focused_view = getActivity().getCurrentFocus();
                    if (focused_view != null) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(focused_view.getWindowToken(), 0);
                        focused_view.clearFocus();
                    }
                    setDetailsVisibility(false);
                    OrchestratorConfigurationProvider.OrchestratorConfig orchestratorConfig = ApplicationState.instance(null).getOrchestratorConfigurationProvider().findOrchestratorConfig(selected_orchestrator.getText().toString());
                    String orchestratorName = selected_orchestrator.getText().toString();
                    // Nothing is removed for the two fixed entries or for a name that has no
                    // stored config.
                    if (orchestratorConfig == null || orchestratorName.contentEquals(noOrchestratorChosen) || orchestratorName.contentEquals(newOrchestratorString)) {
                        return;
                    }

                    ApplicationState.instance(null).getOrchestratorConfigurationProvider().removeOrchestratorConfig(orchestratorConfig);
                    // The spinner entry is removed by the spinner's current position, not looked
                    // up by name. This relies on the selected item being the profile shown in the
                    // name field. For example, with the list no-choice, new, A, B and B selected
                    // (index 3), B is removed and index 2 is selected.
                    int index = spinner.getSelectedItemPosition();
                    spinner_list.remove(index);
                    spinner.setSelection(index-1);
                }
            });

            detailsFrame = (LinearLayout)getActivity().findViewById(R.id.orchestrator_choser_input_values);
            detailsButton = (ImageView)getActivity().findViewById(R.id.orchestrator_choser_details_indicator_id);
            // Opening the panel reloads the fields from selectedEvoProfile, so edits left unsaved
            // earlier are replaced by the stored values.
            detailsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (detailsFrame.getVisibility() == View.VISIBLE)
                        setDetailsVisibility(false);
                    else {
                        updateDetailsFromConfig(selectedEvoProfile);
                        setDetailsVisibility(true);
                    }
                }
            });
            enableWifiMulticast = (CheckBox)getActivity().findViewById(R.id.enable_wifiMulticast);
            enableEmbms = (CheckBox)getActivity().findViewById(R.id.enable_embms);
            enableEmbmsLabel = (LinearLayout)getActivity().findViewById(R.id.enable_embms_label);
            // On first registration the provider calls onOrchestratorListChanged at once, which
            // posts the spinner build. Every lookup sits inside the try, so an exception here
            // leaves the later fields null.
            ApplicationState.instance(null).getOrchestratorConfigurationProvider().addChangeListener(this);


        } catch (Exception e) {
            SmlLogger.e(TAG, "onActivityCreated", e);
        }
    }

    @Override
    public void onDestroyView() {
        // Undoes the registration from onActivityCreated, but only when ApplicationState reports
        // that it exists.
        if (ApplicationState.isExisting()) {
            ApplicationState.instance(null).getOrchestratorConfigurationProvider().removeChangeListener(this);
        }
        super.onDestroyView();
    }

    /**
     * Only one listener is kept; a later call replaces the earlier one.
     */
    public void addEvoProfileListener(EvoProfileListener l) {
        profileListener = l;
    }

    /**
     * Used for selections made outside the spinner. It notifies the listener first, then moves the
     * spinner through updateSpinnerSelection, whose isFirstSelection guard keeps the move from
     * calling selectEvo a second time.
     */
    public void extSelectEvo(String evo_profile) {
        selectEvo(evo_profile);
        updateSpinnerSelection();
    }
    // Change the currently selected Evo profile
    private void selectEvo(String evo_profile) {
        // Clearing the unauthorized flag lets valid() pass again when a profile that failed before
        // is chosen again.
        OrchestratorConfigurationProvider.OrchestratorConfig config = ApplicationState.instance(null).getOrchestratorConfigurationProvider().findOrchestratorConfig(evo_profile);
        if (config != null)
            config.resetRuntimeContextInfo();
        try {
            // selectedEvoProfile is only stored while a listener is set, so without one the
            // spinner sync and the details toggle keep the older profile.
            if (profileListener != null) {
                selectedEvoProfile = evo_profile;
                updateDetailsFromConfig(selectedEvoProfile);
                profileListener.onEvoProfileSelected(evo_profile);
            }
        } catch (Exception e) {
            SmlLogger.e(TAG, "selectEvo", e);
        }
    }

    /**
     * Only moves the spinner to the configured profile; the EvoProfileListener is not called.
     */
    @Override
    public void onConfigurationChanged(FragmentMultiViewConfiguration configuration) {
        if ((configuration != null) && (configuration.getEvoProfile() != null)) {
            selectedEvoProfile = configuration.getEvoProfile();
            updateSpinnerSelection();
        }
    }

    /**
     * Selects the first adapter item equal to selectedEvoProfile and refreshes the fields for it.
     * For example, with the list no-choice, new, A, B and profile B, it selects index 3. When no
     * item matches, the spinner and the fields stay as they are.
     */
    private void updateSpinnerSelection() {
        if ((spinner == null) || (selectedEvoProfile == null))
            return;

        ArrayAdapter<String> arrayAdapter = (ArrayAdapter<String>) spinner.getAdapter();
        String selectedItem = (String) spinner.getSelectedItem();
        if (arrayAdapter == null)
            return;

        for (int i = 0; i < arrayAdapter.getCount(); i++) {
            String item = arrayAdapter.getItem(i);
            if ((item != null) && (item.contentEquals(selectedEvoProfile))) {
                if (spinner.getSelectedItemPosition() != i)
                {
                    isFirstSelection = true;
                    spinner.setSelection(i);
                }
                updateDetailsFromConfig(selectedEvoProfile);
                break;
            }
        }
    }

    /**
     * Needs an attached activity, since the config lookup uses its application context. For the
     * new entry only the text fields get the default resource values and the checkboxes keep their
     * state. For any other name the fields come from the stored config. If no config exists, as
     * for the no-choice entry, the text fields show the undefined text and both checkboxes are
     * cleared.
     */
    private void updateDetailsFromConfig(String selectedOrchestrator) {

        if (selectedOrchestrator == null)
            return;

        if (getActivity() == null) {
            SmlLogger.e(TAG, "activity is null while updateDetailsFromContext " + selectedOrchestrator);
            return;
        }
        if (getActivity().getApplicationContext() == null) {
            SmlLogger.e(TAG, "getApplicationContext is null while updateDetailsFromContext " + selectedOrchestrator);
            return;
        }
        if (selectedOrchestrator.contentEquals(m_newOrchestratorString)) {
            selected_orchestrator.setText(R.string.default_orchestrator_profile);
            selected_orchestrator.setEnabled(true);
            url.setText(R.string.default_orchestrator_url);
            username.setText(R.string.default_orchestrator_username);
            password.setText(R.string.default_orchestrator_password);
        } else {
            OrchestratorConfigurationProvider.OrchestratorConfig orchestratorConfig = ApplicationState.instance(getActivity().getApplicationContext()).getOrchestratorConfigurationProvider().findOrchestratorConfig(selectedOrchestrator);
            selected_orchestrator.setText(selectedOrchestrator);
            if (orchestratorConfig != null) {
                url.setText(orchestratorConfig.getUrl());
                username.setText(orchestratorConfig.getUsername());
                password.setText(orchestratorConfig.getPassword());
                enableWifiMulticast.setChecked(orchestratorConfig.isWifiMulticast());
                enableEmbms.setChecked(orchestratorConfig.isEmbms());
            } else {
                url.setText(R.string.undefined);
                username.setText(R.string.undefined);
                password.setText(R.string.undefined);
                enableWifiMulticast.setChecked(false);
                enableEmbms.setChecked(false);
            }
        }
    }

    /**
     * Skipped when the fragment has no view. Otherwise the rebuild is posted to the view's queue,
     * so it runs later on the UI thread even when the provider calls from inside
     * onActivityCreated.
     */
    @Override
    public void onOrchestratorListChanged() {
        if (getView() != null) {
            getView().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The fixed entries always take positions 0 and 1, and the provider's
                        // names follow in the map's iteration order.
                        spinner_list.clear();
                        spinner_list.add(m_noOrchestratorChosen);
                        spinner_list.add(m_newOrchestratorString);
                        ApplicationState.instance(null).getOrchestratorConfigurationProvider().addKeys(spinner_list);

                        ArrayAdapter<String> spinner_adapter = new ArrayAdapter<String>(getActivity(), R.layout.orchestrator_spinner_item, spinner_list);
                        spinner.setAdapter(spinner_adapter);

                            // A fresh adapter starts at position 0, so the selection is moved back
                            // to selectedEvoProfile when it is still in the list.
                            updateSpinnerSelection();

                    } catch (Exception e) {
                        SmlLogger.e(TAG, "onOrchestratorListChanged", e);
                    }
                }
            });
        }
    }

    /**
     * Expert mode enables editing and shows the button row but never changes the name field. Any
     * other mode makes everything read-only, hides the buttons and leaves the spinner to the
     * resource flag.
     */
    public void onApplicationModeChanged() {
        ApplicationState.ApplicationMode mode = ApplicationState.instance(null).getApplicationMode();
        if( mode == ApplicationState.ApplicationMode.APPLICATION_MODE_EXPERT) {
            url.setEnabled(true);
            password.setEnabled(true);
            username.setEnabled(true);
            orchestrator_choser_buttons_layout.setVisibility(View.VISIBLE);
            enableEmbms.setEnabled(true);
            enableWifiMulticast.setEnabled(true);
            spinner.setEnabled(true);

        } else {
            selected_orchestrator.setEnabled(false);
            url.setEnabled(false);
            password.setEnabled(false);
            username.setEnabled(false);
            orchestrator_choser_buttons_layout.setVisibility(View.GONE);
            enableEmbms.setEnabled(false);
            enableWifiMulticast.setEnabled(false);
            if (getActivity().getResources().getString(R.string.orchestrator_choser_spinner_enabled).contentEquals("true")) {
                spinner.setEnabled(true);
            } else {
                spinner.setEnabled(false);
            }
        }
    }

    /**
     * Receives the selected name as it appears in the spinner, including the no-choice entry's
     * text.
     */
    public interface EvoProfileListener {
        public void onEvoProfileSelected(String profile);
    }
}
