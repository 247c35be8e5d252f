/*
 * Minimal user reference on a place: a display name and a guid, which is a Long and so null when
 * absent.
 */
package com.dalbevio.beans;

/**
 * A user as shown on a place (not groups.entity.User).
 */
public class User {

    private String name;

    private Long guid;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getGuid() {
        return guid;
    }

    public void setGuid(Long guid) {
        this.guid = guid;
    }
}
