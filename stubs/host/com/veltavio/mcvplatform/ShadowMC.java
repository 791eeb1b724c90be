// Stand-in for libTSChannel's control channel (the natives of com.melraro.channel.MC): a Robolectric shadow that talks to the McvPlatform at the address given.
package com.veltavio.mcvplatform;

import com.melraro.channel.MC;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each llCreate makes a handle that remembers the address and the login; the connect status is
 * 0 once the platform there takes the login, else "unreachable" or "refused". Requests are
 * answered at once and their replies kept until received; notifies are the platform's events
 * for this login.
 */
@Implements(MC.class)
public class ShadowMC {

    static class Handle {
        String addr, usr;
        int port;
        byte[] pwd;
        McvPlatform platform;
        McvPlatform.Session session;
    }

    private static final Map<Integer, Handle> sHandles = new ConcurrentHashMap<Integer, Handle>();
    private static final AtomicInteger sNext = new AtomicInteger(1);

    private static Handle h(int hMC) {
        return sHandles.get(hMC);
    }

    @Implementation
    protected static int Startup() {
        return 0;
    }

    @Implementation
    protected static int llCreate(String DNSName, int DNSPort, String usr, byte[] binKeyHash, String epid, String ContactIP,
                                  String clientType, String cpszUserData, int bHeartbeat, int nFixAddp, String priv, int[] hMC) {
        Handle h = new Handle();
        h.addr = DNSName;
        h.port = DNSPort;
        h.usr = usr;
        h.pwd = binKeyHash.clone();
        int id = sNext.getAndIncrement();
        sHandles.put(id, h);
        hMC[0] = id;
        return 0;
    }

    @Implementation
    protected static int llGetConnectStatus(int hMC) {
        Handle h = h(hMC);
        if (h == null) {
            return McvPlatform.NATIVE_UNREACHABLE;
        }
        if (h.session == null) {
            h.platform = McvPlatform.at(h.addr, h.port);
            if (h.platform == null) {
                return McvPlatform.NATIVE_UNREACHABLE;
            }
            h.session = h.platform.login(h.usr, h.pwd);
            if (h.session == null) {
                return McvPlatform.NATIVE_REFUSED;
            }
        }
        return 0;
    }

    @Implementation
    protected static void Delete(int hMC) {
        Handle h = sHandles.remove(hMC);
        if (h != null && h.session != null) {
            h.platform.logout(h.session);
        }
    }

    @Implementation
    protected static int llGetIsPlatform(int hMC, boolean[] pbIsPlatfom) {
        pbIsPlatfom[0] = true;
        return 0;
    }

    @Implementation
    protected static int llGetPriority(int hMC, int[] pnPriority) {
        pnPriority[0] = 1;
        return 0;
    }

    @Implementation
    protected static int llGetUserIndex(int hMC, int[] pnUserIdx) {
        pnUserIdx[0] = hMC;
        return 0;
    }

    @Implementation
    protected static int llGetCUID(int hMC, String[] pCUID) {
        pCUID[0] = "CU-" + h(hMC).usr;
        return 0;
    }

    @Implementation
    protected static int llSendRequest(int nHMC, byte cEPType, String pszDest, String pMsg, int[] pnTranID) {
        Handle h = h(nHMC);
        if (h == null || h.session == null) {
            return McvPlatform.NATIVE_UNREACHABLE;
        }
        String reply = h.platform.handle(h.session, cEPType, pszDest, pMsg);
        int id = sNext.getAndIncrement();
        if (reply != null) {
            h.session.replies.put(id, reply);
        }
        pnTranID[0] = id;
        return 0;
    }

    @Implementation
    protected static int llSendRequestNoResponse(int nHMC, byte cEPType, String pszDest, String pMsg) {
        Handle h = h(nHMC);
        if (h == null || h.session == null) {
            return McvPlatform.NATIVE_UNREACHABLE;
        }
        h.platform.handle(h.session, cEPType, pszDest, pMsg);
        return 0;
    }

    @Implementation
    protected static int llRecvResponse(int nHMC, int nTranID, String[] ppMsg) {
        Handle h = h(nHMC);
        if (h == null || h.session == null) {
            return McvPlatform.NATIVE_UNREACHABLE;
        }
        String reply = h.session.replies.remove(nTranID);
        if (reply == null) {
            return McvPlatform.NATIVE_WOULDBLOCK;
        }
        ppMsg[0] = reply;
        return 0;
    }

    @Implementation
    protected static int llRecvNotify(int nHMC, String[] ppMsgNotify) {
        Handle h = h(nHMC);
        if (h == null || h.session == null) {
            return McvPlatform.NATIVE_UNREACHABLE;
        }
        String ev = h.session.notifies.poll();
        if (ev == null) {
            return McvPlatform.NATIVE_WOULDBLOCK;
        }
        ppMsgNotify[0] = ev;
        return 0;
    }

    @Implementation
    protected static int llRecvNotifyEx(int nHMC, int[] pcType, String[] ppMsgNotify) {
        return McvPlatform.NATIVE_WOULDBLOCK;
    }

    @Implementation
    protected static void llCancelResponse(int hMC, int transaction) {
        Handle h = h(hMC);
        if (h != null && h.session != null) {
            h.session.replies.remove(transaction);
        }
    }
}
