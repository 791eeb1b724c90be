/*
 * Parcelable record of one disk's letter, status, label, type, file system and space figures.
 */
package com.melraro.client;

import android.os.Parcel;
import android.os.Parcelable;

public class DiskInfo implements Parcelable{

	public enum Type{
		TF,SD,USB,Hard,NAS,
	}
	
	public String mLetter;
	public String mStatus;
	public String mVolumeLabel;
	public Type mType;
	public String mFileSystem;
	public int mCapacity;
	public int mUsedSpace;
	public int mUsableSpace;
	
	@Override
	public int describeContents() {
		
		
		return 0;
	}
	
	/**
	 * The field order here must match the Parcel constructor. The type travels as its enum name,
	 * so a null mType throws at this point.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
		dest.writeString(mLetter);
		dest.writeString(mStatus);
		dest.writeString(mVolumeLabel);
		dest.writeString(mType.toString());
		dest.writeString(mFileSystem);
		dest.writeInt(mCapacity);
		dest.writeInt(mUsedSpace);
		dest.writeInt(mUsableSpace);
	}
	
	/**
	 * Android uses this static CREATOR to rebuild DiskInfo objects from a Parcel.
	 */
	public static final Parcelable.Creator<DiskInfo> CREATOR = new Parcelable.Creator<DiskInfo>() {
		
		@Override
		public DiskInfo[] newArray(int size) {
			return new DiskInfo[size];
		}
		
		@Override
		public DiskInfo createFromParcel(Parcel source) {
			return new DiskInfo(source);
		}
	};
	
	private DiskInfo(Parcel source) {
		mLetter=source.readString();
		mStatus=source.readString();
		mVolumeLabel=source.readString();
		// valueOf throws IllegalArgumentException for any name that is not a Type constant.
		mType=Type.valueOf(source.readString());
		mFileSystem=source.readString();
		mCapacity=source.readInt();
		mUsedSpace=source.readInt();
		mUsableSpace=source.readInt();
	}
	
	public DiskInfo() {
		
	}
	
}
