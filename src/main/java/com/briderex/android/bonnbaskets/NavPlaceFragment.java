/*
 * A fragment whose panel starts hidden, is filled and made visible by show(title, subtitle), and
 * is hidden again by its close button. Fonts for the title and subtitle are set once, in
 * onViewCreated. show() reads the fragment's view, so it works only after onCreateView has run and
 * before the view is destroyed.
 */
package com.briderex.android.bonnbaskets;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class NavPlaceFragment extends Fragment{

    public NavPlaceFragment(){

    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_navplace, container, false);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Hidden as soon as it is created, so nothing appears until show() is called.
        view.setVisibility(View.GONE);

        Button btn_xbtn = view.findViewById(R.id.btn_navplace_xbtn);

        btn_xbtn.setOnClickListener(v -> {
            // Hides only this fragment's view; the title and subtitle keep their last text for the
            // next show().
            view.setVisibility(View.GONE);
        });

        // getView() here is the same view that onCreateView returned and that is passed in as
        // view.
        TextView txt_title = getView().findViewById(R.id.txt_navplace_title);
        TextView txt_subtitle = getView().findViewById(R.id.txt_navplace_subtitle);

        txt_title.setTypeface(AppSettings.getBonnFontBold());
        txt_subtitle.setTypeface(AppSettings.getBonnFontRegular());

    }

    /**
     * Sets both texts before making the view visible, so the old texts are never shown with the
     * new visibility.
     */
    public void show(String title, String subtitle){
        TextView txt_title = getView().findViewById(R.id.txt_navplace_title);
        TextView txt_subtitle = getView().findViewById(R.id.txt_navplace_subtitle);

        txt_title.setText(title);
        txt_subtitle.setText(subtitle);

        getView().setVisibility(View.VISIBLE);
    }

}
