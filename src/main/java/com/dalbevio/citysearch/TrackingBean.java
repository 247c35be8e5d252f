/*
 * Holds one tracking record as seven mutable properties, each exposed through a plain getter and
 * setter with no validation, defaults or derived values, so every field stays null until it is
 * set.
 */
package com.dalbevio.citysearch;

import java.util.Date;

public class TrackingBean {

    /**
     * Boxed Long, so an unset guid reads back as null rather than 0, and unboxing it into a long
     * before it is set throws NullPointerException.
     */
    private Long guid;

    private String actionType;

    private String referenceId;

    private String listingId;

    private String placement;

    private String muid;

    private Date createTime;

    public Long getGuid() {
        return guid;
    }

    public void setGuid(Long guid) {
        this.guid = guid;
    }

    public String getActionType() {
        return actionType;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    public String getListingId() {
        return listingId;
    }

    public void setListingId(String listingId) {
        this.listingId = listingId;
    }

    public String getPlacement() {
        return placement;
    }

    public void setPlacement(String placement) {
        this.placement = placement;
    }

    public String getMuid() {
        return muid;
    }

    public void setMuid(String muid) {
        this.muid = muid;
    }


    /**
     * Stores the caller's Date reference itself, so later changes to that Date object show through
     * getCreateTime.
     */
    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getCreateTime() {
        return createTime;
    }
}
