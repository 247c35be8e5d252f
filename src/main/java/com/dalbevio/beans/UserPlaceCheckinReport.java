/*
 * Plain holder pairing a User with two check-in counters and a UserRankEnum rank at one place;
 * YelpBusiness keeps one as the place's commander-in-chief. The counts default to 0, and rank and
 * user to null, until set.
 */
package com.dalbevio.beans;

import com.dalbevio.citywar.UserRankEnum;

/**
 * A user's check-in counts and rank at one place.
 */
public class UserPlaceCheckinReport {

    private int totalOnsites;

    private int totalCheckins;

    private UserRankEnum rank;

    private User user;

    public int getTotalOnsites() {
        return totalOnsites;
    }

    public void setTotalOnsites(int totalOnsites) {
        this.totalOnsites = totalOnsites;
    }

    public int getTotalCheckins() {
        return totalCheckins;
    }

    public void setTotalCheckins(int totalCheckins) {
        this.totalCheckins = totalCheckins;
    }

    public UserRankEnum getRank() {
        return rank;
    }

    public void setRank(UserRankEnum rank) {
        this.rank = rank;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
