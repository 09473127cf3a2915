/*
 * Holds a member's profile data and profile picture. setImage stores the picture URL and starts an
 * asynchronous Picasso download, whose result the inner target caches in profileImage.
 * assignProfilePicture then shows that cached bitmap or, until it arrives, has Glide load the same
 * URL straight into the view.
 */
package com.briderex.android.util;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.briderex.android.GlideApp;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class User {
    public String memberID = "", fullName = "";
    private String image = null;
    public int eventsAttended, duelsWon, lineupsCompleted, distanceTravelled, numUnreadMessages;
    public int level, xp, coins;
    public String fName,lName,gender,birthYear;


    Bitmap profileImage = null;
    /**
     * Kept as a field because Picasso holds targets only weakly; a local target could be collected
     * before the bitmap arrives.
     */
    ImageTarget picassoTarget = new ImageTarget();

    public User() {
        image = "";
    }

    public User(String userID, String fullName) {
        this.memberID = userID;
        this.fullName = fullName;
    }


    public void setImage(String url) {
        this.image = url;
        if(image.equals("") == true)
            return;
        Picasso.get().load(image).into(picassoTarget);
    }

    public boolean hasImage() {
        return profileImage != null;
    }

    public Bitmap getUserImage() {
        return profileImage;
    }

    public String getImageURL() {
        return image;
    }

    public void assignProfilePicture(ImageView v) {
        // The two-argument constructor leaves image null, so such users are skipped here.
        if(image == null || image.equals("") == true)
            return;

        if(profileImage != null)
            v.setImageBitmap(profileImage);
        else
            GlideApp.with(v).load(image).into(v);
    }

    class ImageTarget implements Target {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            profileImage = bitmap;
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {

        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    }
}
