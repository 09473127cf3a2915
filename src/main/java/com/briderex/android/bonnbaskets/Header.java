/*
 * Shows the signed-in player's first and last name, score and profile picture in a header
 * fragment, styled with the app's regular and bold fonts. onCreateView must run before setUser or
 * setPoints, because those write into views that it looks up and stores in fields. A level button
 * asks the hosting MainActivity for a tournament dialog. The position-info dialog lives in a
 * static field shared by every instance, so showing or hiding it from anywhere acts on the same
 * single dialog.
 */
package com.briderex.android.bonnbaskets;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.briderex.android.util.User;

import java.text.DecimalFormat;

public class Header extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    TextView fName;
    TextView lName;

    TextView score;
    ImageView userProfile;

    /**
     * Static so the static hidePositionInfoDialog can reach it without an instance; it holds the
     * most recently created position dialog, or null before the first one is shown.
     */
    private static Dialog positionDialog;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment header.
     */
    public static Header newInstance(String param1, String param2) {
        Header fragment = new Header();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments exist only when the fragment comes from newInstance; one built with the bare
        // constructor keeps both params null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_header, container, false);

        fName = view.findViewById(R.id.text_firstname);

        // First name, time left and level get the regular font; last name, minutes left and score
        // get the bold font in the loops below.
        TextView[] textViews = new TextView[]{
                view.findViewById(R.id.text_firstname),
                view.findViewById(R.id.text_time_left),
                view.findViewById(R.id.text_level)};
        lName = view.findViewById(R.id.text_lastname);

        score = view.findViewById(R.id.text_score);

        TextView[] boldViews = new TextView[]{
                view.findViewById(R.id.text_lastname),
                view.findViewById(R.id.text_time_left_min),
                view.findViewById(R.id.text_score)};

        for (TextView tv : textViews) {
            tv.setTypeface(AppSettings.getBonnFontRegular());
        }
        for (TextView tv : boldViews) {
            tv.setTypeface(AppSettings.getBonnFontBold());
        }

        view.findViewById(R.id.btn_level).setOnClickListener(v -> {
            // The cast assumes the host is MainActivity; any other host throws ClassCastException
            // when the button is tapped.
            MainActivity activity = (MainActivity) getActivity();

            String title = getResources().getString(R.string.tournament),
                    message = getResources().getString(R.string.tournament_num);

            activity.showCustomDialog(title, message, R.drawable.header_cup, false);
        });

        userProfile = view.findViewById(R.id.img_profile_pic);

        return view;
    }

    /**
     * Needs onCreateView to have run, otherwise the name and picture fields are still null.
     */
    public void setUser(User mainuser) {
        lName.setText(mainuser.lName);
        fName.setText(mainuser.fName);
        mainuser.assignProfilePicture(userProfile);
    }

    public void setPoints(int points) {
        DecimalFormat myFormat = new DecimalFormat("#,###");
        myFormat.format(points);
        // Shows the plain decimal form of the value, so 12345 appears as 12345.
        score.setText(String.valueOf(points));
    }

    public void showPositionInfoDialog() {
        // Closing any visible dialog first keeps at most one position dialog on screen, since the
        // static field is then overwritten with the new one.
        if (positionDialog != null && positionDialog.isShowing()) positionDialog.dismiss();

        final Dialog dialog = positionDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_position_info, null);
        dialog.setContentView(dialogView);

        TextView[] RegularViews = new TextView[]{
                dialogView.findViewById(R.id.txt_positioninfo_title)};
        TextView[] BoldViews = new TextView[]{
                dialogView.findViewById(R.id.txt_positioninfo_content)};

        for (TextView tv : RegularViews) {
            tv.setTypeface(AppSettings.getBonnFontRegular());
        }
        for (TextView tv : BoldViews) {
            tv.setTypeface(AppSettings.getBonnFontBold());
        }


        dialog.show();

        // Tapping the dismiss area goes through the static hide method, which closes whatever
        // dialog the field holds at that moment.
        dialogView.findViewById(R.id.btn_positioninfo_dismissarea).setOnClickListener(
                (View view) -> Header.this.hidePositionInfoDialog());
    }

    public static void hidePositionInfoDialog() {
        if (positionDialog != null && positionDialog.isShowing())
            positionDialog.dismiss();
    }

    public void showMessage(String message) {
        MainActivity.showCustomDialog(getActivity(), getString(R.string.message), message, R.drawable.mssg_e, false, null, null);
    }
}
