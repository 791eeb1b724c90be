/*
 * Extends PeerUnit with a usable flag and identifies each instance by its per-resource key instead
 * of the puid. The flag is parceled as a 1 or 0 int after all parent data and is copied only from
 * another PeerUnitRes.
 */
package com.melraro.client;

import android.os.Parcel;
import android.os.Parcelable;

public class PeerUnitRes extends PeerUnit {
    public static final Parcelable.Creator<PeerUnitRes> CREATOR = new Creator<PeerUnitRes>() {
        @Override
        public PeerUnitRes createFromParcel(Parcel source) {
            return new PeerUnitRes(source);
        }

        @Override
        public PeerUnitRes[] newArray(int size) {
            return new PeerUnitRes[size];
        }
    };
    protected boolean mUsable = true;
    public PeerUnitRes() {
        super();
    }

    protected PeerUnitRes(Parcel in) {
        super(in);
        // Read last, after every parent field, because writeToParcel appends the flag last.
        mUsable = in.readInt()==1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(mUsable?1:0);
    }

    /**
     * Returns generateResId, so resources sharing one puid stay distinct, such as "P1_ST_0" and
     * "P1_ST_1".
     */
    @Override
    public String id() {
        return generateResId();
    }

    public boolean isUsable(){
        return this.mUsable;
    }

    @Override
    public void copyFrom(TSNode src) {
        super.copyFrom(src);

        if(src instanceof PeerUnitRes){
            PeerUnitRes resource = (PeerUnitRes)src;
            this.mUsable = resource.mUsable;
        }
    }
}
