/*
 * Holds one user as public fields that are filled by callers. It is Parcelable so it can be passed
 * between activities. writeToParcel and CREATOR must read and write the same fields in the same
 * order: fourteen strings, then emailable, friend and datingable as ints 1 or 0, then admin.
 * Adding a field means adding it at the same place in both.
 */
package com.dalbevio.groups.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 用户实体. userName is the login name and loginName the display name.
 */
public class User implements BaseEntity, Parcelable {
	public String mId;
	public String userName;
	public String loginName;
	public String mEmail;
	public String birthday;
	public String gender;
	public String points;
	public String address;
	public String latitude;
	public String longitude;
	public String lastSeen;
	public String distance;
	public String city;
	public String selfDesc;
	public boolean emailable;
	public boolean friend;
	public boolean datingable;
	/**
	 * Parceled as a raw int, unlike the three booleans above it.
	 */
	public int admin;

	/**
	 * Reads in exactly the order writeToParcel writes, so any reordering on either side shifts
	 * every later field.
	 */
	public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
		public User createFromParcel(Parcel in) {
			User user = new User();
			user.mId = in.readString();
			user.userName = in.readString();
			user.loginName = in.readString();
			user.mEmail = in.readString();
			user.birthday = in.readString();
			user.gender = in.readString();
			user.points = in.readString();
			user.address = in.readString();
			user.latitude = in.readString();
			user.longitude = in.readString();
			user.lastSeen = in.readString();
			user.distance = in.readString();
			user.city = in.readString();
			user.selfDesc = in.readString();
			// Any nonzero int reads as true, which matches the 1 or 0 that writeToParcel writes.
			user.emailable = in.readInt() != 0;
			user.friend = in.readInt() != 0;
			user.datingable = in.readInt() != 0;
			user.admin = in.readInt();
			return user;
		}

		public User[] newArray(int size) {
			return new User[size];
		}
	};

	/**
	 * 0 means the parcel holds no file descriptors.
	 */
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mId);
		dest.writeString(userName);
		dest.writeString(loginName);
		dest.writeString(mEmail);
		dest.writeString(birthday);
		dest.writeString(gender);
		dest.writeString(points);
		dest.writeString(address);
		dest.writeString(latitude);
		dest.writeString(longitude);
		dest.writeString(lastSeen);
		dest.writeString(distance);
		dest.writeString(city);
		dest.writeString(selfDesc);
		dest.writeInt(emailable ? 1 : 0);
		dest.writeInt(friend ? 1 : 0);
		dest.writeInt(datingable ? 1 : 0);
		dest.writeInt(admin);
	}

	public String getId() {
		return mId;
	}
	public void setId(String id) {
		this.mId = id;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getLoginName() {
		return loginName;
	}
	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}
	public void setEmail(String email) {
		this.mEmail = email;
	}
	public String getAddress() {
		return address;
	}
	public String getLatitude() {
		return latitude;
	}
	public String getLongitude() {
		return longitude;
	}
	public String getLastSeen() {
		return lastSeen;
	}
}
