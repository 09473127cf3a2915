package com.briderex.android.bonnbaskets;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a title and an HTML text, such as the terms of use or the privacy policy, over the main
 * screen. The host shows and hides the fragment; its close control calls the hide listener and
 * its back control hides it and calls the previous-screen listener.
 */
public class HTMLTextFragment extends Fragment {

    public interface OnHideFragmentListener {
        void OnHideFragment(Activity activity);
    }

    public interface OnShowPreviousScreenListener {
        void OnShowPreviousScreen(Activity activity);
    }

    private TextView title;
    private TextView content;
    private OnHideFragmentListener onHideFragmentListener;
    private OnShowPreviousScreenListener onShowPreviousScreenListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_html_text, container, false);
        title = view.findViewById(R.id.txt_html_title);
        title.setTypeface(AppSettings.getBonnFontBold());
        content = view.findViewById(R.id.txt_html_content);
        content.setTypeface(AppSettings.getBonnFontRegular());

        view.findViewById(R.id.btn_html_close).setOnClickListener(v ->
                onHideFragmentListener.OnHideFragment(getActivity()));
        view.findViewById(R.id.btn_html_back).setOnClickListener(v -> {
            onHideFragmentListener.OnHideFragment(getActivity());
            onShowPreviousScreenListener.OnShowPreviousScreen(getActivity());
        });
        return view;
    }

    /**
     * Needs the view, so the fragment must have been created (it is declared in the host's layout).
     */
    public void show(String title, String html, OnShowPreviousScreenListener onShowPreviousScreenListener,
                     OnHideFragmentListener onHideFragmentListener) {
        this.onShowPreviousScreenListener = onShowPreviousScreenListener;
        this.onHideFragmentListener = onHideFragmentListener;
        this.title.setText(title);
        content.setText(Html.fromHtml(html));
    }

    public OnHideFragmentListener getOnHideFragmentListener() {
        return onHideFragmentListener;
    }
}
