/*
 * Holds one group invitation, which links the inviting User, the invited User and the Group
 * together with an id and a creation time kept as a string. All five are plain getters and setters
 * with no checks.
 */
package com.dalbevio.groups.entity;

/**
 * 邀请实体
 */
public class Invitation implements BaseEntity {
	private String id;
	private String createdTime;
	private User inviter;
	private User invitee;
	private Group group;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getCreatedTime() {
		return createdTime;
	}
	public void setCreatedTime(String createdTime) {
		this.createdTime = createdTime;
	}
	public User getInviter() {
		return inviter;
	}
	public void setInviter(User inviter) {
		this.inviter = inviter;
	}
	public User getInvitee() {
		return invitee;
	}
	public void setInvitee(User invitee) {
		this.invitee = invitee;
	}
	public Group getGroup() {
		return group;
	}
	public void setGroup(Group group) {
		this.group = group;
	}
}
