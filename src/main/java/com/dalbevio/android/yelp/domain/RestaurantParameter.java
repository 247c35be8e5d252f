/*
 * Holds the lookup data passed to IYelpReviewFetcher. The name is fixed at construction, while
 * position, address and phone are set afterwards. Unset coordinates stay 0.0 and an unset address
 * or phone stays null. YelpReviewFetcher adds address and phone to the query only when they are
 * non-empty.
 */
package com.dalbevio.android.yelp.domain;

/**
 * What is known about a restaurant to look it up on Yelp: its name, position and, when known,
 * address and phone.
 */
public class RestaurantParameter {

    private String name;

    private double latitude;

    private double longtitude;

    private String address;

    private String phone;

    public RestaurantParameter(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongtitude() {
        return longtitude;
    }

    public void setLongtitude(double longtitude) {
        this.longtitude = longtitude;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
