/*
 * Models one peer unit resource as an Android Parcelable node that extends TSNode with identity,
 * status, location, capability and version data. Instances come from the Builder, from a Parcel
 * through CREATOR, or from copyFrom on an existing node. The parcel constructor must read fields
 * in exactly the order writeToParcel writes them, after the TSNode part. Identity is the puid
 * alone, while generateResId joins puid, resource type and index into a per-resource key that
 * subclasses can use. The mType value drives the isENC and isWENC checks.
 */
package com.melraro.client;

import android.os.Parcel;
import android.os.Parcelable;

import com.melraro.channel.MC;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class PeerUnit extends TSNode {
    /**
     * Android looks up this public static CREATOR field to rebuild instances from a Parcel;
     * createFromParcel delegates to the protected parcel constructor, and newArray only allocates
     * an empty array of the given size.
     */
    public static final Parcelable.Creator<PeerUnit> CREATOR = new Creator<PeerUnit>() {
        @Override
        public PeerUnit createFromParcel(Parcel source) {
            return new PeerUnit(source);
        }

        @Override
        public PeerUnit[] newArray(int size) {
            return new PeerUnit[size];
        }
    };
    /**
     * PeerUnit id
     */
    protected String mPuid = "";

    /**
     * resource type, "ST" by default
     */
    protected String mResType = "ST";

    /**
     * resource index
     */
    protected int mResIdx = 0;

    /**
     * is device enabled
     */
    protected boolean mEnable = true;

    /**
     * is device online yes or no
     */
    protected boolean mOnline = true;
    /**
     * Coordinates default to 0 and have no setter, so they change only through the Builder, a
     * Parcel or copyFrom.
     */
    protected double mLongitude = 0;
    protected double mLatitude = 0;
    protected int mAudio = 1;
    protected int mTalk = 1;
    protected int mPTZ = 1;
    protected String mImmitted;
    //device model
    protected String mModel;
    //type be like "ENC" for normal device, "WENC" for wifi device
    protected String mType;
    //manufacturerID
    protected String mManufactureID;
    //hardwareVersion
    protected String mHardwareVersion;
    //softwareVersion
    protected String mSoftwareVersion;
    //deviceId
    protected String mDeviceId;
    //remark
    protected String mRemark;

    /**
     * Leaves every field at its declared default, so a bare instance has puid "", resource type
     * "ST", index 0, and is enabled and online.
     */
    public PeerUnit() {
        super();
    }

    /**
     * Reads the TSNode part first, then this class's fields in the exact order writeToParcel emits
     * them; reordering or adding a field on one side only shifts every later read and corrupts the
     * object. A boolean comes back true only when the stored int is exactly 1.
     */
    protected PeerUnit(Parcel in) {
        super(in);

        mPuid = in.readString();
        mResType = in.readString();
        mResIdx = in.readInt();
        mEnable = in.readInt() == 1;
        mOnline = in.readInt() == 1;
        mImmitted = in.readString();
        mModel = in.readString();
        mType = in.readString();
        mManufactureID = in.readString();
        mHardwareVersion = in.readString();
        mSoftwareVersion = in.readString();
        // Longitude and latitude sit after the software version in the stream, not in declaration
        // order, and must keep this position on both sides.
        mLongitude = in.readDouble();
        mLatitude = in.readDouble();
        mDeviceId = in.readString();
        mRemark = in.readString();
        mAudio = in.readInt();
        mTalk = in.readInt();
        mPTZ = in.readInt();

    }

    /**
     * Writes the TSNode part first, matching the parcel constructor, which reads it back before
     * these fields; booleans go out as 1 or 0 ints.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);


        dest.writeString(mPuid);
        dest.writeString(mResType);
        dest.writeInt(mResIdx);
        dest.writeInt(mEnable ? 1 : 0);
        dest.writeInt(mOnline ? 1 : 0);
        dest.writeString(mImmitted);
        dest.writeString(mModel);
        dest.writeString(mType);
        dest.writeString(mManufactureID);
        dest.writeString(mHardwareVersion);
        dest.writeString(mSoftwareVersion);
        dest.writeDouble(mLongitude);
        dest.writeDouble(mLatitude);
        dest.writeString(mDeviceId);
        dest.writeString(mRemark);
        dest.writeInt(mAudio);
        dest.writeInt(mTalk);
        dest.writeInt(mPTZ);

    }

    /**
     * A unit is identified by its puid alone, so every resource built from the same puid shares
     * this id unless a subclass overrides it, as PeerUnitRes does.
     */
    @Override
    public String id() {
        return mPuid;
    }

    /**
     * Joins puid, resource type and index with underscores; for puid "P1", type "ST" and index 2
     * the result is "P1_ST_2", and a null puid is formatted as the text null. Being final, the
     * format stays the same in every subclass.
     */
    public final String generateResId() {
        return String.format("%s_%s_%d", mPuid, mResType, mResIdx);
    }

    /**
     * Passes this unit and the given MC to MCHelper.queryPUIDRes, returns its int result unchanged
     * and lets its checked exceptions reach the caller.
     */
    public int queryPuidRes(MC mc) throws InterruptedException, ParserConfigurationException, SAXException, IOException {
        return MCHelper.queryPUIDRes(mc, this);
    }

    public String getResType() {
        return mResType;
    }

    public String getPuid() {
        return mPuid;
    }

    public void setPuid(String puid) {
        mPuid = puid;
    }

    public int getResIdx() {
        return mResIdx;
    }

    /**
     * Comparing with the constant on the left makes a null mType return false instead of throwing;
     * isENC and isWENC are both false for any other type value.
     */
    public boolean isENC() {
        return "ENC".equals(mType);
    }

    public boolean isWENC() {
        return "WENC".equals(mType);
    }

    public boolean isOnline() {
        return mOnline;
    }

    public boolean isEnable() {
        return this.mEnable;
    }

    public String getModel() {
        return mModel;
    }

    public String getHardwareVersion() {
        return mHardwareVersion;
    }

    public String getSoftwareVersion() {
        return mSoftwareVersion;
    }

    public String getRemark() {
        return mRemark;
    }

    public void setOnline(boolean online) {
        mOnline = online;
    }

    public double getLng() {
        return mLongitude;
    }

    public double getLat() {
        return mLatitude;
    }

    /**
     * Writes the name field inherited from TSNode.
     */
    public void setName(String name) {
        this.mName = name;
    }

    public void setSoftwareVersion(String softwareVersion) {
        mSoftwareVersion = softwareVersion;
    }

    public int getAudio() {
        return this.mAudio;
    }

    public int getTalk() {
        return this.mTalk;
    }

    public int getPTZ() {
        return this.mPTZ;
    }

    /**
     * Collects values through chainable setters and copies them into a fresh PeerUnit on each
     * build call, so one builder can produce several independent units. Its defaults mirror those
     * of PeerUnit, and it has no setter for the resource type.
     */
    public static class Builder {
        protected String mPuid = "";
        protected boolean mEnable = true;
        protected boolean mOnline = true;
        protected double mLongitude = 0;
        protected double mLatitude = 0;
        protected int mAudio = 1;
        protected int mTalk = 1;
        protected int mPTZ = 1;
        protected int mResIdx = 0;
        protected String mImmitted;
        protected String mModel;
        protected String mType;
        protected String mManufactureID;
        protected String mHardwareVersion;
        protected String mSoftwareVersion;
        protected String mDeviceId;
        protected String mRemark;

        private String mName;
        private String mDesc;

        public Builder setName(String mName) {
            this.mName = mName;
            return this;
        }

        public Builder setDesc(String mDesc) {
            this.mDesc = mDesc;
            return this;
        }

        public Builder setPuid(String mPuid) {
            this.mPuid = mPuid;
            return this;
        }

        public Builder setEnable(boolean mEnable) {
            this.mEnable = mEnable;
            return this;
        }

        public Builder setOnline(boolean mOnline) {
            this.mOnline = mOnline;
            return this;
        }

        public Builder setImmitted(String mImmitted) {
            this.mImmitted = mImmitted;
            return this;
        }


        public Builder setModel(String mModel) {
            this.mModel = mModel;
            return this;
        }

        public Builder setType(String mType) {
            this.mType = mType;
            return this;
        }

        public Builder setManufactureID(String mManufactureID) {
            this.mManufactureID = mManufactureID;
            return this;
        }

        public Builder setHardwareVersion(String mHardwareVersion) {
            this.mHardwareVersion = mHardwareVersion;
            return this;
        }

        public Builder setSoftwareVersion(String mSoftwareVersion) {
            this.mSoftwareVersion = mSoftwareVersion;
            return this;
        }

        public Builder setLongitude(double mLongitude) {
            this.mLongitude = mLongitude;
            return this;
        }

        public Builder setLatitude(double mLatitude) {
            this.mLatitude = mLatitude;
            return this;
        }

        public Builder setDeviceId(String mDeviceId) {
            this.mDeviceId = mDeviceId;
            return this;
        }

        public Builder setRemark(String mRemark) {
            this.mRemark = mRemark;
            return this;
        }

        public Builder setAudio(int mAudio) {
            this.mAudio = mAudio;
            return this;
        }

        public Builder setTalk(int mTalk) {
            this.mTalk = mTalk;
            return this;
        }

        public Builder setPTZ(int mPTZ) {
            this.mPTZ = mPTZ;
            return this;
        }

        public Builder setResIdx(int mResIdx) {
            this.mResIdx = mResIdx;
            return this;
        }

        /**
         * Starts from the no-argument constructor and overwrites every field except the resource
         * type, which therefore stays "ST"; name and description go into the fields inherited from
         * TSNode.
         */
        public PeerUnit build() {
            PeerUnit pu = new PeerUnit();

            pu.mName = mName;
            pu.mDesc = mDesc;
            pu.mPuid = mPuid;
            pu.mResIdx = mResIdx;
            pu.mEnable = mEnable;
            pu.mOnline = mOnline;
            pu.mImmitted = mImmitted;
            pu.mModel = mModel;
            pu.mType = mType;
            pu.mManufactureID = mManufactureID;
            pu.mHardwareVersion = mHardwareVersion;
            pu.mSoftwareVersion = mSoftwareVersion;
            pu.mDeviceId = mDeviceId;
            pu.mRemark = mRemark;

            pu.mLatitude = mLatitude;
            pu.mLongitude = mLongitude;
            pu.mTalk = mTalk;
            pu.mAudio = mAudio;
            pu.mPTZ = mPTZ;

            return pu;
        }
    }

    /**
     * Copies the TSNode fields first, then the PeerUnit fields only when src is itself a PeerUnit;
     * for any other TSNode the fields of this class keep their current values.
     */
    @Override
    public void copyFrom(TSNode src) {
        super.copyFrom(src);

        if(src instanceof PeerUnit){
            PeerUnit pu = (PeerUnit)src;

            this.mPuid = pu.mPuid;
            this.mResType = pu.mResType;
            this.mResIdx = pu.mResIdx;
            this.mEnable = pu.mEnable;
            this.mOnline = pu.mOnline;
            this.mImmitted = pu.mImmitted;
            this.mModel = pu.mModel;
            this.mType = pu.mType;
            this.mManufactureID = pu.mManufactureID;
            this.mHardwareVersion = pu.mHardwareVersion;
            this.mSoftwareVersion = pu.mSoftwareVersion;
            this.mLongitude = pu.mLongitude;
            this.mLatitude = pu.mLatitude;
            this.mDeviceId = pu.mDeviceId;
            this.mRemark = pu.mRemark;
            this.mAudio = pu.mAudio;
            this.mTalk = pu.mTalk;
            this.mPTZ = pu.mPTZ;
        }
    }
}
