/*
 * Identifies a place outside the app by its id within a source. src is written as the enum name,
 * e.g. CitySearch.
 */
package com.dalbevio.beans;

/**
 * An outside place's id with its source, sent as {"id","src"}.
 */
public class ExternalId {

    private String id;

    private PlaceSource src;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public PlaceSource getSrc() {
        return src;
    }

    public void setSrc(PlaceSource src) {
        this.src = src;
    }
}
