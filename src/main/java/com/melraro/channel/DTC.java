/*
 * Wraps a native channel handle. create stores the handle that native code returns through a
 * one-element array. Every later instance method first checks that the handle is nonzero, passes
 * it to a static native function and maps nonzero native results into this class's code space.
 * Frames move through array-backed ByteBuffers: recvFrame fills from the buffer's position, and
 * sendFrame sends from position to limit. close hands the handle back and zeroes it, so further
 * calls throw EmptyHandleException.
 */
package com.melraro.channel;

import java.nio.ByteBuffer;

public class DTC {
    public static final int E_OK = 0;
    /**
     * Nonzero native results are pushed away from zero by this amount: positive n becomes 4000 + n
     * and negative n becomes n - 4000, so native 1 maps to E_WOULDBLOCK and native 2 to
     * E_FRAMEBUF_LEN.
     */
    public static final int E_OFFSET = 4000;
    public static final int E_WOULDBLOCK = E_OFFSET + 1;
    public static final int E_FRAMEBUF_LEN = E_OFFSET + 2;
    public static final int E_END = E_OFFSET + 3;
    /**
     * These are already in mapped form: native -10 becomes -4010 here, and native -5 becomes -4005
     * for E_TIMEOUT.
     */
    public static final int E_UDP_ERROR = -4010;
    public static final int E_TIMEOUT = -4005;


    /**
     * return 0 if succeed
     */
    public static int startUp() {
        return nativeStartUp();
    }

    public static void clearUp() {
        nativeCleanUp();
    }

    /**
     * Native handle; 0 means not yet created or already closed, which checkValid rejects.
     */
    private int mHDTC;
    /**
     * Reused by each recvFrame on this instance: slot 0 goes in as the free space and is read back
     * as the frame length, and slots 1 to 3 are copied out as type, key-frame flag and sequence
     * number.
     */
    private int[] mInfos = new int[5];

    /**
     * Filled by recvFrame; sendFrame reads only mFrameType and mFrameNO from it.
     */
    public static class FrameInfo {
        public static final int FRAME_TYPE_VIDEO = 0x01;
        public static final int FRAME_TYPE_AUDIO = 0x02;
        public static final int FRAME_TYPE_TRANSPARENT_DATA = 0x03;
        public static final int FRAME_TYPE_GPS = 4;
        public static final int FRAME_TYPE_SP = 5;
        public static final int FRAME_TYPE_PIC = 6;

        public int mFrameLen;
        public int mFrameType;
        public int mKeyFrame;
        public int mFrameNO;
        public long mUTCSeconds;
        public long mTimestampMillis;
        public int mVideoWidth;
        public int mVideoHeight;
    }

    /**
     * Filled by getChnInfo from the first six slots of a ten-int array, with the UTC time and both
     * byte totals widened as unsigned.
     */
    public static class ChannelInfo {
        public long mUTCInSecond;
        public int mIP;
        public int mPort;
        public long mTotalMByte;
        public long mTotalKByte;
        public int mPlatform;
    }

    public DTC() {
    }

    public int create(final String strIp, final int nPort, final String strKey,
                      final String strMBID, final String strChannelID, final String strUdevID) {
        // All five strings are checked up front, so the message shows which of them were null.
        if (null == strIp || null == strKey || null == strMBID || null == strChannelID || null == strUdevID) {
            throw new NullPointerException(String.format("one of params is null[%s,%s,%s,%s,%s]", strIp, strKey, strMBID, strChannelID, strUdevID));
        }

        // Native code writes the new handle into slot 0.
        int[] hDTC = new int[1];

        int nRet = create(strIp, nPort, strKey, strMBID, strChannelID, strUdevID, hDTC);

        // The handle is stored only on success, so a failed create leaves mHDTC as it was.
        if (E_OK == nRet) {
            mHDTC = hDTC[0];
        } else if (nRet > 0) {
            nRet += E_OFFSET;
        } else {
            nRet -= E_OFFSET;
        }
        return nRet;
    }

    // reads a native unsigned 32-bit value as a non-negative long
    private static long uint2Long(int i) {
        // Adds 2^32 to negative input: -1 becomes 4294967295, while 5 stays 5.
        return i >= 0 ? (long) i : 0x100000000L + (long) i;
    }

    /**
     * must call after create
     */
    public int getConnectStatus() {
        checkValid();

        int nRet = getConnectStatus(mHDTC);
        if (E_OK != nRet) {
            if (nRet > 0) {
                nRet += E_OFFSET;
            } else {
                nRet -= E_OFFSET;
            }
        }
        return nRet;
    }

    public void setSendbufSize(final int nBufSize) {
        checkValid();

        setSendBufferSize(mHDTC, nBufSize);
    }

    public void setRecvbufSize(final int nBufSize) {
        checkValid();

        setRecvBufferSize(mHDTC, nBufSize);
    }

    public void setSocketPriority(final int nPriority) {
        checkValid();

        setSocketPriority(mHDTC, nPriority);
    }

    public int run() {
        checkValid();

        int nRet = run(mHDTC);
        if (E_OK != nRet) {
            if (nRet > 0) {
                nRet += E_OFFSET;
            } else {
                nRet -= E_OFFSET;
            }
        }
        return nRet;
    }

    public int recvFrame(ByteBuffer buffer, FrameInfo fi) {
        checkValid();

        // Tells native code how many bytes fit between the position and the limit.
        mInfos[0] = buffer.remaining();

        // Needs an array-backed buffer, since array() throws for direct or read-only buffers; the
        // frame is written starting at array index position.
        int nRet = recvFrame(mHDTC, buffer.array(), buffer.position(), mInfos);
        if (E_OK == nRet) {
            int nStart = buffer.position();
            // Consumes the received frame by moving the position just past it.
            buffer.position(nStart + mInfos[0]);

            fi.mFrameLen = mInfos[0];
            fi.mFrameType = mInfos[1];
            fi.mKeyFrame = mInfos[2];
            fi.mFrameNO = mInfos[3];

            // Header fields are read at offsets 0, 4, 12 and 14 from the start of the frame, in
            // the buffer's byte order.
            fi.mUTCSeconds = uint2Long(buffer.getInt(nStart));
            fi.mTimestampMillis = uint2Long(buffer.getInt(nStart + 4));
            // Width and height are read only for video frames; for other types these fields keep
            // their earlier values.
            if (fi.mFrameType == FrameInfo.FRAME_TYPE_VIDEO) {
                fi.mVideoWidth = buffer.getShort(nStart + 12);
                fi.mVideoHeight = buffer.getShort(nStart + 14);
            }
        } else {
            if (nRet > 0) {
                nRet += E_OFFSET;
            } else {
                nRet -= E_OFFSET;
            }
            // On E_FRAMEBUF_LEN the metadata left in mInfos is still copied, so mFrameLen reports
            // the length native code put there while the buffer position stays unchanged.
            if (nRet == E_FRAMEBUF_LEN) {
                fi.mFrameLen = mInfos[0];
                fi.mFrameType = mInfos[1];
                fi.mKeyFrame = mInfos[2];
                fi.mFrameNO = mInfos[3];
            }
        }
        return nRet;
    }

    public int sendEmptyFrame() {
        checkValid();

        int nRet = sendEmptyPacket(mHDTC);
        if (E_OK != nRet) {
            if (nRet > 0) {
                nRet += E_OFFSET;
            } else {
                nRet -= E_OFFSET;
            }
        }
        return nRet;
    }

    public int sendFrame(ByteBuffer buffer, FrameInfo fi) {
        checkValid();

        // Sends the bytes from position to limit; only the type and sequence number come from fi.
        int nRet = sendFrame(mHDTC, buffer.array(), buffer.position(), buffer.remaining(), fi.mFrameType, fi.mFrameNO);

        if (E_OK == nRet) {
            // Success marks the whole range as sent by moving the position to the limit.
            buffer.position(buffer.position() + buffer.remaining());
        } else {
            if (nRet > 0) {
                nRet += E_OFFSET;
            } else {
                nRet -= E_OFFSET;
            }
        }
        return nRet;
    }

    public void close() {
        checkValid();

        close(mHDTC);
        // Zeroing makes any later call, including a second close, throw EmptyHandleException.
        mHDTC = 0;
    }

    public int getChnInfo(ChannelInfo ci) {
        checkValid();

        // Only slots 0 to 5 are read back.
        int[] info = new int[10];

        int nRet = getChnInfo(mHDTC, info);

        if (E_OK == nRet) {
            ci.mUTCInSecond = uint2long(info[0]);
            ci.mIP = info[1];
            ci.mPort = info[2];
            ci.mTotalMByte = uint2long(info[3]);
            ci.mTotalKByte = uint2long(info[4]);
            ci.mPlatform = info[5];
        } else {
            if (nRet > 0) {
                nRet += E_OFFSET;
            } else {
                nRet -= E_OFFSET;
            }
        }
        return nRet;
    }

    // reads a native unsigned 32-bit value as a non-negative long
    private static long uint2long(int i) {
        return i < 0 ? 0x100000000L + (long) i : (long) i;
    }

    /**
     * Guards every use of the handle; create is the only instance method that skips it.
     */
    private void checkValid() throws EmptyHandleException {
        if (mHDTC == 0)
            throw new EmptyHandleException();
    }

    private static native int nativeStartUp();

    private static native void nativeCleanUp();

    private static native int create(final String strIp, final int nPort, final String strKey,
                                     final String strMBID, final String strChannelID, final String strUdevID, int[] hDTC);

    private static native int getConnectStatus(int hDTC);

    private static native void setSendBufferSize(int hDTC, int nSendBufSize);

    private static native void setRecvBufferSize(int hDTC, int nRecvBufSize);

    private static native void setSocketPriority(final int hDTC, final int nPriority);

    private static native int run(int hDTC);

    private static native int recvFrame(int hDTC, byte[] allocFrameBuf, int nOffset, int[] infos);

    private static native int sendEmptyPacket(int hDTC);

    private static native int sendFrame(int hDTC, byte[] pFrame, int nOffset,
                                        int nFrameSize, int nFrameType, int nFrameSeq);

    private static native void close(int hDTC);

    private static native int getChnInfo(int hDTC, int[] info);

    static {
        System.loadLibrary("TSChannel");
        // Runs when the class is first used, so the library is loaded and startUp has been called
        // before any native method here.
        startUp();
    }
}
