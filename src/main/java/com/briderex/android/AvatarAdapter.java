/*
 * Shows an array of users as RecyclerView cells with first name, last name and profile picture,
 * and passes the tapped user to the main activity's acceptChallenge. The activity is fetched from
 * AppSettings once, in the constructor. onCreateViewHolder inflates the cell, and ViewHolder looks
 * up its views and sets fonts once, so onBindViewHolder only fills in data.
 */
package com.briderex.android;

import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.briderex.android.bonnbaskets.AppSettings;
import com.briderex.android.bonnbaskets.MainActivity;
import com.briderex.android.bonnbaskets.R;
import com.briderex.android.util.User;

public class AvatarAdapter extends RecyclerView.Adapter<AvatarAdapter.ViewHolder> {
    private User[] mDataset;
    public static Typeface custom_font;
    MainActivity parent;

    public AvatarAdapter(User[] mDataset) {
        this.mDataset = mDataset;
        parent = AppSettings.getInstance().getActivity();
    }

    /**
     * Only replaces the array; visible cells keep their old content until the adapter is told its
     * data changed.
     */
    public void setDataset(User[] mDataset) {
        this.mDataset = mDataset;
    }

    @NonNull
    @Override
    public AvatarAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        ConstraintLayout v = (ConstraintLayout) LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.avatar_view, viewGroup, false);
        AvatarAdapter.ViewHolder vh = new AvatarAdapter.ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull AvatarAdapter.ViewHolder viewHolder, int position) {
        viewHolder.mFirstName.setText(mDataset[position].fName);

        viewHolder.mLastName.setText(mDataset[position].lName);

        // The user object loads its own picture into the head image view.
        mDataset[position].assignProfilePicture(viewHolder.mBtn);

        // The listener reads mDataset when tapped, not when bound, so after setDataset a tap
        // passes the user at that index of the new array.
        viewHolder.mLayout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                parent.acceptChallenge(mDataset[position]);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDataset.length;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ConstraintLayout mLayout;
        public TextView mFirstName;
        public TextView mLastName;
        public ImageView mBtn;
        public TextView mBtnText;

        /**
         * Fonts are set here once per inflated cell, not on every bind, because recycled holders
         * keep them.
         */
        public ViewHolder(ConstraintLayout v) {
            super(v);
            mLayout = v;

            mFirstName = v.findViewById(R.id.txt_avatar_firstname);
            mFirstName.setTypeface(AppSettings.getBonnFontRegular());

            mLastName = v.findViewById(R.id.txt_avatar_lastname);
            mLastName.setTypeface(AppSettings.getBonnFontBold());

            mBtn = v.findViewById(R.id.btn_avatar_head);
        }
    }
}
