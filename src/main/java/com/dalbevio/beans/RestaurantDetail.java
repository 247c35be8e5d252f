/*
 * Plain holder for one restaurant on the map: its name, address, coordinates and the phone field.
 * Strings start null and coordinates 0.0 until set, and no check is made on the values stored.
 */
package com.dalbevio.beans;

/**
 * A restaurant shown on the map. phone holds the distance text.
 */
public class RestaurantDetail {

    private String name;

    private String address;

    private String phone;

    private double latitude;

    private double longtitude;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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
}
