/*
 * Jackson bean for a check-in: the user's coordinates, the place, and whether the check-in was
 * made on or off site. Unknown JSON properties are skipped when reading, so extra server fields do
 * not break the mapping.
 */
package com.dalbevio.beans;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A check-in at a place, as sent to and returned by the server's /checkin call.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CheckinBean {

    private double latitude;

    private double longitude;

    private PlaceBean place;

    /**
     * Mapped by enum name, so the JSON value must be OnSite or OffSite.
     */
    private CheckinType checkinType;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public PlaceBean getPlace() {
        return place;
    }

    public void setPlace(PlaceBean place) {
        this.place = place;
    }

    public CheckinType getCheckinType() {
        return checkinType;
    }

    public void setCheckinType(CheckinType checkinType) {
        this.checkinType = checkinType;
    }
}
