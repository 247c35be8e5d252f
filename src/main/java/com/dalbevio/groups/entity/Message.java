/*
 * Holds one chat or mail message. Most fields are public and some also have getters and setters,
 * but sender and receipt are reachable only through the fields. The read state is an int behind
 * the boolean-sounding isRead, while newMsg is a separate public boolean.
 */
package com.dalbevio.groups.entity;

/**
 * 消息实体 (chat and mail). sender and receipt hold user ids.
 */
public class Message implements BaseEntity {
	public String guid;
	public String title;
	public String content;
	public String createdTime;
	public String sender;
	public String senderName;
	public String receipt;
	public String receiptName;
	public String picGuid;
	public boolean newMsg;
	/**
	 * Stored and returned as given; no getter maps it to true or false.
	 */
	private int read;

	public String getGuid() {
		return guid;
	}
	public void setGuid(String guid) {
		this.guid = guid;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getCreatedTime() {
		return createdTime;
	}
	public void setCreatedTime(String createdTime) {
		this.createdTime = createdTime;
	}
	public String getSenderName() {
		return senderName;
	}
	public void setSenderName(String senderName) {
		this.senderName = senderName;
	}
	public String getReceiptName() {
		return receiptName;
	}
	public void setReceiptName(String receiptName) {
		this.receiptName = receiptName;
	}
	public int isRead() {
		return read;
	}
	public void setRead(int read) {
		this.read = read;
	}
}
