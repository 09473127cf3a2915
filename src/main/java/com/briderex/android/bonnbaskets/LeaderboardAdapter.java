/*
 * Binds a list of LeaderboardItem rows into RecyclerView cells and highlights the cell whose
 * position matches the player's own rank, which is stored on the current activity. Each bind picks
 * between a medal image and a numeric position, loads the profile picture through the item's
 * UserScore when a picture URL is present, and applies the Orbitron fonts from assets. The list is
 * kept by reference, so later changes to it show only after the usual notify calls.
 */
package com.briderex.android.bonnbaskets;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.constraint.Constraints;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class LeaderboardAdapter extends RecyclerView.Adapter<LeaderboardAdapter.LeaderboardViewHolder> {
    private Context context;
    private List<LeaderboardItem> leaderboardList;

    public LeaderboardAdapter(Context context, List<LeaderboardItem> leaderboardList) {
        this.context = context;
        this.leaderboardList = leaderboardList;
    }

    @NonNull
    @Override
    public LeaderboardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating with a null parent drops the root's layout params, which is why
        // onBindViewHolder sets match-parent width and wrap-content height on every row.
        View view = LayoutInflater.from(context).inflate(R.layout.leaderboard_item_const, null);
        return new LeaderboardViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull LeaderboardViewHolder holder, int position) {
        LeaderboardItem item = leaderboardList.get(position);

        // myLeaderboardPosition is one-based while the adapter position is zero-based, so a stored
        // rank of 3 highlights the row at index 2. Every other row gets the plain background and
        // magenta score, which also resets recycled cells.
        if ((position == AppSettings.getInstance().getActivity().myLeaderboardPosition - 1)) {
            holder.background.setImageDrawable(context.getDrawable(R.drawable.leadercell_bg_you));
            holder.score.setTextColor(context.getResources().getColor(R.color.firstname));
        } else {
            holder.background.setImageDrawable(context.getDrawable(R.drawable.leadercell_bg2));
            holder.score.setTextColor(context.getResources().getColor(R.color.text_magenta));
        }

        holder.firstname.setText(item.getFirstname());

        holder.lastname.setText(item.getLastname());

        holder.score.setText(String.valueOf(item.getScore()));

        // A position of -1, the LeaderboardItem default, means the row shows its medal drawable
        // and removes the number with GONE.
        if (item.getPos() == -1) {
            holder.medal.setVisibility(View.VISIBLE);

            Drawable medal = ResourcesCompat.getDrawable(context.getResources(),
                    item.getMedal_drawable_id(), null);

            holder.medal.setImageDrawable(medal);

            holder.pos.setVisibility(View.GONE);
        } else {
            holder.pos.setVisibility(View.VISIBLE);
            holder.pos.setText("" + item.getPos());
            Typeface tf = Typeface.createFromAsset(holder.itemView.getContext().getAssets(), "fonts/Orbitron-Bold.ttf");
            holder.pos.setTypeface(tf);

            // INVISIBLE rather than GONE keeps the medal's space reserved in the layout.
            holder.medal.setVisibility(View.INVISIBLE);
        }

        // The default picture is set first so a recycled cell does not keep the previous player's
        // image.
        Drawable draw = ResourcesCompat.getDrawable(context.getResources(),
                R.drawable.leadercellplayerdefault, null);

        holder.profile.setImageDrawable(draw);

        // A non-empty picture URL requires getUscore to be non-null, which holds for items made
        // with the UserScore constructor or given one through setUscore.
        if (!"".equals(item.getProfilepic())) {
            item.getUscore().assignProfilePicture(holder.profile);
        } else holder.profile.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(),
                R.drawable.leadercellplayerdefault, null));

        Constraints.LayoutParams layoutParams = new Constraints.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        holder.itemView.setLayoutParams(layoutParams);

        TextView[] regularViews = new TextView[]{
                holder.firstname};
        TextView[] boldViews = new TextView[]{
                holder.lastname,
                holder.score};

        for (TextView tv : regularViews) {
            Typeface tf = Typeface.createFromAsset(holder.itemView.getContext().getAssets(),
                    "fonts/Orbitron-Regular.ttf");
            tv.setTypeface(tf);
        }
        for (TextView tv : boldViews) {
            Typeface tf = Typeface.createFromAsset(holder.itemView.getContext().getAssets(),
                    "fonts/Orbitron-Bold.ttf");
            tv.setTypeface(tf);
        }
    }

    @Override
    public int getItemCount() {
        return leaderboardList.size();
    }

    /**
     * Caches the child views of one cell, found once at creation so each bind reuses them instead
     * of searching the view tree again.
     */
    class LeaderboardViewHolder extends RecyclerView.ViewHolder {
        ImageView medal;
        ImageView profile;
        TextView firstname;
        TextView lastname;
        TextView score;
        TextView level;
        TextView pos;
        ImageView background;

        public LeaderboardViewHolder(@NonNull View itemView) {
            super(itemView);

            medal = itemView.findViewById(R.id.lead_medal);
            profile = itemView.findViewById(R.id.lead_profile);
            firstname = itemView.findViewById(R.id.lead_text_firstname);
            lastname = itemView.findViewById(R.id.lead_text_lastname);
            score = itemView.findViewById(R.id.lead_text_score);
            pos = itemView.findViewById(R.id.lead_pos);
            background = itemView.findViewById(R.id.lead_background);
        }
    }
}
