/*
 * Holds one leaderboard row's display data: medal drawable, picture URL, level, names, score and
 * rank position, plus an optional UserScore that the adapter uses to load the picture.
 */
package com.briderex.android.bonnbaskets;

import com.briderex.android.rest.RestHelper;

public class LeaderboardItem {
    private int medal_drawable_id;

    private String profilepic;
    private int level;
    private String firstname;
    private String lastname;
    private float score;
    /**
     * -1 is the default and tells LeaderboardAdapter to show the medal instead of a number.
     */
    private int pos = -1;
    private RestHelper.UserScore uscore = null;

    /**
     * Copies its display fields out of uscore, so uscore must be non-null, and also keeps the
     * object for later picture loading.
     */
    public LeaderboardItem(int medal_drawable_id, RestHelper.UserScore uscore, int pos) {
        this.medal_drawable_id = medal_drawable_id;
        this.profilepic = uscore.getImageURL();
        this.level = uscore.level;
        this.firstname = uscore.fName;
        this.lastname = uscore.lName;
        this.score = uscore.score;
        this.pos = pos;
        this.uscore = uscore;
    }

    /**
     * Leaves uscore null; the adapter avoids calling it only when profilepic is the empty string.
     */
    public LeaderboardItem(int medal_drawable_id, String profilepic, int level, String firstname, String lastname, float score, int pos) {
        this.medal_drawable_id = medal_drawable_id;
        this.profilepic = profilepic;
        this.level = level;
        this.firstname = firstname;
        this.lastname = lastname;
        this.score = score;
        this.pos = pos;
    }

    public int getMedal_drawable_id() {
        return medal_drawable_id;
    }

    public void setMedal_drawable_id(int medal_drawable_id) {
        this.medal_drawable_id = medal_drawable_id;
    }

    public String getProfilepic() {
        return profilepic;
    }

    public void setProfilepic(String profilepic) {
        this.profilepic = profilepic;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    /**
     * Truncates the stored float toward zero, so a score of 99.9 returns 99.
     */
    public int getScore() {
        return (int) score;
    }

    public void setScore(float score) {
        this.score = score;
    }

    public int getPos() {
        return pos;
    }

    public void setPos(int pos) {
        this.pos = pos;
    }

    public RestHelper.UserScore getUscore() {
        return uscore;
    }

    public void setUscore(RestHelper.UserScore uscore) {
        this.uscore = uscore;
    }
}
