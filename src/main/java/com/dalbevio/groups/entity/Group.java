/*
 * Holds one group with plain getters and setters: its id, name, description, type, the owner's id
 * and name, and size, which is 0 until set. No field is checked or derived, so every value is
 * exactly what the caller stored.
 */
package com.dalbevio.groups.entity;

/**
 * 群组实体
 */
public class Group implements BaseEntity {
	private String id;
	private String name;
	private String desc;
	private String type;
	private String ownerId;
	private String ownerName;
	private int size;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getOwnerId() {
		return ownerId;
	}
	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}
	public String getOwnerName() {
		return ownerName;
	}
	public void setOwnerName(String ownerName) {
		this.ownerName = ownerName;
	}
	public int getSize() {
		return size;
	}
	public void setSize(int size) {
		this.size = size;
	}
}
