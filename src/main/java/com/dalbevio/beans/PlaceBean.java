/*
 * Jackson bean for a place as the server stores it, keyed by guid and also by source plus
 * externalId. Unknown properties are ignored.
 */
package com.dalbevio.beans;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The server's record of an outside place. rating is the sum of the ratings given in the app,
 * numOfRatings their count.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PlaceBean {

    /**
     * A Long, so an absent guid reads as null rather than 0.
     */
    private Long guid;

    private PlaceSource source;

    private String externalId;

    /**
     * A sum, not an average: ratings 4 and 5 give rating 9 and numOfRatings 2, so the average is 9
     * / 2 = 4.5. Divide only when numOfRatings is above 0.
     */
    private float rating;

    private int numOfRatings;

    public Long getGuid() {
        return guid;
    }

    public void setGuid(Long guid) {
        this.guid = guid;
    }

    public PlaceSource getSource() {
        return source;
    }

    public void setSource(PlaceSource source) {
        this.source = source;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    public int getNumOfRatings() {
        return numOfRatings;
    }

    public void setNumOfRatings(int numOfRatings) {
        this.numOfRatings = numOfRatings;
    }
}
