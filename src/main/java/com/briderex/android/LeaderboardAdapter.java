/*
 * Shows a leaderboard of user scores as RecyclerView rows: a two-line name, profile picture, score
 * or experience points, a medal or rank number, and a highlighted background on the signed-in
 * user's row. The constructor finds that row once by comparing member ids with AppSettings' own
 * user, and onBindViewHolder checks the stored index on every bind. The array is only set in the
 * constructor, so selfPosition stays valid for the adapter's life.
 */
package com.briderex.android;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.briderex.android.bonnbaskets.AppSettings;
import com.briderex.android.bonnbaskets.R;
import com.briderex.android.rest.RestHelper;
import com.briderex.android.util.User;

public class LeaderboardAdapter extends RecyclerView.Adapter<LeaderboardAdapter.ViewHolder>
{
    private static final String TAG = "LeaderboardAdapter";
    private RestHelper.UserScore[] mDataSet;
    /**
     * True once the signed-in user is found in the data; selfPosition means something only while
     * this is true.
     */
    private boolean containsSelf = false;
    private int selfPosition;

    public LeaderboardAdapter(RestHelper.UserScore[] dataSet)
    {
        this.mDataSet = dataSet;
        User me = AppSettings.getInstance().getMyUser();
        // Stops at the first matching member id, so a second entry for the same user is never
        // highlighted.
        for(int i=0;i<mDataSet.length;i++){
            if (mDataSet[i].memberID.equals(me.memberID)){
                containsSelf = true;
                selfPosition=i;
                break;
            }
        }
    }

    /**
     * Tells callers whether the signed-in user appears among the rows.
     */
    public boolean containsSelf(){
        return containsSelf;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        public TextView name;
        public TextView score;
        public ImageView profile;
        public ImageView rank;
        Button medal;
        public ImageView back;

        public ViewHolder(View v)
        {
            super(v);
            // A tap only logs the row's current adapter position; rows have no other click action.
            v.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Log.d(TAG, "Element " + getAdapterPosition() + " clicked.");
                }
            });
            name = v.findViewById(R.id.txt_name);
            score = v.findViewById(R.id.txt_points);
            profile = v.findViewById(R.id.leaderboard_row_profile_pic);
            rank = v.findViewById(R.id.leaderboard_row_rank);
            medal = v.findViewById(R.id.player_position);
            back = v.findViewById(R.id.leaderboard_row_back);
        }
    }

    @Override
    public LeaderboardAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i)
    {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_leaderboard_row, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position)
    {
        RestHelper.UserScore user = mDataSet[position];

        // Typefaces are set again on every bind, not once in the holder.
        viewHolder.name.setTypeface(AppSettings.getBonnFontRegular());
        // First and last name go on separate lines using the platform line separator.
        viewHolder.name.setText(user.fName + System.lineSeparator() + user.lName);
        user.assignProfilePicture(viewHolder.profile);

        viewHolder.score.setTypeface(AppSettings.getBonnFontBold());
        // A score of -1 means no score, so experience points are shown instead
        if (user.score==-1)
            viewHolder.score.setText(String.valueOf(user.xp));
        else
            viewHolder.score.setText(String.valueOf(user.score));


        // Drawables come from the application context held by AppSettings, not from the row's own
        // context.
        Context context = AppSettings.getInstance().getApplicationContext();
        // The first three rows show medal drawables. Later rows show the 1-based rank, so position
        // 3 shows "4". A recycled row first loses the medal and rank of its last position.
        viewHolder.medal.setBackground(null);
        viewHolder.medal.setText("");
        if (position == 0)
            viewHolder.medal.setBackground(context.getDrawable(R.drawable.medal_gold_small));
        else if (position == 1)
            viewHolder.medal.setBackground(context.getDrawable(R.drawable.medal_silver_small));
        else if (position == 2)
            viewHolder.medal.setBackground(context.getDrawable(R.drawable.medal_bronze_small));
        else{
            // Only rank rows need the bold font; medal rows have empty text.
            viewHolder.medal.setTypeface(AppSettings.getBonnFontBold());
            viewHolder.medal.setText(String.valueOf(position+1));
        }

        // The highlight is cleared in the else branch as well, so a recycled row that once held
        // the user's entry does not keep its background.
        if (containsSelf && (position == selfPosition)){
            viewHolder.back.setBackground(context.getDrawable(R.drawable.leader_bck_you));
        }
        else
            viewHolder.back.setBackground(null);
    }

    @Override
    public int getItemCount()
    {
        return mDataSet.length;
    }
}
