/*
 * Reads a {"list":[...]} reply into PlaceBean objects. Other properties are ignored, and an absent
 * list leaves the field null.
 */
package com.dalbevio.beans;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A list of places, as {"list":[...]}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PlaceBeanList {

    private List<PlaceBean> list;

    public List<PlaceBean> getList() {
        return list;
    }

    public void setList(List<PlaceBean> list) {
        this.list = list;
    }
}
