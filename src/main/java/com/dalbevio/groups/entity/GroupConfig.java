/*
 * Holds a group's location settings as plain mutable fields with getters and setters, and links
 * them to a Group and its owning User; it marks itself a BaseEntity but adds no behaviour.
 */
package com.dalbevio.groups.entity;

/**
 * 群组配置类
 */
public class GroupConfig implements BaseEntity{
	private String id;
	private String locationRefreshTime;
	private String locationAccuracy;
	/**
	 * This is a boxed Boolean, so it stays null until set, and callers that unbox it need a value
	 * set first.
	 */
	private Boolean reportLocation;
	private Group group;
	private User owner;
	public String getLocationAccuracy() {
		return locationAccuracy;
	}
	public void setLocationAccuracy(String locationAccuracy) {
		this.locationAccuracy = locationAccuracy;
	}
	public String getLocationRefreshTime() {
		return locationRefreshTime;
	}
	public void setLocationRefreshTime(String locationRefreshTime) {
		this.locationRefreshTime = locationRefreshTime;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public Boolean getReportLocation() {
		return reportLocation;
	}
	public void setReportLocation(Boolean reportLocation) {
		this.reportLocation = reportLocation;
	}
	public Group getGroup() {
		return group;
	}
	public void setGroup(Group group) {
		this.group = group;
	}
	public User getOwner() {
		return owner;
	}
	public void setOwner(User owner) {
		this.owner = owner;
	}

	
}
