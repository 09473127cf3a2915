/*
 * Drives a split screen of live camera streams: one main slot in its own single-cell grid beside a
 * grid of further slots, with either side able to take the whole screen. Slots, cameras and
 * per-configuration state all come from the ApplicationState singleton; the fragment arranges slot
 * views into cells and locks or unlocks slots to control which ones play. A configuration update
 * chooses the EVO profile and view count, a camera list update maps cameras to slots and wires the
 * stream pickers, and each layout pass that sees a new grid size or a cleared render flag rebuilds
 * the cells and re-attaches the slot views. Full-screen flags live in the shared state so resume,
 * layout and back handling all follow them, and most callbacks return early when the fragment was
 * created without arguments.
 */
package com.zentebex.evo.android.playersdk.demoapp;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.constraint.Guideline;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.Spinner;

import com.zentebex.evo.android.coresdk.EVO;
import com.zentebex.evo.android.coresdk.model.SpectatorCamera;
import com.zentebex.evo.android.playersdk.player.view.DefaultHudView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;

/**
 * Gets configuration changes through onConfigurationChanged and camera list events through
 * onCameraListUpdated and onCameraListError; several other listener hooks further down are left
 * empty.
 */
public class FragmentMultiView extends Fragment implements FragmentMultiViewConfigurationListener, SlotContainer.SlotEntityEventListener, ApplicationState.EventListener {
    private static final String TAG = "FragmentMultiView";
    /**
     * mapCameras gives the main slot the first camera whose lowercased name contains this text.
     */
    private static final CharSequence CAMERA_PREFIX = "cam_1";
    View view;
    private GridLayout gridLayout;
    /**
     * Set once either grid's layout pass measures a non-zero size; fillSlots and fillSlotsMain do
     * nothing until then, and onResume clears it again.
     */
    private boolean initial_render_done;
    /**
     * Last measured size of the grid, compared on each layout pass to decide whether the grid must
     * be rebuilt.
     */
    private int gridlayout_width;
    private int gridlayout_height;
    private Spinner stream_selection_spinner;
    private FrameLayout main_grid_container;
    private FrameLayout multi_grid_container;
    /**
     * Cleared by onResume and reconstructUi so the next layout pass rebuilds the grid even when
     * its size is unchanged; set again once a pass sees a non-zero size.
     */
    private boolean resume_render_done;
    private boolean resume_render_done_main;
    private int gridlayout_width_main;
    private int gridlayout_height_main;
    private int window_flags;
    private int window_decor_flags;
    /**
     * One cell per visible grid slot, cell i holding slot i's view; replaced with new cells on
     * every rebuild.
     */
    private ArrayList<FrameLayout> slot_grid;
    /**
     * Number of grid cells shown, as set by numberOfViewsIsCorrectlyCalculated; it is 1 in full
     * screen and 0 before any configuration is accepted.
     */
    private int number_views;
    private FrameLayout slot_grid_main;
    private OrchestratorConfigurationProvider.OrchestratorConfig orchestratorConfig_EVO;
    /**
     * True only after onActivityCreated found arguments, and false again from onDestroyView;
     * posted work and listeners test it so they stop acting once the fragment is gone.
     */
    private boolean enabled;
    private GridLayout gridLayout_main;
    /**
     * One-shot flag shared by both spinners: the next onItemSelected call clears it and returns
     * without remapping, so a selection made by code does not count as a user choice.
     */
    private boolean stream_selection_spinner_callback_disable;
    /**
     * Snapshot of the last accepted configuration, compared with the next one to see whether the
     * view count changed; while null the view count stays 0.
     */
    private FragmentMultiViewConfiguration fragmentMultiViewConfiguration_Copy;
    /**
     * x and y of the last ACTION_DOWN seen on either container.
     */
    private float[] lastTouchDownXY;
    /**
     * Grid slot the grid picker was last opened for; a choice made in that picker is applied to
     * this slot.
     */
    private Slot spinner_selection_slot;
    private Spinner stream_selection_spinner_main;
    private SlotMain spinner_selection_slot_main;
    /**
     * Read once from a string resource; when true, every camera assignment is also written to the
     * state's slot mappings so mapCameras reuses it later.
     */
    private boolean persistent_stream_mapping_enabled;
    /**
     * These hide the pickers; one is posted with a 5000 ms delay each time a picker opens, and
     * removed when it reopens or the view is destroyed.
     */
    Runnable spinner_disappearance_runnable;
    Runnable spinner_main_disappearance_runnable;
    Handler spinner_disappearance_handler;
    private FragmentMultiViewConfiguration multiViewConfiguration;
    private EVO m_evo;
    /**
     * Per-configuration state kept by ApplicationState under fragmentConfigurationName, so
     * full-screen mode and slot mappings outlast this fragment instance.
     */
    private FragmentMultiViewInstanceState state;
    private String fragmentConfigurationName;
    private Guideline guideline;
    private List<SpectatorCamera> cameras;

    /**
     * Inflates the layout only; all view lookups and listeners wait for onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_multiview, container, false);
        // Swallows an item-selected callback that arrives before onStart clears the flag.
        stream_selection_spinner_callback_disable = true;
        return view;
    }

    /**
     * Connects the fragment to the shared slots and, when enabled, finds the grids and pickers and
     * gives them their listeners; it is the only place the layout listeners, picker listeners and
     * the hide handler are created.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Gives the shared state the current activity before its slots and cameras are read below.
        ApplicationState.instance(getActivity()).updateContext(getActivity());
        cameras = ApplicationState.instance(null).getSlots().getCameras();
        // Paired with the removal in onDestroyView.
        ApplicationState.instance(null).getSlots().addSlotEntityEventListener(this);
        // Any resource value other than exactly "true" turns persistent mapping off.
        if (getActivity().getResources().getString(R.string.persistent_stream_mapping_enabled).contentEquals("true")) {
            persistent_stream_mapping_enabled = true;
        } else {
            persistent_stream_mapping_enabled = false;
        }

        fragmentConfigurationName = "";
        Bundle args = getArguments();
        main_grid_container = (FrameLayout) getView().findViewById(R.id.main_frame_view);
        multi_grid_container = (FrameLayout) getView().findViewById(R.id.frame_multiview);
        // Without arguments the fragment stays disabled and the rest of setup is skipped, so none
        // of the views below get listeners.
        enabled = false;
        if (args != null) {
            fragmentConfigurationName = args.getString("fragmentConfigurationName");
            enabled = true;
        }
        if (!enabled) {
            return;
        }
        // A state saved earlier under the same configuration name is reused, keeping its
        // full-screen mode and mappings; only a new one starts in split view with slot index 0.
        state = ApplicationState.instance(null).getFragmentState(fragmentConfigurationName);
        if (state == null) {
            state = new FragmentMultiViewInstanceState();
            ApplicationState.instance(getActivity()).addFragmentState(fragmentConfigurationName, state);
            state.isFullScreenMode = false;
            state.isMainViewInFullScreen = false;
            state.isNotMainViewInFullScreen = false;
            state.slot_id_in_fullscreen_mode = 0;
        }
        // Reset on every activity creation and set again by onCameraListError.
        state.enter_credentials_on_invalid_config = true;
        this.lastTouchDownXY = new float[2];
        // Created on the thread running onActivityCreated, the main thread, so the runnables it
        // runs touch the pickers there.
        spinner_disappearance_handler = new Handler();
        spinner_disappearance_runnable = new Runnable() {
            @Override
            public void run() {
                // Checks the context so a hide that fires after the fragment detached does
                // nothing.
                if (stream_selection_spinner != null && getContext() != null) {
                    stream_selection_spinner.setVisibility(View.GONE);
                }
            }
        };
        spinner_main_disappearance_runnable = new Runnable() {
            @Override
            public void run() {
                if (stream_selection_spinner_main != null && getContext() != null) {
                    stream_selection_spinner_main.setVisibility(View.GONE);
                }
            }
        };
        ApplicationState.instance(null).updateContext(getActivity());

        guideline = (Guideline) Objects.requireNonNull(getView()).findViewById(R.id.guideline);
        gridLayout_main = (GridLayout) Objects.requireNonNull(getView()).findViewById(R.id.main_grid_layout);
        gridLayout_main.setUseDefaultMargins(false);
        gridLayout_main.setAlignmentMode(GridLayout.ALIGN_BOUNDS);
        // Runs after every layout pass of the main grid but rebuilds only when a cleared flag or a
        // size change calls for it. Example: a rotation from 1080x700 to 1920x400 changes the
        // size, so the cell and slot view are redone; a pass with the same size and the flag set
        // is skipped.
        gridLayout_main.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                if (!enabled) return;
                if (getActivity() == null) {
                    return;
                }
                if (!(resume_render_done_main
                        && gridlayout_width_main == gridLayout_main.getMeasuredWidth()
                        && gridlayout_height_main == gridLayout_main.getMeasuredHeight())) {
                    gridlayout_width_main = gridLayout_main.getMeasuredWidth();
                    gridlayout_height_main = gridLayout_main.getMeasuredHeight();
                    // A zero size leaves resume_render_done_main false, so the next pass tries the
                    // rebuild again.
                    if (gridlayout_width_main != 0 && gridlayout_height_main != 0) {
                        initial_render_done = true;
                        resume_render_done_main = true;
                    }
                    numberOfViewsIsCorrectlyCalculated();
                    constructDynamicGridViewMain();
                    fillSlotsMain();
                }
            }
        });
        gridLayout = (GridLayout) Objects.requireNonNull(getView()).findViewById(R.id.grid_layout);
        gridLayout.setUseDefaultMargins(false);
        gridLayout.setAlignmentMode(GridLayout.ALIGN_BOUNDS);
        gridLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                if (!enabled) return;
                if (getActivity() == null) {
                    return;
                }
                if (!(resume_render_done
                        && gridlayout_width == gridLayout.getMeasuredWidth()
                        && gridlayout_height == gridLayout.getMeasuredHeight())) {
                    gridlayout_width = gridLayout.getMeasuredWidth();
                    gridlayout_height = gridLayout.getMeasuredHeight();
                    if (gridlayout_width != 0 && gridlayout_height != 0) {
                        initial_render_done = true;
                        resume_render_done = true;
                    }
                    // Recount first: constructDynamicGridView and fillSlots size and fill the
                    // cells from number_views.
                    numberOfViewsIsCorrectlyCalculated();
                    constructDynamicGridView();
                    fillSlots();
                }
            }
        });

        stream_selection_spinner = (Spinner) getView().findViewById(R.id.stream_selection_spinner);
        stream_selection_spinner.setVisibility(View.GONE);
        // A user choice hides the picker, gives the chosen camera to the slot the picker was
        // opened for and, with persistence on, records it under the current profile and that
        // slot's number.
        stream_selection_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                //save slot to mapping
                if (stream_selection_spinner_callback_disable) {
                    stream_selection_spinner_callback_disable = false;
                    return;
                }
                stream_selection_spinner.setVisibility(View.GONE);
                String selected_stream = (String) parent.getItemAtPosition(position);
                // The camera is found by the picker's text, so picker entries must match camera
                // names.
                SpectatorCamera selected_camera = ApplicationState.instance(null).getSlots().getCameraByName(selected_stream);
                if (persistent_stream_mapping_enabled) {
                    state.slotMapping.put(multiViewConfiguration.getEvoProfile(), selected_camera.getName(), spinner_selection_slot.getSlotNumber());
                }
                spinner_selection_slot.setEvoInfo(m_evo, selected_camera);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        stream_selection_spinner_main = (Spinner) getView().findViewById(R.id.stream_selection_spinner_main);
        stream_selection_spinner_main.setVisibility(View.GONE);
        stream_selection_spinner_main.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (stream_selection_spinner_callback_disable) {
                    stream_selection_spinner_callback_disable = false;
                    return;
                }
                stream_selection_spinner_main.setVisibility(View.GONE);
                String selected_stream = (String) parent.getItemAtPosition(position);
                SpectatorCamera selected_camera = ApplicationState.instance(null).getSlots().getCameraByName(selected_stream);
                if (persistent_stream_mapping_enabled) {
                    // The main slot's choice is stored in slotMappingMain under slot 0, where
                    // mapCameras looks for it.
                    state.slotMappingMain.put(multiViewConfiguration.getEvoProfile(), selected_camera.getName(), 0);
                }
                spinner_selection_slot_main.setEvoInfo(m_evo, selected_camera);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Records where the last touch started and returns false so the container's normal touch
        // handling still runs.
        main_grid_container.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                SmlLogger.v(TAG, "touchEvent main grid view ");

                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    lastTouchDownXY[0] = event.getX();
                    lastTouchDownXY[1] = event.getY();
                }
                return false;
            }
        });
        // Logs only; returning false leaves the event unconsumed.
        gridLayout_main.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                SmlLogger.v(TAG, "touchEvent grid");
                return false;
            }
        });
        multi_grid_container.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    lastTouchDownXY[0] = event.getX();
                    lastTouchDownXY[1] = event.getY();
                }
                return false;
            }
        });
        window_flags = getActivity().getWindow().getAttributes().flags;
        window_decor_flags = getActivity().getWindow().getDecorView().getSystemUiVisibility();
    }


    @Override
    public void onStart() {
        super.onStart();
        // A disabled fragment registers nothing, so onStop has nothing to remove.
        if (!enabled) return;
        // Both listener registrations are paired with their removals in onStop.
        ApplicationState.instance(null).getFragmentConfiguration(fragmentConfigurationName).addConfigurationListener(this);
        ApplicationState.instance(null).addEventListener(this);
        stream_selection_spinner_callback_disable = false;

    }

    @Override
    public void onResume() {
        super.onResume();
        if (!enabled) {
            return;
        }
        try {
            // A camera retry asked for earlier is done once here, clearing the request first.
            if (state.retry_cameras_needed) {
                state.retry_cameras_needed = false;
                ApplicationState.instance(null).getSlots().refreshCameraList();
            }
            SmlLogger.v(TAG, "onResume start");
            ApplicationState.instance(null).getSlots().onResume(getContext());
            registerFullScreenListeners();
            registerFullScreenListenersMain();

            // Clearing these makes the next layout pass of both grids rebuild and refill, even if
            // their sizes did not change; filling waits until a pass sees a non-zero size.
            initial_render_done = false;
            resume_render_done = false;
            resume_render_done_main = false;

            // Playback restarts only when a configuration chose an orchestrator: shouldPlay is set
            // true on a profile change and false for the no-orchestrator choice.
            if (state.shouldPlay) {
                startVideos();
                startVideoMain();
            }

            gridLayout_main.forceLayout();
            gridLayout_main.forceLayout();

        } catch (Exception e) {
            // Any failure during resume is logged and the lifecycle call still returns normally.
            SmlLogger.e(TAG, "onResume error", e);
        }
        SmlLogger.v(TAG, "onResume end");
    }

    @Override
    public void onPause() {
        // Runs even when disabled: the shared slots are paused and every slot, grid and main, is
        // locked.
        super.onPause();

        SmlLogger.v("MainActivity", "onPause start");
        ApplicationState.instance(null).getSlots().onPause(getContext());
        ApplicationState.instance(null).getMainSlot().onPause(getContext());
        stopVideos();
        stopVideoMain();
    }

    @Override
    public void onStop() {
        // Removes only what onStart registered.
        if (!enabled) {
            super.onStop();
            return;
        }
        ApplicationState.instance(null).getFragmentConfiguration(fragmentConfigurationName).removeConfigurationListener(this);
        ApplicationState.instance(null).removeEventListener(this);
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Moves the guideline between the main area and the grid: 100% with the main view in full
     * screen, 0% with a grid slot in full screen, 40% otherwise. Each side flag is cleared once
     * applied, while isFullScreenMode is left as it is.
     */
    public void showHideViews() {
        ConstraintLayout layout = (ConstraintLayout) Objects.requireNonNull(getView()).findViewById(R.id.multiview_fragment);
        ConstraintSet constraintSet = new ConstraintSet();

        // Create a copy of the existing constraints in constraintSet
        constraintSet.clone(layout);

        // Example: after enableFullScreenModeMainSlot this branch applies 1.00 and clears
        // isMainViewInFullScreen, so a later call with no new flag gives the 40% split.
        if (state.isMainViewInFullScreen) {
            constraintSet.setGuidelinePercent(R.id.guideline, 1.00f);
            constraintSet.applyTo(layout);
            state.isMainViewInFullScreen = false;
        } else if (state.isNotMainViewInFullScreen) {
            constraintSet.setGuidelinePercent(R.id.guideline, 0.00f);
            constraintSet.applyTo(layout);
            state.isNotMainViewInFullScreen = false;
        } else {
            constraintSet.setGuidelinePercent(R.id.guideline, 0.4f);
            constraintSet.applyTo(layout);
        }
    }

    /**
     * Returns the state object itself, so changes made through it reach this fragment and the
     * shared state.
     */
    public FragmentMultiViewInstanceState getState() {
        return state;
    }

    /**
     * Returns true only when number_views changed. Full screen forces 1, and an unknown
     * configuration gives 0. With no more cameras than configured views, one fewer than the camera
     * count is used, as the main view takes one: 3 cameras with 4 configured gives 2, 4 with 4
     * gives 3, 5 cameras with 4 configured gives 4, and 0 cameras gives -1, which is clamped to 0.
     */
    public boolean numberOfViewsIsCorrectlyCalculated() {
        int oldNumberViews = number_views;

        if (state.isFullScreenMode) {
            number_views = 1;
        } else if (fragmentMultiViewConfiguration_Copy == null) {
            this.number_views = 0; // we don't try to init what we don't know
            return false;
        } else {
            if (cameras.size() <= fragmentMultiViewConfiguration_Copy.getNumberOfView()) {
                number_views = cameras.size() - 1;
                if (number_views < 0) {
                    number_views = 0;
                }
            } else {
                number_views = fragmentMultiViewConfiguration_Copy.getNumberOfView();
            }
        }
        if (number_views == oldNumberViews) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns early when disabled, given null, or when the profile's orchestrator config exists
     * but is invalid; it goes on only for the no-orchestrator choice or a found config, and logs
     * otherwise.
     */
    @Override
    public void onConfigurationChanged(FragmentMultiViewConfiguration fragmentMultiViewConfiguration) {
        if (!enabled) {
            return;
        }
        if (fragmentMultiViewConfiguration == null) {
            return;
        }
        this.multiViewConfiguration = fragmentMultiViewConfiguration;

        // Looked up by profile name; null means the provider has no config, which the checks below
        // treat differently from an invalid one.
        OrchestratorConfigurationProvider.OrchestratorConfig config = ApplicationState.instance(null).getOrchestratorConfigurationProvider().findOrchestratorConfig(fragmentMultiViewConfiguration.getEvoProfile());
        String profile_id = fragmentMultiViewConfiguration.getEvoProfile();

        SmlLogger.d(TAG, "evo Profile: " + fragmentMultiViewConfiguration.getEvoProfile());


        if (config != null && !config.valid()) {
            SmlLogger.e(TAG, "invalid orchestrator configuration found for profile" + fragmentMultiViewConfiguration.getEvoProfile());
            return;
        }

        if ((profile_id != null
                && profile_id.contentEquals(getResources().getString(R.string.no_orchestrator_chosen)))
                || config != null) {
            boolean changed_evo = false;
            // We can play a stream as we have a valid orchestrator config

            // Set display params: aspect ratio and mode
            ListIterator<Slot> slotListIterator = ApplicationState.instance(null).getSlots().listIerator();
            // Every grid slot and the main slot take the configuration's video view parameters
            // before any stream changes.
            while (slotListIterator.hasNext()) {
                Slot tmpSlot = slotListIterator.next();
                tmpSlot.setVideoViewParameters(fragmentMultiViewConfiguration.getVideoViewParams());
            }
            ApplicationState.instance(null).getSlots().getMainSlot().setVideoViewParameters(fragmentMultiViewConfiguration.getVideoViewParams());

            // A rebuild is needed for the first configuration or a different view count: 4 views
            // after 4 gives false, 6 after 4 gives true.
            boolean stream_config_has_changed = false;
            if (fragmentMultiViewConfiguration_Copy == null
                    || fragmentMultiViewConfiguration.getNumberOfView() != fragmentMultiViewConfiguration_Copy.getNumberOfView()) {
                stream_config_has_changed = true;
            }

            if (fragmentMultiViewConfiguration.getEvoProfile() != null) {
                // Choosing no orchestrator empties the camera list, locks every slot, keeps resume
                // from playing and always forces a recount, which outside full screen gives 0
                // views and empties both grids.
                if (fragmentMultiViewConfiguration.getEvoProfile().contentEquals(getResources().getString(R.string.no_orchestrator_chosen))) {
                    changed_evo = false;
                    orchestratorConfig_EVO = null;
                    cameras.clear();
                    stopVideos();
                    stopVideoMain();
                    state.shouldPlay = false;
                    state.playing = false;
                    ApplicationState.instance(null).getSlots().updateEvo(fragmentMultiViewConfiguration.getEvoProfile(), changed_evo);
                    stream_config_has_changed = true;
                } else {
                    // The profile counts as changed on the first configuration, when none was
                    // stored, or when the stored orchestrator config is not contentEquals to the
                    // found one.
                    if (fragmentMultiViewConfiguration_Copy != null) {
                        if (orchestratorConfig_EVO == null && config != null) {
                            changed_evo = true;
                        }
                        if (orchestratorConfig_EVO != null && config != null && !orchestratorConfig_EVO.contentEquals(config)) {
                            changed_evo = true;
                        }
                    } else {
                        changed_evo = true;
                    }
                }
            }

            if (changed_evo) {
                // The stored config is a new object filled from the found one, and is what the
                // next call compares against.
                orchestratorConfig_EVO = new OrchestratorConfigurationProvider.OrchestratorConfig();
                orchestratorConfig_EVO.update(config);
                // This EVO is what mapCameras hands to every slot it assigns a camera to.
                m_evo = EVOProvider.getInstance(fragmentMultiViewConfiguration.getEvoProfile()).getEvo();
                stopVideos();
                stopVideoMain();
                ApplicationState.instance(null).getSlots().updateEvo(fragmentMultiViewConfiguration.getEvoProfile(), changed_evo);
                state.shouldPlay = true;
                stream_config_has_changed = true;
            }
            ApplicationState.instance(null).getSlots().setStatisticsViewEnabled(fragmentMultiViewConfiguration.getStatisticsViewEnabled());

            // Taken before the recount so numberOfViewsIsCorrectlyCalculated reads the new view
            // count.
            fragmentMultiViewConfiguration_Copy = fragmentMultiViewConfiguration.cloneAttributes();

            if (stream_config_has_changed) {
                numberOfViewsIsCorrectlyCalculated();
                // A count of 0 detaches all slot views and leaves both grids with no rows or
                // columns.
                if (number_views == 0) {
                    removeViews();
                    removeViewsMain();
                    constructEmptyView();
                    constructEmptyViewMain();
                } else if (!changed_evo) {
                    // After a profile change no rebuild is asked for here; onCameraListUpdated
                    // ends with reconstructUi.
                    reconstructUi();
                }
            }
        } else {
            SmlLogger.e(TAG, "null orchestrator configuration found for profile" + fragmentMultiViewConfiguration.getEvoProfile());
        }
    }

    /**
     * Runs on the UI thread: clearing both render flags makes each grid's layout listener skip its
     * unchanged-size check, and requestLayout on the root starts the pass that calls them;
     * forceLayout only marks the grids.
     */
    private void reconstructUi() {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // force rerendering
                resume_render_done = false;
                resume_render_done_main = false;
                gridLayout_main.forceLayout();
                gridLayout.forceLayout();
                if (getView() != null) {
                    getView().requestLayout();
                }
            }
        });
    }

    /**
     * Puts the grid slot at this position in the slot list alone on screen: sets the state flags,
     * rewires that slot's HUD buttons, locks every other slot including the main one, hides the
     * system bars and moves the guideline to 0%.
     */
    private void enableFullScreenMode(int new_slot_id_in_fullscreen_mode) {
        state.isMainViewInFullScreen = false;
        state.isNotMainViewInFullScreen = true;
        state.isFullScreenMode = true;
        state.slot_id_in_fullscreen_mode = new_slot_id_in_fullscreen_mode;

        if (getView() != null) {
            getView().setBackgroundColor(getResources().getColor(android.R.color.black));
        }

        ((MainActivity) getActivity()).setActionBarVisibility(false);

        // With isFullScreenMode set this makes number_views 1, so the next grid build creates a
        // single cell.
        numberOfViewsIsCorrectlyCalculated();
        SpectatorCamera camera_for_slot = cameras.get(new_slot_id_in_fullscreen_mode);


        // Hides both pickers so neither stays open over the single view.
        stream_selection_spinner.setVisibility(View.GONE);
        stream_selection_spinner_main.setVisibility(View.GONE);

        final Slot tmp_slot = ApplicationState.instance(null).getSlots().getSlots(state.slot_id_in_fullscreen_mode);
        // The HUD button now leaves full screen; registerFullScreenListeners turns it back into an
        // enter button later.
        tmp_slot.getView().enableFullscreenButton(DefaultHudView.FullscreenButtonState.FULLSCREEN_EXIT, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enableMultiMode();
            }
        });

        tmp_slot.getView().changeToNextVideo(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The slot stays the same and only its camera cycles, wrapping around. With 3
                // cameras, index 2 moves to 0 on "next", and 0 moves to 2 on "previous". The index
                // is the shown camera's; slot_id_in_fullscreen_mode stays the slot's index.
                int camera_index = cameraIndex(tmp_slot.getCurrentCamera()) + 1;
                if (camera_index > cameras.size() - 1) {
                    camera_index = 0;
                }
                SpectatorCamera camera_to_slot = cameras.get(camera_index);
                if (persistent_stream_mapping_enabled) {
                    state.slotMapping.put(multiViewConfiguration.getEvoProfile(), camera_to_slot.getName(), tmp_slot.getSlotNumber());
                }
                tmp_slot.setEvoInfo(m_evo, camera_to_slot);
            }
        });

        tmp_slot.getView().changeToPreviousVideo(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If the shown camera is not in the list, cameraIndex gives -1, so previous gives
                // -2 and wraps to the last camera, while next gives 0.
                int camera_index = cameraIndex(tmp_slot.getCurrentCamera()) - 1;
                if (camera_index < 0) {
                    camera_index = cameras.size() - 1;
                }
                SpectatorCamera camera_to_slot = cameras.get(camera_index);
                if (persistent_stream_mapping_enabled) {
                    state.slotMapping.put(multiViewConfiguration.getEvoProfile(), camera_to_slot.getName(), tmp_slot.getSlotNumber());
                }
                tmp_slot.setEvoInfo(m_evo, camera_to_slot);
            }
        });

        // Positions here match the index passed in, since both come from walking the same slot
        // list from 0.
        ListIterator<Slot> iterator = ApplicationState.instance(null).getSlots().listIerator();
        int i = 0;
        while (iterator.hasNext()) {
            Slot tmpSlot = iterator.next();
            Log.i(TAG, "cke2: checking slot " + i + " against " + state.slot_id_in_fullscreen_mode);
            if (i != state.slot_id_in_fullscreen_mode) {
                Log.i(TAG, "cke2: locking slot " + i);
                tmpSlot.lock();
            }
            i++;
        }
        // Unlocked after the loop so the chosen slot plays even if it was locked before.
        tmp_slot.unlock();

        // The main slot is locked too, so only the chosen grid slot plays.
        ApplicationState.instance(null).getSlots().getMainSlot().lock();
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        hideSystemUI();
        showHideViews();
        multi_grid_container.forceLayout();
        main_grid_container.forceLayout();
    }

    /**
     * Returns once detached from the activity. setFlags with the same value and mask turns these
     * three window flags on and leaves all other flags as they are.
     */
    private void hideSystemUI() {
        if (getActivity() == null) {
            return;
        }
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        getActivity().getWindow().setNavigationBarColor(getResources().getColor(R.color.colorPrimary));
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                // Set the content to appear under the system bars so that the
                // content doesn't resize when the system bars hide and show.
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                // Hide the nav bar and status bar
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                // Stay immersive while the user interacts
                | View.SYSTEM_UI_FLAG_IMMERSIVE);
    }

    /**
     * Like enableFullScreenMode, but for the main slot. The index is set to the main slot's number
     * (-1), which startVideoMain compares with it after a resume; startVideos and fillSlots then
     * leave every grid slot stopped.
     */
    private void enableFullScreenModeMainSlot() {
        state.isMainViewInFullScreen = true;
        state.isNotMainViewInFullScreen = false;
        state.isFullScreenMode = true;
        state.slot_id_in_fullscreen_mode = ApplicationState.instance(null).getSlots().getMainSlot().getSlotNumber();
        ((MainActivity) getActivity()).setActionBarVisibility(false);
        numberOfViewsIsCorrectlyCalculated();
        if (getView() != null) {
            getView().setBackgroundColor(getResources().getColor(android.R.color.black));
        }
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        hideSystemUI();

        final SlotMain slot_in_main = ApplicationState.instance(null).getSlots().getMainSlot();
        slot_in_main.getView().enableFullscreenButton(DefaultHudView.FullscreenButtonState.FULLSCREEN_EXIT, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enableMultiMode();
            }
        });


        // Every grid slot is locked and then the main slot unlocked, so only the main stream
        // plays.
        ListIterator<Slot> iterator = ApplicationState.instance(null).getSlots().listIerator();
        while (iterator.hasNext()) {
            Slot tmp_slot = iterator.next();
            tmp_slot.lock();
        }
        slot_in_main.unlock();
        // isMainViewInFullScreen is set, so this moves the guideline to 100%.
        showHideViews();
        multi_grid_container.forceLayout();
        main_grid_container.forceLayout();
    }

    /**
     * Posted to the view's queue, so the switch runs on the UI thread after the current click;
     * with no view nothing happens.
     */
    private void enableMultiMode() {
        if (getView() != null) {
            getView().post(new Runnable() {
                @Override
                public void run() {
                    // Clearing all three flags first makes the recount return to the configured
                    // view count and showHideViews fall back to the 40% split.
                    state.isFullScreenMode = false;
                    state.isMainViewInFullScreen = false;
                    state.isNotMainViewInFullScreen = false;

                    getView().setBackgroundColor(getResources().getColor(android.R.color.transparent));
                    designMultiview();
                    // Recount before the grids are rebuilt, since the grid build and fill read
                    // number_views.
                    numberOfViewsIsCorrectlyCalculated();

                    enableGridView();
                    enableMainView();

                    showHideViews();
                }
            });
        }
    }

    /**
     * Keeps the window full screen with the system bars hidden, and shows the action bar again.
     */
    private void designMultiview() {
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        hideSystemUI();
        ((MainActivity) getActivity()).setActionBarVisibility(true);
    }

    /**
     * Rebuilds at once from the last measured size; requestLayout lets the layout listener rebuild
     * again if the measured size then differs.
     */
    private void enableGridView() {
        gridLayout.requestLayout();

        registerFullScreenListeners();
        constructDynamicGridView();
        fillSlots();
    }

    private void enableMainView() {
        gridLayout_main.requestLayout();

        registerFullScreenListenersMain();
        constructDynamicGridViewMain();
        fillSlotsMain();
    }

    /**
     * Gives each grid slot's HUD an enter-full-screen button bound to that slot's position in the
     * slot list.
     */
    private void registerFullScreenListeners() {
        ListIterator<Slot> iterator = ApplicationState.instance(null).getSlots().listIerator();
        int i = 0;
        while (iterator.hasNext()) {
            Slot tmp_slot = iterator.next();
            tmp_slot.getView().setCurView(getView());
            // Copied into a final local so each listener keeps its own position; the third slot
            // enters full screen with index 2.
            final int slot_id_in_fullscreen_mode = i;
            tmp_slot.getView().enableFullscreenButton(DefaultHudView.FullscreenButtonState.FULLSCREEN, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignored once the fragment is disabled or detached, since the slots and their
                    // views are held by the shared state.
                    if (enabled && getContext() != null) {
                        enableFullScreenMode(slot_id_in_fullscreen_mode);
                    }
                }
            });
            i++;
        }
    }

    /**
     * Undoes registerFullScreenListeners: each slot view drops its view reference and its button
     * gets no listener.
     */
    private void deRegisterFullScreenListeners() {
        ListIterator<Slot> iterator = ApplicationState.instance(null).getSlots().listIerator();
        while (iterator.hasNext()) {
            Slot tmp_slot = iterator.next();
            tmp_slot.getView().setCurView(null);
            tmp_slot.getView().enableFullscreenButton(DefaultHudView.FullscreenButtonState.FULLSCREEN, null);
        }
    }

    /**
     * Main-slot counterpart of registerFullScreenListeners, binding the button to
     * enableFullScreenModeMainSlot.
     */
    private void registerFullScreenListenersMain() {
        final SlotMain slot_in_main = ApplicationState.instance(null).getSlots().getMainSlot();
        slot_in_main.getView().setCurView(getView());
        slot_in_main.getView().enableFullscreenButton(DefaultHudView.FullscreenButtonState.FULLSCREEN, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableFullScreenModeMainSlot();
            }
        });
    }

    /**
     * Detaches slot views from the old cells before clearing the grid, then sets zero rows and
     * columns.
     */
    protected void constructEmptyView() {
        if (slot_grid != null) {
            for (FrameLayout c : slot_grid) {
                c.removeAllViews();
            }
        }
        gridLayout.removeAllViews();
        gridLayout.setColumnCount(0);
        gridLayout.setRowCount(0);
    }

    protected void constructEmptyViewMain() {
        if (slot_grid_main != null) {
            slot_grid_main.removeAllViews();
        }
        gridLayout_main.removeAllViews();
        gridLayout_main.setColumnCount(0);
        gridLayout_main.setRowCount(0);
    }

    /**
     * Builds number_views empty cells and places them in the grid; fillSlots later puts slot views
     * in them. It returns when the count is 0 or less or the fragment is not added.
     */
    protected void constructDynamicGridView() {
        if (number_views < 0) {
            return;
        }
        if (!isAdded()) {
            return;
        }
        if (number_views == 0) {
            return;
        }
        // Old cells are emptied first so the slot views they held lose that parent and can go into
        // new cells.
        if (slot_grid != null) {
            for (FrameLayout c : slot_grid) {
                c.removeAllViews();
            }
        }
        slot_grid = new ArrayList<>(number_views);
        for (int i = 0; i < number_views; ++i) {
            FrameLayout gridCell = (FrameLayout) getLayoutInflater().inflate(R.layout.grid_cell_content_wrapper, gridLayout, false);
            slot_grid.add(gridCell);
        }
        // Utils picks the rows and columns for this count; a result with 0 rows or columns leaves
        // the new cells unplaced.
        LayoutInfo layoutInfo = Utils.getLayoutInfoForCameraCount(gridLayout, number_views);
        if (layoutInfo.columns != 0 && layoutInfo.rows != 0) {
            // Each cell gets an equal share of the measured size less both paddings and 1 px.
            // Example: width 1080, 2 columns, left and right padding 8: 1080 / 2 - 17 = 523.
            int hPadding = gridLayout.getPaddingLeft() + gridLayout.getPaddingRight() + 1;
            int vPadding = gridLayout.getPaddingTop() + gridLayout.getPaddingBottom() + 1;
            int cellWidth = gridLayout.getMeasuredWidth() / layoutInfo.columns - hPadding;
            int cellHeight = gridLayout.getMeasuredHeight() / layoutInfo.rows - vPadding;

            //Remove all Views for children because the previous gridLayout might have more/less columns or rows
            gridLayout.removeAllViews();
            // Set GridLayout's columnCount and rowCount
            gridLayout.setColumnCount(layoutInfo.columns);
            gridLayout.setRowCount(layoutInfo.rows);

            // Fill GridLayout with videos (please note, we only define within which row/column the video will be placed and GridLayout will position it on its own)
            if (state.isFullScreenMode) {
                // In full screen number_views is 1, so only cell 0 is placed, at row 0 and column
                // 0.
                GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams(GridLayout.spec(0, 1.0f), GridLayout.spec(0, 1.0f));
                layoutParams.setGravity(Gravity.CENTER);
                layoutParams.height = cellHeight;
                layoutParams.width = cellWidth;
                slot_grid.get(0).setLayoutParams(layoutParams);
                gridLayout.addView(slot_grid.get(0));
            } else {
                for (int i = 0; i < number_views; i++) {
                    // Cells fill row by row: with 3 columns, i = 4 goes to row 4 / 3 = 1 and
                    // column 4 - 3 = 1.
                    int rowSpec = i / layoutInfo.columns;
                    int colSpec = i - (layoutInfo.columns * rowSpec);

                    GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams(GridLayout.spec(rowSpec, 1.0f), GridLayout.spec(colSpec, 1.0f));
                    layoutParams.setGravity(Gravity.CENTER);
                    layoutParams.height = cellHeight;
                    layoutParams.width = cellWidth;
                    slot_grid.get(i).setLayoutParams(layoutParams);
                    gridLayout.addView(slot_grid.get(i));
                }
            }
        }
    }

    /**
     * Puts slot views into the cells from constructDynamicGridView. It waits until a layout pass
     * measured a non-zero grid, because each view is sized from its cell's measured size.
     */
    private void fillSlots() {
        if (!initial_render_done) return;
        if (number_views == 0) return;

        if (state.isFullScreenMode) {
            if (state.slot_id_in_fullscreen_mode < 0) {
                // the main slot is in full screen
                return;
            }
            // The full-screen slot goes into cell 0, one pixel smaller than the cell each way, in
            // single-view mode with landscape orientation; unlocking is left to startVideos and
            // enableFullScreenMode.
            Slot tmp_slot = ApplicationState.instance(null).getSlots().getSlots(state.slot_id_in_fullscreen_mode);
            FrameLayout parent = slot_grid.get(0);
            parent.removeAllViews();
            FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(parent.getMeasuredWidth() - 1, parent.getMeasuredHeight() - 1);
            parent.addView(tmp_slot.getView(), frameLayoutParams);
            tmp_slot.setMode(Slot.SlotMode.SLOTMODE_SINGLEVIEW);
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);


        } else {
            for (int i = 0; i < number_views; ++i) {
                // Slot i goes into cell i, so the first number_views slots fill the grid in list
                // order.
                Slot tmp_slot = ApplicationState.instance(getActivity().getApplicationContext()).getSlots().getSlots(i);
                FrameLayout parent = slot_grid.get(i);
                if (parent != null) {
                    parent.removeAllViews();
                    FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(parent.getMeasuredWidth() - 1, parent.getMeasuredHeight() - 1);
                    // A view can have only one parent and addView throws for a view that has one,
                    // so a view still held elsewhere is detached first.
                    if (tmp_slot.getView().getParent() != null) {
                        SmlLogger.w(TAG, "slot still has parent when filling slots" + tmp_slot.getView().getParent());
                        ((ViewGroup) tmp_slot.getView().getParent()).removeView(tmp_slot.getView());
                    }
                    parent.addView(tmp_slot.getView(), frameLayoutParams);
                    tmp_slot.setMode(Slot.SlotMode.SLOTMODE_MULTIVIEW);
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    tmp_slot.unlock();
                } else {
                    SmlLogger.e(TAG, "fillSlots called but slot_grid not yet there");
                }
            }
            // do not play what is hidden
            for (int i = number_views; i < ApplicationState.instance(null).getSlots().getSize(); i++) {
                Slot tmp_slot = ApplicationState.instance(null).getSlots().getSlots(i);
                tmp_slot.lock();
            }
        }
    }

    ////////////////////////
    //
    // The following method resembles the above, just for the main view
    //
    protected void constructDynamicGridViewMain() {
        // Builds the main area as one container in a 1x1 grid; it is skipped when the fragment is
        // not added or the main slot has no EVO info yet.
        if (!isAdded()) {
            return;
        }
        final Slot tmp_slot = ApplicationState.instance(null).getMainSlot();
        if (tmp_slot == null || tmp_slot.getEvoInfo() == null) {
            // no valid evo config!
            return;
        }
        if (slot_grid_main != null) {
            slot_grid_main.removeAllViews();
        }
        // A new container is made on each build; fillSlotsMain later empties it, dropping the
        // inflated cell, before adding the main slot's view.
        slot_grid_main = new FrameLayout(getActivity().getApplicationContext());
        FrameLayout gridCell = (FrameLayout) getLayoutInflater().inflate(R.layout.grid_cell_content_wrapper, gridLayout_main, false);
        slot_grid_main.addView(gridCell);
        // Always asked for one camera; the cell size follows the same padding rule as the grid.
        LayoutInfo layoutInfo = Utils.getLayoutInfoForCameraCount(gridLayout_main, 1);
        if (layoutInfo.columns != 0 && layoutInfo.rows != 0) {
            int hPadding = gridLayout_main.getPaddingLeft() + gridLayout_main.getPaddingRight() + 1;
            int vPadding = gridLayout_main.getPaddingTop() + gridLayout_main.getPaddingBottom() + 1;
            int cellWidth = gridLayout_main.getMeasuredWidth() / layoutInfo.columns - hPadding;
            int cellHeight = gridLayout_main.getMeasuredHeight() / layoutInfo.rows - vPadding;

            //Remove all Views for children because the previous gridLayout might have more/less columns or rows
            gridLayout_main.removeAllViews();
            // Set GridLayout's columnCount and rowCount
            gridLayout_main.setColumnCount(1);
            gridLayout_main.setRowCount(1);

            // Fill GridLayout with videos (please note, we only define within which row/column the video will be placed and GridLayout will position it on its own)
            if (state.isFullScreenMode) {
                // Both modes place the container at row 0, column 0 with the same size.
                GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams(GridLayout.spec(0, 1.0f), GridLayout.spec(0, 1.0f));
                layoutParams.setGravity(Gravity.CENTER);
                layoutParams.height = cellHeight;
                layoutParams.width = cellWidth;
                slot_grid_main.setLayoutParams(layoutParams);
                gridLayout_main.addView(slot_grid_main);
            } else {

                GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams(GridLayout.spec(0, 1.0f), GridLayout.spec(0, 1.0f));
                layoutParams.setGravity(Gravity.CENTER);
                layoutParams.height = cellHeight;
                layoutParams.width = cellWidth;
                slot_grid_main.setLayoutParams(layoutParams);
                gridLayout_main.addView(slot_grid_main);
            }
        }
    }

    /**
     * Single-container counterpart of fillSlots; it waits for a non-zero layout pass and for a
     * main slot with EVO info.
     */
    private void fillSlotsMain() {
        if (!initial_render_done) return;
        final Slot tmp_slot = ApplicationState.instance(null).getMainSlot();
        if (tmp_slot == null || tmp_slot.getEvoInfo() == null) {
            // no valid evo config!
            return;
        }


        // In full screen the main view is attached here in single-view mode even when a grid slot
        // holds full screen; the locks set elsewhere decide which slot plays.
        if (state.isFullScreenMode) {
            SlotMain tmp_slot_main = ApplicationState.instance(null).getSlots().getMainSlot();
            FrameLayout parent = slot_grid_main;
            parent.removeAllViews();
            FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(parent.getMeasuredWidth() - 1, parent.getMeasuredHeight() - 1);
            parent.addView(tmp_slot_main.getView(), frameLayoutParams);
            tmp_slot_main.setMode(Slot.SlotMode.SLOTMODE_SINGLEVIEW);
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);


        } else {
            SlotMain tmp_slot_main = ApplicationState.instance(getActivity().getApplicationContext()).getSlots().getMainSlot();
            final FrameLayout parent = slot_grid_main;
            if (parent != null) {
                parent.removeAllViews();
                FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(parent.getMeasuredWidth() - 1, parent.getMeasuredHeight() - 1);
                if (tmp_slot_main.getView().getParent() != null) {
                    SmlLogger.e(TAG, "SlotMain still has parent when filling slots " + tmp_slot_main.getView().getParent());
                    ((ViewGroup) tmp_slot_main.getView().getParent()).removeView(tmp_slot_main.getView());
                }
                parent.addView(tmp_slot_main.getView(), frameLayoutParams);
                tmp_slot_main.setMode(Slot.SlotMode.SLOTMODE_MULTIVIEW);
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                tmp_slot_main.unlock();
            } else {
                SmlLogger.e(TAG, "fillSlots called but slot_grid not yet there");
            }
        }
    }

    /**
     * Unlocks the grid slots that should play and locks the rest, following the full-screen flags
     * and number_views.
     */
    private void startVideos() {
        if (state.isFullScreenMode) {
            // With the main slot in full screen (index -1) the loop below locks every grid slot.
            if (state.slot_id_in_fullscreen_mode >= 0) {
                Slot slot = ApplicationState.instance(null).getSlots().getSlots(state.slot_id_in_fullscreen_mode);
                slot.setMode(Slot.SlotMode.SLOTMODE_SINGLEVIEW);
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                slot.unlock();
            }
            ListIterator<Slot> iterator = ApplicationState.instance(null).getSlots().listIerator();
            int i = 0;
            while (iterator.hasNext()) {
                Slot tmpSlot = iterator.next();
                if (i != state.slot_id_in_fullscreen_mode) {
                    tmpSlot.lock();
                }
                i++;
            }
        } else {
            // In split view the first number_views slots play in multiview mode; with number_views
            // 3 and 5 slots, slots 3 and 4 are locked.
            ListIterator<Slot> iterator = ApplicationState.instance(null).getSlots().listIerator();
            int i = 0;
            while (iterator.hasNext()) {
                Slot tmpSlot = iterator.next();
                if (i >= number_views) {
                    tmpSlot.lock();
                } else {
                    if (state.isFullScreenMode) {
                        tmpSlot.setMode(Slot.SlotMode.SLOTMODE_SINGLEVIEW);
                    } else {
                        tmpSlot.setMode(Slot.SlotMode.SLOTMODE_MULTIVIEW);
                    }
                    tmpSlot.unlock();
                }
                i++;
            }
        }
    }

    /**
     * Index in cameras of the camera with the given one's name, -1 if none.
     */
    private int cameraIndex(SpectatorCamera camera) {
        // Matches by name, so another object for the same camera name still counts; a null camera
        // skips the loop and gives -1.
        for (int i = 0; camera != null && i < cameras.size(); i++) {
            if (cameras.get(i).getName().equals(camera.getName())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Locks every grid slot; the main slot is left to stopVideoMain.
     */
    private void stopVideos() {
        ListIterator<Slot> iterator = ApplicationState.instance(null).getSlots().listIerator();
        while (iterator.hasNext()) {
            Slot tmpSlot = iterator.next();
            tmpSlot.lock();
        }
    }

    /**
     * In full screen the main slot plays only if its slot number equals the stored full-screen
     * index, and is otherwise left as it was; in split view it plays in multiview mode.
     */
    private void startVideoMain() {
        if (state.isFullScreenMode) {
            SlotMain slot_tmp = ApplicationState.instance(null).getSlots().getMainSlot();
            if (state.slot_id_in_fullscreen_mode == slot_tmp.getSlotNumber()) {
                slot_tmp.setMode(Slot.SlotMode.SLOTMODE_SINGLEVIEW);
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                slot_tmp.unlock();
            }
        } else {
            SlotMain tmp_slot_main = ApplicationState.instance(null).getSlots().getMainSlot();
            if (state.isFullScreenMode) {
                tmp_slot_main.setMode(Slot.SlotMode.SLOTMODE_SINGLEVIEW);
            } else {
                tmp_slot_main.setMode(Slot.SlotMode.SLOTMODE_MULTIVIEW);
            }
            tmp_slot_main.unlock();
        }
    }

    private void stopVideoMain() {
        ApplicationState.instance(null).getSlots().getMainSlot().lock();
    }

    /**
     * Detaches the first number_views slot views by emptying their cells, logging any view that
     * has a parent before or after.
     */
    private void removeViews() {
        SmlLogger.v(TAG, "removeViews");
        if (slot_grid == null) {
            return;
        }
        for (int i = 0; i < number_views; ++i) {
            FrameLayout grid_cell = slot_grid.get(i);
            Slot tmp_slot = ApplicationState.instance(null).getSlots().getSlots(i);
            if (grid_cell != null && tmp_slot.getView().getParent() != null) {
                SmlLogger.e(TAG, "slot still has parent " + tmp_slot.getView().getParent());
            }
            grid_cell.removeAllViews();
            if (tmp_slot.getView().getParent() != null) {
                SmlLogger.e(TAG, "slot still has parent " + tmp_slot.getView().getParent());
            }
        }
    }

    /**
     * Main-slot counterpart of removeViews; does nothing before the main container exists.
     */
    private void removeViewsMain() {
        SmlLogger.v(TAG, "removeViews");
        SlotMain tmp_slot = ApplicationState.instance(null).getSlots().getMainSlot();
        FrameLayout tmp_grid_cell = slot_grid_main;
        if (slot_grid_main == null) {
            return;
        }
        if (tmp_slot.getView().getParent() != null) {
            SmlLogger.e(TAG, "SlotMain still has parent " + tmp_slot.getView().getParent());
        }
        tmp_grid_cell.removeAllViews();
        if (tmp_slot.getView().getParent() != null) {
            SmlLogger.e(TAG, "SlotMain still has parent " + tmp_slot.getView().getParent());
        }
    }

    ////////////////////////
    //
    //  Slot Entity event listener
    //
    //
    @Override
    public void onCameraListUpdated() {
        // Maps cameras to slots, gives both pickers the new camera names, links each slot's
        // stream-name tap to its picker, unlocks the slots to show and locks the rest, then asks
        // both grids to rebuild.
        if (!enabled) {
            return;
        }
        final SlotMain tmp_slot_main = ApplicationState.instance(null).getSlots().getMainSlot();

        mapCameras();

        // update spinner
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.stream_list_spinner_item, ApplicationState.instance(null).getSlots().getCameraNames());
        // Adapters are set through the handler so the pickers change on the main thread.
        Objects.requireNonNull(spinner_disappearance_handler.post(new Runnable() {
            @Override
            public void run() {
                stream_selection_spinner.setAdapter(arrayAdapter);
            }
        }));

        final ArrayAdapter<String> arrayAdapter_main = new ArrayAdapter<String>(getActivity(), R.layout.stream_list_spinner_item, ApplicationState.instance(null).getSlots().getCameraNames());
        Objects.requireNonNull(spinner_disappearance_handler.post(new Runnable() {
            @Override
            public void run() {
                stream_selection_spinner_main.setAdapter(arrayAdapter_main);
            }
        }));
        // Recount after mapping so the loop below unlocks exactly the slots the grid will show.
        numberOfViewsIsCorrectlyCalculated();
        // Start videos
        ListIterator<Slot> iterator = ApplicationState.instance(null).getSlots().listIerator();
        int i = 0;
        // Tapping the main slot's stream name toggles its picker: it opens when hidden or when
        // last opened for another slot, and closes otherwise.
        tmp_slot_main.setStreamNameSelectorListener(new DefaultHudView.StreamNameOnClickListener() {
            @Override
            public void onStreamNameSelected(String streamName) {
                if (!enabled || getActivity() == null) {
                    // activity has been unloaded from memory
                    return;
                }
                if (!stream_selection_spinner_main.isAttachedToWindow() || stream_selection_spinner.getAdapter() == null) {
                    // the UI is unmounted but somehow we still get events... game over
                    return;
                }
                // The picker starts hidden, so the first tap takes the open branch before
                // spinner_selection_slot_main, still null, is read.
                if (stream_selection_spinner_main.getVisibility() == View.GONE || spinner_selection_slot_main.getSlotNumber() != tmp_slot_main.getSlotNumber()) {
                    spinner_disappearance_handler.removeCallbacks(spinner_main_disappearance_runnable);
                    spinner_selection_slot_main = tmp_slot_main;
                    String selection = (String) stream_selection_spinner_main.getSelectedItem();
                    String currentCameraName = tmp_slot_main.getCurrentCamera().getName();
                    // The picker is moved to the slot's current camera when it shows another one;
                    // the one-shot flag keeps that move from counting as a user choice.
                    if (selection == null || currentCameraName == null || !currentCameraName.contentEquals(selection)) {
                        int len = stream_selection_spinner_main.getAdapter().getCount();
                        for (int j = 0; j < len; j++) {
                            String name = (String) stream_selection_spinner_main.getAdapter().getItem(j);
                            if (name.contentEquals(currentCameraName)) {
                                stream_selection_spinner_callback_disable = true;
                                stream_selection_spinner_main.setSelection(j);
                                break;
                            }
                        }
                    }
                    // Any earlier hide was removed above, so the picker closes 5000 ms after its
                    // latest opening unless a choice closes it first.
                    spinner_disappearance_handler.postDelayed(spinner_main_disappearance_runnable, 5000);
                    stream_selection_spinner_main.setVisibility(View.VISIBLE);
                } else {
                    stream_selection_spinner_main.setVisibility(View.GONE);
                }
            }
        });
        if (state.isFullScreenMode) {
            tmp_slot_main.setMode(Slot.SlotMode.SLOTMODE_SINGLEVIEW);
        } else {
            tmp_slot_main.setMode(Slot.SlotMode.SLOTMODE_MULTIVIEW);
        }
        // The main slot plays only when it has EVO info.
        if (tmp_slot_main.getEvoInfo() != null) {
            tmp_slot_main.unlock();
        }
        while (iterator.hasNext()) {
            final Slot tmp_slot = iterator.next();
            tmp_slot.setStreamNameSelectorListener(new DefaultHudView.StreamNameOnClickListener() {
                @Override
                public void onStreamNameSelected(String streamName) {
                    if (!enabled || getActivity() == null) {
                        // activity has been unloaded from memory
                        return;
                    }
                    if (!stream_selection_spinner.isAttachedToWindow() || stream_selection_spinner.getAdapter() == null) {
                        // the UI is unmounted but somehow we still get events... game over
                        return;
                    }
                    // Empty branch: a tap while the picker is open for this same slot does
                    // nothing, where the main picker would close; the short-circuit keeps a null
                    // spinner_selection_slot from being read while the picker is hidden.
                    if (stream_selection_spinner.getVisibility() == View.VISIBLE && spinner_selection_slot.getSlotNumber() == tmp_slot.getSlotNumber()) {

                    } else {
                        spinner_disappearance_handler.removeCallbacks(spinner_disappearance_runnable);
                        spinner_selection_slot = tmp_slot;
                        String selection = (String) stream_selection_spinner.getSelectedItem();
                        String currentCameraName = tmp_slot.getCurrentCamera().getName();
                        if (selection == null || currentCameraName == null || !currentCameraName.contentEquals(selection)) {
                            int len = stream_selection_spinner.getAdapter().getCount();
                            for (int j = 0; j < len; j++) {
                                String name = (String) stream_selection_spinner.getAdapter().getItem(j);
                                if (name.contentEquals(currentCameraName)) {
                                    stream_selection_spinner_callback_disable = true;
                                    stream_selection_spinner.setSelection(j);
                                    break;
                                }
                            }
                        }
                        stream_selection_spinner.setVisibility(View.VISIBLE);
                        spinner_disappearance_handler.postDelayed(spinner_disappearance_runnable, 5000);
                    }
                }
            });
            // The first number_views slots play; with 4 slots and number_views 2, slots 2 and 3
            // are locked.
            if (i < number_views) {
                if (state.isFullScreenMode) {
                    tmp_slot.setMode(Slot.SlotMode.SLOTMODE_SINGLEVIEW);
                } else {
                    tmp_slot.setMode(Slot.SlotMode.SLOTMODE_MULTIVIEW);
                }
                tmp_slot.unlock();
            } else {
                tmp_slot.lock();
            }
            i++;
        }
        // Both grids rebuild on the next layout pass, which also covers a profile change in
        // onConfigurationChanged.
        reconstructUi();
    }

    @Override
    public void onCameraListUpdateStart() {
    }

    /**
     * Keeps the failure reason in the state, then on the UI thread locks every slot and detaches
     * all slot views from both grids.
     */
    @Override
    public void onCameraListError(SlotContainer.SlotEntityEventListener.Reason reason, String endpoint_tested) {
        if (!enabled) {
            return;
        }
        state.last_failure_reason = reason;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stopVideoMain();
                stopVideos();
                lockAllCameras();
                removeViewsMain();
                removeViews();
            }
        });
        state.enter_credentials_on_invalid_config = true;
    }

    /**
     * True when back was used here to leave full screen; false tells the caller to handle it.
     */
    public boolean onBackPressed() {
        if (!enabled) {
            return false;
        }
        if (state.isFullScreenMode) {
            enableMultiMode();
            return true;
        }
        return false;
    }

    @Override
    public void onConfigFileProblem(ApplicationState.EventListener.Reason reason) {
    }

    @Override
    public void onMissingConfiguration() {
    }

    /**
     * Posted work and listeners check enabled, so they stop acting from here.
     */
    @Override
    public void onDestroy() {
        enabled = false;
        super.onDestroy();
    }

    /**
     * Releases what this view holds: stops listening to slot events, drops pending picker hides,
     * empties both containers so slot views leave this view tree, and clears view and slot
     * references.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        enabled = false;
        // The slot entity listener added in onActivityCreated goes with the view.
        if (ApplicationState.isExisting()) {
            // Removed only while the shared state still exists.
            ApplicationState.instance(null).getSlots().removeSlotEntityEventListener(this);
        }
        if (spinner_disappearance_runnable != null && spinner_disappearance_handler != null) {
            spinner_disappearance_handler.removeCallbacks(spinner_disappearance_runnable);
        }
        if (spinner_main_disappearance_runnable != null && spinner_disappearance_handler != null) {
            spinner_disappearance_handler.removeCallbacks(spinner_main_disappearance_runnable);
        }
        enabled = false;
        if (getContext() != null && main_grid_container != null) {
            main_grid_container.removeAllViews();
        }
        if (getContext() != null && multi_grid_container != null) {
            multi_grid_container.removeAllViews();
        }
        main_grid_container = null;
        multi_grid_container = null;
        gridLayout_main = null;
        slot_grid_main = null;
        spinner_selection_slot = null;
        spinner_selection_slot_main = null;
        if (cameras != null) {
            cameras.clear();
        }
        stream_selection_spinner = null;
        stream_selection_spinner_main = null;
        m_evo = null;
    }

    /**
     * Locks the grid slots through lockMainCameraView, then the main slot through
     * lockMultiViewCameras.
     */
    public void lockAllCameras() {
        lockMainCameraView();
        lockMultiViewCameras();
    }

    /**
     * Locks every slot from the slot list iterator, which are the grid slots.
     */
    public void lockMainCameraView() {
        ListIterator<Slot> slotListIterator = ApplicationState.instance(null).getSlots().listIerator();
        while (slotListIterator.hasNext()) {
            Slot slot = slotListIterator.next();
            slot.lock();
        }
    }

    /**
     * Locks the main slot.
     */
    public void lockMultiViewCameras() {

        SlotMain mainSlot = ApplicationState.instance(null).getSlots().getMainSlot();
        mainSlot.lock();
    }

    /**
     * Chooses the main slot's camera, then gives each grid slot that needs one a camera,
     * preferring saved mappings and falling back to the first unused camera by name.
     */
    private void mapCameras() {
        // Name to camera map; with duplicate names the last camera in the list wins.
        HashMap<String, SpectatorCamera> cameraMap = new HashMap<>();
        List<SpectatorCamera> tmpCameras = ApplicationState.instance(null).getSlots().getCameras();
        SlotMain slot_main = ApplicationState.instance(null).getSlots().getMainSlot();

        for (SpectatorCamera tmpCamera : tmpCameras) {
            cameraMap.put(tmpCamera.getName(), tmpCamera);
        }
        // Names still free for grid slots; a camera leaves this set once assigned.
        Map<String, Object> unusedCameraSet = new HashMap(cameraMap);

        // Holds the camera list's monitor while reading it, against other code that locks the same
        // list.
        synchronized (tmpCameras) {
            for (SpectatorCamera spectatorCamera : tmpCameras) {
                cameraMap.put(spectatorCamera.getName(), spectatorCamera);
            }
            SpectatorCamera mainSpectatorCamera = tmpCameras.get(0);
            // Default main camera: the first whose lowercased name contains CAMERA_PREFIX, or else
            // the last camera, where the loop ends. Example: X, Cam_1_A, Y picks Cam_1_A; X, Y
            // picks Y.
            for (SpectatorCamera spectatorCamera : tmpCameras) {
                mainSpectatorCamera = spectatorCamera;
                if (spectatorCamera.getName().toLowerCase().contains(CAMERA_PREFIX)) {
                    break;
                }
            }

            // A saved main mapping, slot 0 under the current profile, overrides the default while
            // that camera is still in the list.
            String cameraName = state.slotMappingMain.get(multiViewConfiguration.getEvoProfile(), 0);
            if (cameraName != null) {
                SpectatorCamera mappedCamera = cameraMap.get(cameraName);
                if (mappedCamera != null) {
                    mainSpectatorCamera = mappedCamera;
                }
            }

            slot_main.setEvoInfo(m_evo, mainSpectatorCamera);
            if (persistent_stream_mapping_enabled) {
                state.slotMappingMain.put(multiViewConfiguration.getEvoProfile(), mainSpectatorCamera.getName(), 0);
            }

            // The main camera is then never handed to a grid slot as a fallback.
            unusedCameraSet.remove(mainSpectatorCamera.getName());


            // We assign mapped cameras to slots and fall back to unused ones if no mapping exists
            List<Slot> accessSlotList = new ArrayList<>(ApplicationState.instance(null).getSlots().size());
            {
                // A grid slot needs a camera when it has none, has no EVO info, or its EVO uses a
                // different configuration URL than the current one; other slots keep their camera.
                ListIterator<Slot> slotListIterator = ApplicationState.instance(null).getSlots().listIerator();
                Slot slot;
                while (slotListIterator.hasNext()) {
                    slot = slotListIterator.next();
                    slot.getCurrentCamera();
                    EVO oldEVOInfo = slot.getEvoInfo();
                    if (slot.getCurrentCamera() == null
                            || oldEVOInfo == null
                            || !oldEVOInfo.getEvoConfiguration().getUrl().equals(m_evo.getEvoConfiguration().getUrl())) {
                        accessSlotList.add(slot);
                    }
                }
            } // close scope of slotListIterator

            ListIterator<Slot> accessSlotIterator = accessSlotList.listIterator();
            {
                Slot slot;
                while (accessSlotIterator.hasNext()) {
                    slot = accessSlotIterator.next();
                    // Saved mapping first: the name stored for this profile and slot number, used
                    // only while that camera is in the list.
                    String slotCameraName = state.slotMapping.get(multiViewConfiguration.getEvoProfile(), slot.getSlotNumber());
                    boolean valid = false;
                    if (slotCameraName != null) {
                        SpectatorCamera slotCamera = cameraMap.get(slotCameraName);
                        if (slotCamera != null) {
                            slot.setEvoInfo(m_evo, slotCamera);
                            if (persistent_stream_mapping_enabled) {
                                state.slotMapping.put(multiViewConfiguration.getEvoProfile(), slotCamera.getName(), slot.getSlotNumber());
                            }
                            unusedCameraSet.remove(slotCameraName);
                            valid = true;
                        }
                    }
                    if (!valid) {
                        // fallback - first unused camera in name order
                        ArrayList<String> slotsToProcess = new ArrayList(unusedCameraSet.keySet());
                        Collections.sort(slotsToProcess);
                        Iterator<String> leftOverIterator = slotsToProcess.iterator();
                        // Example: unused names c, a, b give a. With no unused camera left the
                        // slot keeps what it had.
                        if (leftOverIterator.hasNext()) {
                            String leftOverName = leftOverIterator.next();
                            SpectatorCamera leftOverCam = cameraMap.get(leftOverName);
                            if (leftOverCam != null) {
                                slot.setEvoInfo(m_evo, leftOverCam);
                                if (persistent_stream_mapping_enabled) {
                                    state.slotMapping.put(multiViewConfiguration.getEvoProfile(), leftOverCam.getName(), slot.getSlotNumber());
                                }
                                unusedCameraSet.remove(leftOverName);
                            }
                        }
                    }
                }
            }
            // the iterator is already exhausted by the loop above, so no slot is reached here
            {
                Slot slot;
                while (accessSlotIterator.hasNext()) {
                    slot = accessSlotIterator.next();
                    slot.lock();
                    slot.setEvoInfo(null, null);
                }
            }
        }
    }
}
