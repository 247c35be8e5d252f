/*
 * Plain holder that YelpReviewFetcher hands to the place screen. The fetcher sets only reviews;
 * every other field is set elsewhere and stays null until then, so readers must check each one for
 * null.
 */
package com.dalbevio.android.yelp.domain;

import com.dalbevio.beans.Review;
import com.dalbevio.beans.UserPlaceCheckinReport;

import java.util.List;

/**
 * A business with its reviews. The place screen also keeps the Citysearch listing data, the
 * app's own reviews and the place's commander-in-chief here.
 */
public class YelpBusiness {

    /**
     * Outside reviews; YelpReviewFetcher sets an empty list, not null, when the business has none.
     */
    private List<Review> reviews;

    /**
     * Reviews written in the app itself, kept apart from the outside ones.
     */
    private List<Review> dalbevioReviews;

    /**
     * The Citysearch listing data is kept next to the Yelp reviews in the same object.
     */
    private String citySearchListingId;

    private String citySearchReferenceId;

    private String profileUrl;

    private String mapUrl;

    private String menuUrl;

    private String ownerMessage;

    /**
     * Check-in counts and rank of the user shown as the place's commander-in-chief.
     */
    private UserPlaceCheckinReport commanderInChief;

    public List<Review> getReviews() {
        return reviews;
    }

    public void setReviews(List<Review> reviews) {
        this.reviews = reviews;
    }

    public List<Review> getDalbevioReviews() {
        return dalbevioReviews;
    }

    public void setDalbevioReviews(List<Review> dalbevioReviews) {
        this.dalbevioReviews = dalbevioReviews;
    }

    public String getCitySearchListingId() {
        return citySearchListingId;
    }

    public void setCitySearchListingId(String citySearchListingId) {
        this.citySearchListingId = citySearchListingId;
    }

    public String getCitySearchReferenceId() {
        return citySearchReferenceId;
    }

    public void setCitySearchReferenceId(String citySearchReferenceId) {
        this.citySearchReferenceId = citySearchReferenceId;
    }

    public String getProfileUrl() {
        return profileUrl;
    }

    public void setProfileUrl(String profileUrl) {
        this.profileUrl = profileUrl;
    }

    public String getMapUrl() {
        return mapUrl;
    }

    public void setMapUrl(String mapUrl) {
        this.mapUrl = mapUrl;
    }

    public String getMenuUrl() {
        return menuUrl;
    }

    public void setMenuUrl(String menuUrl) {
        this.menuUrl = menuUrl;
    }

    public String getOwnerMessage() {
        return ownerMessage;
    }

    public void setOwnerMessage(String ownerMessage) {
        this.ownerMessage = ownerMessage;
    }

    public UserPlaceCheckinReport getCommanderInChief() {
        return commanderInChief;
    }

    public void setCommanderInChief(UserPlaceCheckinReport commanderInChief) {
        this.commanderInChief = commanderInChief;
    }
}
