// Stand-in for libTSChannel's data channels (the natives of com.melraro.channel.DTC): a Robolectric shadow that opens the McvPlatform stream of the token given.
package com.veltavio.mcvplatform;

import com.melraro.channel.DTC;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A channel connects at once to the platform at the address given and carries its stream of
 * that token: frames out (recvFrame: 1 none yet, 2 buffer too small, 3 end), frames in
 * (sendFrame, kept by the stream).
 */
@Implements(DTC.class)
public class ShadowDTC {

    private static final Map<Integer, Object[]> sChannels = new ConcurrentHashMap<Integer, Object[]>();
    private static final AtomicInteger sNext = new AtomicInteger(1);

    @Implementation
    protected static int nativeStartUp() {
        return 0;
    }

    @Implementation
    protected static int create(String strIp, int nPort, String strKey, String strMBID, String strChannelID,
                                String strUdevID, int[] hDTC) {
        McvPlatform p = McvPlatform.at(strIp, nPort);
        McvPlatform.Stream st = p == null ? null : p.stream(strKey);
        if (st == null) {
            return -5;
        }
        st.connected = true;
        int id = sNext.getAndIncrement();
        sChannels.put(id, new Object[]{p, st});
        hDTC[0] = id;
        return 0;
    }

    @Implementation
    protected static int getConnectStatus(int hDTC) {
        return sChannels.containsKey(hDTC) ? 0 : -5;
    }

    @Implementation
    protected static int run(int hDTC) {
        return 0;
    }

    @Implementation
    protected static int recvFrame(int hDTC, byte[] buf, int nOffset, int[] infos) {
        Object[] c = sChannels.get(hDTC);
        if (c == null) {
            return -5;
        }
        McvPlatform p = (McvPlatform) c[0];
        McvPlatform.Stream st = (McvPlatform.Stream) c[1];
        synchronized (st) {
            int[] info = new int[3];
            byte[] f = st.pending != null ? st.pending : p.nextFrame(st, info);
            if (f == null) {
                return 1;
            }
            if (f.length == 0) {
                return 3;
            }
            if (st.pending == null) {
                st.pendingInfo = info;
            }
            infos[0] = f.length;
            infos[1] = st.pendingInfo[0];
            infos[2] = st.pendingInfo[1];
            infos[3] = st.pendingInfo[2];
            if (buf.length - nOffset < f.length) {
                st.pending = f;
                return 2;
            }
            st.pending = null;
            System.arraycopy(f, 0, buf, nOffset, f.length);
            return 0;
        }
    }

    @Implementation
    protected static int sendEmptyPacket(int hDTC) {
        return sChannels.containsKey(hDTC) ? 0 : -5;
    }

    @Implementation
    protected static int sendFrame(int hDTC, byte[] pFrame, int nOffset, int nFrameSize, int nFrameType, int nFrameSeq) {
        Object[] c = sChannels.get(hDTC);
        if (c == null) {
            return -5;
        }
        byte[] f = new byte[nFrameSize];
        System.arraycopy(pFrame, nOffset, f, 0, nFrameSize);
        ((McvPlatform.Stream) c[1]).received.add(f);
        return 0;
    }

    @Implementation
    protected static void close(int hDTC) {
        Object[] c = sChannels.remove(hDTC);
        if (c != null) {
            ((McvPlatform) c[0]).close((McvPlatform.Stream) c[1]);
        }
    }

    @Implementation
    protected static int getChnInfo(int hDTC, int[] info) {
        Object[] c = sChannels.get(hDTC);
        if (c == null) {
            return -5;
        }
        McvPlatform.Stream st = (McvPlatform.Stream) c[1];
        info[0] = (int) (System.currentTimeMillis() / 1000);
        info[3] = (int) (st.bytes / (1024 * 1024));
        info[4] = (int) (st.bytes % (1024 * 1024) / 1024);
        return 0;
    }
}
