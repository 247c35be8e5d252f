/*
 * A plain data holder with no logic. Every field is private and is read or written only through
 * its getter and setter, and no accessor checks or converts its value. Setting a merged rating
 * changes neither the ext values nor the counts, so whoever fills the object must keep each rating
 * matched with its count.
 */
package com.dalbevio.places;

import com.dalbevio.beans.PlaceSource;

/**
 * A place in the place list and details screens. It travels between screens as JSON, so every
 * property has a getter and a setter. ext* hold the outside source's rating and review count;
 * rating and ratingCount hold the values merged with the app's own reviews.
 */
public class PlaceItem {

    /**
     * Boxed, so an item without an id holds null, where the primitive fields below read as 0 or
     * 0.0 when they are never set.
     */
    private Long id;

    private String externalId;

    /**
     * Read together with externalId; neither setter checks the other.
     */
    private PlaceSource source;

    private String name;

    private String englishName;

    private String phone;

    private String image;

    private String address;

    private String category;

    /**
     * The merged average. Its matching count is ratingCount, and neither value is recomputed here
     * when the ext values change.
     */
    private float rating;

    private int ratingCount;

    /**
     * The outside source's own figure, kept apart from the merged rating so the two can be shown
     * or compared separately.
     */
    private float extRating;

    private int extRatingCount;

    /**
     * No unit is fixed here; the field stores whatever value the setter is given.
     */
    private float distance;

    /**
     * lat and lng are doubles while distance is a float, so the coordinates keep full precision.
     */
    private double lat;

    private double lng;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public PlaceSource getSource() {
        return source;
    }

    public void setSource(PlaceSource source) {
        this.source = source;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEnglishName() {
        return englishName;
    }

    public void setEnglishName(String englishName) {
        this.englishName = englishName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public float getRating() {
        return rating;
    }

    /**
     * Stored as given, with no range check, so any float, including NaN or a negative value, is
     * kept.
     */
    public void setRating(float rating) {
        this.rating = rating;
    }

    public int getRatingCount() {
        return ratingCount;
    }

    public void setRatingCount(int ratingCount) {
        this.ratingCount = ratingCount;
    }

    public float getExtRating() {
        return extRating;
    }

    public void setExtRating(float extRating) {
        this.extRating = extRating;
    }

    public int getExtRatingCount() {
        return extRatingCount;
    }

    public void setExtRatingCount(int extRatingCount) {
        this.extRatingCount = extRatingCount;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }
}
