/*
 * Holds one conversation: the partner's id and name, that partner's messages, and newMsg, a public
 * unread counter set directly by callers. The other values sit behind plain getters and setters,
 * and messages may stay null until it is set.
 */
package com.dalbevio.groups.entity;

import java.util.List;

/**
 * 会话实体: one chat partner, its messages and the count of unread ones.
 */
public class Conversation implements BaseEntity {
	public int newMsg;
	private String userId;
	private String userName;
	private List<Message> messages;

	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public List<Message> getMessages() {
		return messages;
	}
	public void setMessages(List<Message> messages) {
		this.messages = messages;
	}
}
