/*
 * Writes each value after an int tag (1 for a string, 0 for null, 2 for a double, 3 for a long)
 * and reads it back only when the tag matches, otherwise returning null, 0.0 or 0. Reads must
 * follow the write order; a mismatched tag consumes only the int.
 */
package com.dalbevio.utils;

import android.os.Parcel;

public class ParcelUtils {
	
	public static void writeStringToParcel(Parcel out, String strForParcel){
		if(strForParcel != null){
			out.writeInt(1);
			out.writeString(strForParcel);
		} else
			out.writeInt(0);
	}
	
	public static String readStringFromParcel(Parcel in){
		if(in.readInt() == 1)
			return in.readString();
		return null;
	}
	
	public static void writeDoubleToParcel(Parcel out, double lat){
		out.writeInt(2);
		out.writeDouble(lat);
	}
	
	public static double readDoubleFromParcel(Parcel in){
		if(in.readInt() == 2)
			return in.readDouble();
		return 0.0;
	}
	
	public static void writeLongToParcel(Parcel out, long timestamp){
		out.writeInt(3);
		out.writeLong(timestamp);
	}
	
	public static long readLongFromParcel(Parcel in){
		if(in.readInt() == 3)
			return in.readLong();
		return 0l;
	}
	
}
