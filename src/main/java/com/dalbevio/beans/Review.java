/*
 * Common review shape for every source. Fields a source lacks stay null and rating stays 0.0, so a
 * zero rating can mean either no rating or a real zero. YelpReviewFetcher fills name, excerpt,
 * rating and date but never title.
 */
package com.dalbevio.beans;

import java.util.Date;

/**
 * One review of a place, from Yelp, Citysearch or the app's own users.
 */
public class Review {

    private String userName;

    private String textExcerpt;

    private String title;

    private double rating;

    private Date date;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getTextExcerpt() {
        return textExcerpt;
    }

    public void setTextExcerpt(String textExcerpt) {
        this.textExcerpt = textExcerpt;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public double getRating() {
        return rating;
    }

    public void setRating(double rating) {
        this.rating = rating;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
