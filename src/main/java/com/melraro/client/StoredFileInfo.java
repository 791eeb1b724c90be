/*
 * Plain Serializable record with public mutable fields: the file's name, path, size and UTC second
 * span, the source camera, the keeping unit and storage, and playback state such as offset,
 * progress and first frame stamp.
 */
package com.melraro.client;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A record file, either on a unit's own storage (SG) or in the platform's storage (CSS, in the
 * cloud). Times are UTC seconds; the offset is where playback starts, in seconds from the
 * beginning.
 */
public class StoredFileInfo implements Serializable {

    public String mName;
    public String mPath;
    public long mSize;
    public long mBeginUTCSecond;
    public long mEndUTCSecond;
    public boolean mInCloud;
    /**
     * Final, so it is never null, though it may be empty; entries are added to it in place.
     */
    public final List<String> mReasons = new ArrayList<String>();

    /** the camera that recorded the file */
    public String mSrcPuid;
    public String mSrcResType;
    public int mSrcResIdx;
    /** the platform's id of a cloud file */
    public String mID;

    /** where the file is kept (the unit and its storage) */
    public String mDstPuid;
    public String mDstResType;
    public int mDstIdx;

    public long mOffset;
    /** play by time span (Begin..End) rather than by file */
    public boolean bTime;
    /** seconds played */
    public int mProgress;
    public long mFirstFrameStamp;

    @Override
    public String toString() {
        // Shows only the file name wherever the object is turned into text.
        return mName;
    }
}
