/*
 * Edits one named multi-view configuration held in ApplicationState through a collapsible details
 * panel of widgets. The fragment argument "fragmentConfigurationName" selects the configuration;
 * without arguments the panel can still be toggled, but commit, cancel and change notifications
 * are never wired. onActivityCreated looks up the widgets, fills them from the configuration and
 * registers the fragment as a listener. Commit writes changed values back, notifies listeners,
 * which refreshes these same widgets, and persists the state, while cancel reloads the widgets
 * from the stored configuration. Expert mode decides which rows show each time the panel opens.
 */
package com.zentebex.evo.android.playersdk.demoapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.zentebex.evo.android.playersdk.player.util.VideoViewParameters;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class FragmentMultiViewConfig extends Fragment implements FragmentMultiViewConfigurationListener {
    private final String TAG = FragmentMultiViewConfig.class.getSimpleName();

    private Spinner number_of_views_spinner;
    private CheckBox enableStatisticsViewCheckBox;
    private LinearLayout detailsFrame;
    private Spinner mediacodec_enabled_spinner;
    private Spinner infbuf_enabled_spinner;
    private EditText max_buffer_kib_tv;

    private ImageView detailsButton;
    private LinearLayout infbuf_conf_layout;
    private LinearLayout mediacodec_conf_layout;
    private LinearLayout maxbuffer_conf_layout;
    private LinearLayout layout_number_of_views;

    /**
     * Key under which ApplicationState holds the edited configuration; it stays "" when no
     * arguments were given.
     */
    private String fragmentConfigurationName;
    /**
     * True only when an arguments bundle was present; it gates onConfigurationChanged and the
     * listener removal in onDestroyView.
     */
    private boolean fragmentConfigurationAvailable;

    public FragmentMultiViewConfig() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_fragment_multi_view_config, container, false);
    }

    /**
     * Flips the details panel and swaps the indicator icon to match.
     */
    private void toggleDetails() {
        if (detailsFrame.getVisibility() == View.VISIBLE) {
            detailsButton.setImageResource(R.drawable.drawer_closed_icon_inner);
            detailsFrame.setVisibility(View.GONE);
        } else {
            detailsButton.setImageResource(R.drawable.drawer_open_icon_inner);
            detailsFrame.setVisibility(View.VISIBLE);
            // Row visibility is refreshed on every opening, so a mode change made while the panel
            // was closed shows up when it opens.
            onApplicationModeChanged();
        }
    }

    /**
     * Expert mode shows the buffer and codec rows and lets the view count be changed; any other
     * mode hides those rows and leaves the count visible but disabled.
     */
    public void onApplicationModeChanged() {
        if (ApplicationState.instance(null).getApplicationMode() == ApplicationState.ApplicationMode.APPLICATION_MODE_EXPERT) {
            infbuf_conf_layout.setVisibility(View.VISIBLE);
            mediacodec_conf_layout.setVisibility(View.VISIBLE);
            maxbuffer_conf_layout.setVisibility(View.VISIBLE);
            number_of_views_spinner.setVisibility(View.VISIBLE);
            layout_number_of_views.setVisibility(View.VISIBLE);
            number_of_views_spinner.setEnabled(true);
        } else {
            infbuf_conf_layout.setVisibility(View.GONE);
            mediacodec_conf_layout.setVisibility(View.GONE);
            maxbuffer_conf_layout.setVisibility(View.GONE);
            number_of_views_spinner.setVisibility(View.VISIBLE);
            layout_number_of_views.setVisibility(View.VISIBLE);
            number_of_views_spinner.setEnabled(false);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getView() is the layout returned by onCreateView; the other widgets below are looked up
        // through the activity instead of this view.
        number_of_views_spinner = (Spinner) Objects.requireNonNull(getView()).findViewById(R.id.number_of_views);
        List<String> list = new ArrayList<>(10);
        fragmentConfigurationName = "";
        Bundle args = getArguments();
        fragmentConfigurationAvailable = false;

        if (args != null) {
            fragmentConfigurationName = args.getString("fragmentConfigurationName");
            fragmentConfigurationAvailable = true;
        }
        // Entries "0" to "9", so position i shows the number i; commit and
        // updateGuiWidgetsWithConfig rely on position equalling the view count.
        for (int i = 0; i < 10; i++) {
            list.add("" + i);
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getActivity(), R.layout.support_simple_spinner_dropdown_item, list);
        number_of_views_spinner.setAdapter(dataAdapter);

        // The details-button listener is set before the early return, so toggling works even
        // without a configuration name.
        detailsFrame = (LinearLayout) getActivity().findViewById(R.id.multiview_config_details_id);
        detailsButton = (ImageView) getActivity().findViewById(R.id.multiview_config_details_indicator_id);
        detailsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleDetails();
            }
        });
        final Button commitButton = (Button) getActivity().findViewById(R.id.multiview_config_commit_button_id);
        final Button cancelButton = (Button) getActivity().findViewById(R.id.multiview_config_cancel_button_id);
        enableStatisticsViewCheckBox = (CheckBox) getActivity().findViewById(R.id.enable_statistics);
        mediacodec_enabled_spinner = (Spinner) getActivity().findViewById(R.id.media_codec_enabled_spinner);
        infbuf_enabled_spinner = (Spinner) getActivity().findViewById(R.id.infbuf_enabled_spinner);
        max_buffer_kib_tv = (EditText) getActivity().findViewById(R.id.max_buf_kib_id);
        layout_number_of_views = (LinearLayout) getActivity().findViewById(R.id.layout_number_of_views);
        infbuf_conf_layout = (LinearLayout) getActivity().findViewById(R.id.infbuf_conf_layout);
        mediacodec_conf_layout = (LinearLayout) getActivity().findViewById(R.id.mediacodec_conf_layout);
        maxbuffer_conf_layout = (LinearLayout) getActivity().findViewById(R.id.maxbuffer_conf_layout);
        FragmentMultiViewConfiguration fragmentMultiViewConfiguration = ApplicationState.instance(null).getFragmentConfiguration(fragmentConfigurationName);

        // Without arguments stop here: commit and cancel get no listeners and the fragment never
        // registers for changes.
        if (!fragmentConfigurationAvailable) {
            return;
        }

        // Fills the widgets now; addConfigurationListener at the end also calls
        // onConfigurationChanged at once, so they are filled twice with the same values.
        onConfigurationChanged(fragmentMultiViewConfiguration);

        commitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fetched at click time, so the configuration stored under the name when the
                // button is pressed is the one updated.
                FragmentMultiViewConfiguration current_fragmentMultiViewConfiguration = ApplicationState.instance(null).getFragmentConfiguration(fragmentConfigurationName);
                ApplicationState.instance(getActivity().getApplicationContext()).getOrchestratorConfigurationProvider().findOrchestratorConfig(current_fragmentMultiViewConfiguration.getEvoProfile());
                boolean changed = false;

                // Picking "2" gives position 2 and setNumberOfView(2); this is applied at once,
                // before the other fields are compared.
                if (number_of_views_spinner.getSelectedItemPosition() != current_fragmentMultiViewConfiguration.getNumberOfView()) {
                    current_fragmentMultiViewConfiguration.setNumberOfView(number_of_views_spinner.getSelectedItemPosition());
                    changed = true;
                }

                boolean newStatisticsViewState = enableStatisticsViewCheckBox.isChecked();

                // True when the stored flag and the checkbox differ; the new flag is stored only
                // in the changed block below.
                if ((current_fragmentMultiViewConfiguration.getStatisticsViewEnabled() && !newStatisticsViewState) || (!current_fragmentMultiViewConfiguration.getStatisticsViewEnabled() && newStatisticsViewState)) {
                    changed = true;
                }

                VideoViewParameters new_videoViewParams = new VideoViewParameters();

                // Position 0 means enabled and position 1 disabled, mirroring
                // updateGuiWidgetsWithConfig.
                new_videoViewParams.mediaCodecEnabled = mediacodec_enabled_spinner.getSelectedItemPosition() == 0;
                new_videoViewParams.infBufferEnabled = infbuf_enabled_spinner.getSelectedItemPosition() == 0;
                // Fallback if parsing fails: text "abc" or empty text throws
                // NumberFormatException, which is logged, and the value stays 4; text "400" gives
                // 400.
                new_videoViewParams.maxBufferKiB = 4;

                try {
                    new_videoViewParams.maxBufferKiB = Integer.parseInt(max_buffer_kib_tv.getText().toString());
                } catch (NumberFormatException nfe) {
                    SmlLogger.e(TAG, "could not parse integer " + max_buffer_kib_tv.getText().toString());
                }

                // A new parameters object is stored only when something differs, checked with
                // contentEquals.
                if (!new_videoViewParams.contentEquals(current_fragmentMultiViewConfiguration.getVideoViewParams())) {
                    changed = true;
                }

                if (changed) {
                    current_fragmentMultiViewConfiguration.setVideoViewParams(new_videoViewParams);
                    current_fragmentMultiViewConfiguration.setStatisticsViewEnabled(newStatisticsViewState);
                    // Each registered listener, this fragment included, is called back, so the
                    // widgets are rewritten from the stored values; an unparsable buffer entry
                    // then shows as 4.
                    current_fragmentMultiViewConfiguration.informConfigurationListeners();
                }

                // Flips the panel, closing it when it is open; persist runs even when nothing
                // changed.
                toggleDetails();
                ApplicationState.instance(getActivity().getApplicationContext()).persist();
            }

        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Discards unsaved edits by rewriting the widgets from the stored configuration.
                toggleDetails();
                FragmentMultiViewConfiguration fragmentMultiViewConfiguration = ApplicationState.instance(null).getFragmentConfiguration(fragmentConfigurationName);
                updateGuiWidgetsWithConfig(fragmentMultiViewConfiguration);
            }
        });
        // Registers for updates; addConfigurationListener also calls onConfigurationChanged
        // immediately.
        fragmentMultiViewConfiguration.addConfigurationListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The listener added in onActivityCreated goes with the view.
        if (fragmentConfigurationAvailable && ApplicationState.isExisting()) {
            // Runs only when a configuration name was given, the same case in which
            // onActivityCreated added the listener.
            ApplicationState.instance(null).getFragmentConfiguration(fragmentConfigurationName).removeConfigurationListener(this);
        }
    }

    /**
     * A null configuration leaves the widgets unchanged.
     */
    private void updateGuiWidgetsWithConfig(FragmentMultiViewConfiguration fragmentMultiViewConfiguration) {
        if (fragmentMultiViewConfiguration != null) {
            enableStatisticsViewCheckBox.setChecked(fragmentMultiViewConfiguration.getStatisticsViewEnabled());
            number_of_views_spinner.setSelection(fragmentMultiViewConfiguration.getNumberOfView());
            // true maps to position 0 and false to position 1, the mapping commit reads back.
            if (fragmentMultiViewConfiguration.getVideoViewParams().infBufferEnabled) {
                infbuf_enabled_spinner.setSelection(0);
            } else {
                infbuf_enabled_spinner.setSelection(1);
            }
            if (fragmentMultiViewConfiguration.getVideoViewParams().mediaCodecEnabled) {
                mediacodec_enabled_spinner.setSelection(0);
            } else {
                mediacodec_enabled_spinner.setSelection(1);
            }
            String buf = "" + fragmentMultiViewConfiguration.getVideoViewParams().maxBufferKiB;
            max_buffer_kib_tv.setText(buf);
        }
    }

    @Override
    public void onConfigurationChanged(FragmentMultiViewConfiguration fragmentMultiViewConfiguration) {
        // Ignores notifications when no configuration name was given.
        if (!fragmentConfigurationAvailable) {
            return;
        }
        updateGuiWidgetsWithConfig(fragmentMultiViewConfiguration);
    }
}
