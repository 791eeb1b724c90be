/*
 * Builds XML command messages for a connected channel, sends them, and turns the XML replies into
 * model objects. Requests start from generateCommonRoot or generateCustomRoot, which create an M
 * root with a C command child. Callers hang Res and Param elements under that command.
 * requestCommonResp, requestCustomResp or requestNoResp then serialize the whole owner document
 * and pass it to the channel. Replies come back in the same String array and are checked by
 * parseCommonResponse or parseCustomResp, which return an error code and hand back the element
 * callers read from. Most methods return E_OK on success and write results through one-element
 * arrays or caller-supplied lists.
 */
package com.melraro.client;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.melraro.channel.BCC;
import com.melraro.channel.MC;
import com.melraro.channel.MCS;
import com.melraro.channel.MPU;
import com.melraro.channel.TSChannel;
import com.melraro.common.MD5;
import com.melraro.va.Mp4Recorder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

@SuppressWarnings({"unused"})
public class MCHelper {

    // Success code shared with the channel layer. requestWithResponse, the parsers and every
    // helper here compare against 0.
    public final static int E_OK = 0;
    // Default result of the send helpers. It is what callers see when a caught XML or I/O
    // exception stops a command before the channel returns a code, or when a reply field can't be
    // decoded.
    private final static int E_RESPONSE = 1004;

    // GPS reading for one unit, keyed by mPuid. queryLastGPSData matches reply entries against
    // mPuid and overwrites the position fields in place. As a Parcelable it can be handed between
    // Android components.
    public static class GPSDataInfo implements Parcelable{
        public String mPuid;
        public PeerUnit mObj;
        public String mName;

        public double mLat;
        public double mLng;
        public float mBearing;
        public float mSpeed;
        public int mAlt;
        public int mState;
        public int mMaxSpeed;   //最高时速
        public int mMinSpeed;	//最低时速
        public long mUTC;


        /**
         * Delegates with a null Parcel. The other constructor treats that as leave every field at
         * its default (null or zero).
         */
        public GPSDataInfo(){
            this(null);
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them. Adding or reordering a
         * field means changing both methods together; otherwise every later field is read from the
         * wrong position.
         */
        public GPSDataInfo(Parcel in){
            if (null != in) {
                mPuid = in.readString();
                // Uses PeerUnit's class loader so the nested parcelable can be rebuilt when the
                // default loader does not know the class.
                mObj = in.readParcelable(PeerUnit.class.getClassLoader());
                mName = in.readString();
                mLat = in.readDouble();
                mLng = in.readDouble();
                mBearing = in.readFloat();
                mSpeed = in.readFloat();
                mAlt = in.readInt();
                mState = in.readInt();
                mMaxSpeed = in.readInt();
                mMinSpeed = in.readInt();
                mUTC = in.readLong();
            }
        }
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mPuid);
            dest.writeParcelable(mObj, flags);
            dest.writeString(mName);
            dest.writeDouble(mLat);
            dest.writeDouble(mLng);
            dest.writeFloat(mBearing);
            dest.writeFloat(mSpeed);
            dest.writeInt(mAlt);
            dest.writeInt(mState);
            dest.writeInt(mMaxSpeed);
            dest.writeInt(mMinSpeed);
            dest.writeLong(mUTC);
        }

        /**
         * Required by the Parcelable contract. The framework looks this field up by name to
         * rebuild single instances and arrays.
         */
        public static final Parcelable.Creator<GPSDataInfo> CREATOR =  new Parcelable.Creator<GPSDataInfo>() {
            @Override
            public GPSDataInfo createFromParcel(Parcel source) {
                return new GPSDataInfo(source);
            }

            @Override
            public GPSDataInfo[] newArray(int size) {
                return new GPSDataInfo[size];
            }
        };
        @Override
        public String toString() {
            return mObj == null ? mName != null ? mName : super.toString() : mObj.toString();
        }
    }

    // Brings up the MPU, Mp4Recorder and BCC modules in that order and logs the call.
    public static void startUp(){
        Log.i("MCHelper", "---------------->startUp");
        MPU.startUp();
        Mp4Recorder.startup();
        BCC.startUp();
    }

    // Stops Mp4Recorder and BCC before MPU, the module that startUp brought up first.
    public static void cleanUp(){
        Mp4Recorder.cleanup();
        BCC.cleanUp();
        MPU.cleanUp();
    }

    // Identifies one resource on a unit by PUID, type string and index. The command builders copy
    // mResType and mResIdx into the Res element, while the PUID usually selects the destination of
    // the request.
    public static class ResInfo implements Parcelable{
        private String mPuid;
        private String mResType;
        private int mResIdx;
        public ResInfo(String puid, String resType, int resIdx) {
            mPuid = puid;
            mResType = resType;
            mResIdx = resIdx;
        }

        /**
         * Copies the three identifiers once at construction. Later changes to the unit are not
         * reflected here.
         */
        public ResInfo(PeerUnit pu){
            mPuid = pu.getPuid();
            mResType = pu.getResType();
            mResIdx = pu.getResIdx();
        }

        /**
         * Parcel order is puid, type, index, matching writeToParcel.
         */
        private ResInfo(Parcel in){
            mPuid = in.readString();
            mResType = in.readString();
            mResIdx = in.readInt();
        }

        public static final Creator<ResInfo> CREATOR = new Creator<ResInfo>() {
            @Override
            public ResInfo createFromParcel(Parcel in) {
                return new ResInfo(in);
            }

            @Override
            public ResInfo[] newArray(int size) {
                return new ResInfo[size];
            }
        };

        public String getPuid() {
            return mPuid;
        }

        public String getType() { return  mResType; }

        public int getIdx() { return  mResIdx; }

        /**
         * The only setter. startCall and startTalk, being in the outer class, also change mResType
         * directly.
         */
        public void setmResIdx(int idx) { mResIdx = idx; }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mPuid);
            dest.writeString(mResType);
            dest.writeInt(mResIdx);
        }
    }
    // Hashes the password with MD5 (a null password hashes the empty string) and delegates to the
    // hash-based MC overload. The checks guarantee that out has a slot; that slot is written only
    // when the channel connects.
    public static int login(Context context, String address, int port, String user, String password, String epid, boolean fixAddress, MC[] out) throws InterruptedException {
        byte[] binPwdHash = MD5.encrypt((password == null ? "" : password).getBytes());

        if (context == null) {
            throw new NullPointerException("context should not be null!");
        }

        if (address == null) {
            throw new NullPointerException("address should not be null!");
        }

        if (user == null) {
            throw new NullPointerException("user should not be null!");
        }

        if (epid == null) {
            throw new NullPointerException("epid should not be null!");
        }
        if (out == null) {
            throw new NullPointerException("out should not be null!");
        }

        if (out.length < 1) {
            throw new ArrayIndexOutOfBoundsException();
        }
        return login(context, address, port, user, binPwdHash, epid, fixAddress, out);
    }

    // Creates an MCS channel and registers each extra EPID. It then polls the connection state
    // until it leaves the connecting state; on E_OK it starts the receive loop and stores the
    // channel in out[0]. Every other outcome reaches the finally block and deletes the channel, so
    // out[0] is left untouched on failure. That covers a timeout, an IOException, or an interrupt
    // during the sleep.
    public static int login(
            Context context, String address, int port, String user, byte[] binPwdHash, String epid, boolean fixAddress, List<String> epids, @Nullable String path,
            TSChannel[] out) throws InterruptedException {
        if (context == null) {
            throw new NullPointerException("context should not be null!");
        }

        if (address == null) {
            throw new NullPointerException("address should not be null!");
        }

        if (user == null) {
            throw new NullPointerException("user should not be null!");
        }

        if (epid == null) {
            throw new NullPointerException("epid should not be null!");
        }
        // Unlike the MC overload, an empty out array is rejected with InvalidParameterException
        // rather than ArrayIndexOutOfBoundsException.
        if (out == null || out.length == 0) {
            throw new InvalidParameterException("channel out should not be empty!!!");
        }

        MCS mc = new MCS(
                context, address, port, user, binPwdHash, epid, fixAddress);
        // All shared EPIDs are added before create(), so they are part of the channel when it
        // connects. epids is iterated directly and must not be null.
        for (String info :
                epids) {
            mc.addSharedEPID(info);
        }
        int result = mc.create();
        if (result == E_OK) {
            // Poll budget: 150 polls with 100 ms sleeps bound the wait to roughly 15 seconds.
            int loopcount = 150;
            try {
                // Each pass reads the status. A connecting status sleeps and then spends one tick;
                // any other status ends the loop and becomes the result. The break comes when the
                // post-decrement test sees 0, so up to 151 sleeps happen and loopcount ends at -1.
                while (true) {
                    // 3001: the channel is still connecting
                    result = mc.getConnectStatus();
                    if (result == 3001) {
                        Thread.sleep(100);
                    }

                    if (result != 3001) {
                        break;
                    } else {
                        if (loopcount-- <= 0) {
                            break;
                        }
                    }
                }

                // Once the budget is used up, any non-OK status is reported as -3010. This covers
                // a status still connecting and also an error that arrived on the poll right after
                // the last tick.
                if (loopcount <= 0 && result != E_OK) {
                    result = -3010;
                }
                // startLoop runs only for a connected channel. If it throws IOException, out[0] is
                // never set, the result becomes -1, and the finally block deletes the channel.
                if (result == E_OK) {
                    mc.startLoop();
                    out[0] = mc;
                }
            } catch (IOException e1) {
                result = -1;
                e1.printStackTrace();
            } finally {
                // Single cleanup point for every failure. An InterruptedException from the sleep
                // propagates after this runs, because result still holds the connecting status and
                // so is not E_OK.
                if (result != E_OK) {
                    mc.delete();
                }
            }
        }
        return result;
    }
    // Same connect-and-poll scheme as the MCS overload, with a smaller budget of 60 polls (about 6
    // seconds) and a fixed client tag string. Each failure path deletes the channel itself instead
    // of relying on a finally block.
    public static int login(Context context, String address, int port, String user, byte[] binPasswordHash, String epid, boolean fixAddress, MC[] out) throws InterruptedException {

        MC mc = new MC(context, address, port, user, binPasswordHash, epid, String.format("SDK_%s", "2.0.17.0515"), fixAddress);
        int result = mc.create();
        if (result == E_OK) {
            int loopcount = 60;
            try {
                while (true){
                    // 3001: the channel is still connecting
                    result = mc.getConnectStatus();
                    if (result == 3001){
                        try{
                            Thread.sleep(100);
                        }catch (InterruptedException e) {
                            // An interrupt while waiting logs the cancel, deletes the half-open
                            // channel and rethrows. A cancelled thread therefore never gets a live
                            // channel back in out.
                            com.melraro.log.Log.println("user canceled!");
                            mc.delete();
                            throw new InterruptedException();
                        }

                    }

                    if (result != 3001){
                        break;
                    }else {
                        if (loopcount-- <= 0){
                            break;
                        }
                    }
                }

                // As in the MCS overload, an exhausted budget turns any non-OK status into -3010.
                if (loopcount <= 0 && result != E_OK){
                    result = -3010;
                }
                if (result != E_OK) {
                    mc.delete();
                }else {
                    mc.startLoop();
                    out[0] = mc;
                }
            } catch (IOException e1) {
                e1.printStackTrace();
                // An IOException from the status poll or from startLoop yields -1 and releases the
                // channel; out[0] is not written.
                result = -1;
                mc.delete();
            }
        }
        return result;
    }
    // Stops the receive loop, then deletes the channel in the finally block, so deletion happens
    // even if stopping is interrupted. The interrupt is only printed.
    public static void logout(TSChannel mc){
        try {
            mc.stopLoop();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            mc.delete();
        }
    }

    // Sends a custom C_CAS_QueryDomainRoad request and treats the first child of the reply's C
    // element as the domain road set. SystemName and SystemDescription go into pi. Each DomainRoad
    // descendant appends its Name to mDomainRoads and its ID to mDomainIds, so both lists stay
    // index-aligned. The lists are appended to, not cleared.
    public static int getDomainRoad(TSChannel mc, DomainRoadSets pi)
            throws ParserConfigurationException, InterruptedException,
            IOException, SAXException {
        Element cmd = generateCustomRoot("C", "C_CAS_QueryDomainRoad");

        String[] msg = new String[] { TSXMLHelper.node2string(cmd
                .getOwnerDocument()) };
        // The channel replaces msg[0] with the reply body, which is what the parser reads next.
        // Destination type 3 with no id is the route every custom CAS request here uses.
        int result = mc.requestWithResponse((byte) 3, null, msg);
        if (result == E_OK) {
            Element[] cmdOut = new Element[1];
            result = parseCustomResp(msg[0], "C_CAS_QueryDomainRoad", cmdOut);

            if (result != E_OK) {
                return result;
            }
            cmd = cmdOut[0];
            Element drsets = TSXMLHelper.getFirstChildElement(cmd);

            pi.mName = drsets.getAttribute("SystemName");
            pi.mDesc = drsets.getAttribute("SystemDescription");

            NodeList drlist = drsets.getElementsByTagName("DomainRoad");

            for (int i = 0; i < drlist.getLength(); i++) {
                Element dr = (Element) drlist.item(i);
                pi.mDomainRoads.add(dr.getAttribute("Name"));
                pi.mDomainIds.add(dr.getAttribute("ID"));
            }
        }
        return result;
    }

    // Sends C_ST_StartBTConnect to ST index 0 with an empty Param. Success only means the reply's
    // C element carried the same OptID and a zero SPError; nothing else is read from the reply.
    public static int start_bt_conn(TSChannel mc) throws ParserConfigurationException, InterruptedException, IOException, SAXException {
        Element cmd = generateCommonRoot("C", mc.getPriority(), mc.getEPID());
        Element res = TSXMLHelper.createElement(cmd, "Res", "Type", "ST", "Idx", 0, "OptID", "C_ST_StartBTConnect");
        TSXMLHelper.createElement(res, "Param");

        String[] msg = new String[] { TSXMLHelper.node2string(cmd
                .getOwnerDocument()) };
        int result = mc.requestWithResponse((byte) -55, null, msg);
        if (result == E_OK) {
            Element[] cmdOut = new Element[1];
            result = parseCustomResp(msg[0], "C_ST_StartBTConnect", cmdOut);

            if (result != E_OK) {
                return result;
            }
            cmd = cmdOut[0];
            TSXMLHelper.getFirstChildElement(cmd);
        }
        return result;
    }

    // Same request shape as start_bt_conn with the C_ST_StartClearBTConnect option, and the same
    // meaning of success.
    public static int clean_bt_conn(TSChannel mc) throws ParserConfigurationException, InterruptedException, IOException, SAXException {
        Element cmd = generateCommonRoot("C", mc.getPriority(), mc.getEPID());
        Element res = TSXMLHelper.createElement(cmd, "Res", "Type", "ST", "Idx", 0, "OptID", "C_ST_StartClearBTConnect");
        TSXMLHelper.createElement(res, "Param");

        String[] msg = new String[] { TSXMLHelper.node2string(cmd
                .getOwnerDocument()) };
        int result = mc.requestWithResponse((byte) -55, null, msg);
        if (result == E_OK) {
            Element[] cmdOut = new Element[1];
            result = parseCustomResp(msg[0], "C_ST_StartClearBTConnect", cmdOut);

            if (result != E_OK) {
                return result;
            }
            cmd = cmdOut[0];
            TSXMLHelper.getFirstChildElement(cmd);
        }
        return result;
    }

    // Issues a G (get) request for F_ST_BTStatus. When parseRespError finds no error, it walks M,
    // C, Res, Param in the reply and copies the Param's Value attribute into ret[0]. ret needs at
    // least one slot and is untouched on failure.
    public static int query_bt_conn(TSChannel mc, String[] ret) throws ParserConfigurationException, InterruptedException, IOException, SAXException {
        Element cmd = generateCommonRoot("G", mc.getPriority(), mc.getEPID());
        Element res = TSXMLHelper.createElement(cmd, "Res", "Type", "ST", "Idx", 0, "OptID", "F_ST_BTStatus");
        TSXMLHelper.createElement(res, "Param");

        String[] msg = new String[] { TSXMLHelper.node2string(cmd
                .getOwnerDocument()) };
        int result = mc.requestWithResponse((byte) -55, null, msg);
        if (result == E_OK) {
            Element[] cmdOut = new Element[1];
            do {
                // Checks SPError on C and, when that is 0, Error on the first Res. Either nonzero
                // code ends the block with that code.
                result = parseRespError(msg[0]);
                if (result != E_OK) {
                    break;
                }
                cmd = cmdOut[0];
                String xml = msg[0];
                Element root = TSXMLHelper.parseXML(xml);
                Element c = TSXMLHelper.getFirstChildElement(root);
                Element res0 = TSXMLHelper.getFirstChildElement(c);
                Element param0 = TSXMLHelper.getFirstChildElement(res0);
                String status = param0.getAttribute("Value");
                ret[0] = status;
            } while(false);
        }
        return result;
    }

    // Fetches one page of the units under a domain road. count[0] is the requested page size on
    // input and the number of PUID entries received on output; out must hold at least that many
    // slots. With a parent, each unit is also registered in its child map and linked back to it.
    // With no parent the request carries an empty DomainRoad and units are only written to out.
    public static int queryPUIDSets(TSChannel mc, DomainNode parent, int offset, int[] count, PeerUnit[] out) throws ParserConfigurationException, InterruptedException, IOException, SAXException{
        Element cmd = generateCustomRoot("C", "C_CAS_QueryPUIDSets");
        TSXMLHelper.createElement(cmd, "PUIDSets", "DomainRoad", (parent == null ? "" : parent.id()), "Offset", offset, "Count", count[0]);

        String[] msg = new String[] { TSXMLHelper.node2string(cmd
                .getOwnerDocument()) };
        int result = mc.requestWithResponse((byte) 3, null, msg);

        if (result == E_OK) {
            TSXMLHelper.parseXML(msg[0]);
            Element[] cmdOut = new Element[1];
            do {
                result = parseCustomResp(msg[0], "C_CAS_QueryPUIDSets", cmdOut);

                if (result != E_OK) {
                    break;
                }
                cmd = cmdOut[0];

                Element puidSets = TSXMLHelper.getFirstChildElement(cmd);

                // A reply with no PUIDSets child counts as an empty page, not an error: the result
                // stays E_OK and count[0] becomes 0.
                if (puidSets == null) {
                    count[0] = 0;
                    break;
                }
                NodeList puidList = puidSets.getElementsByTagName("PUID");

                // Locks the parent when there is one, so code that synchronizes on the node sees
                // either none or all of this page's children. Without a parent, the out array is
                // the lock.
                synchronized (parent == null ? (Object) out : (Object) parent) {
                    Map<String, TSNode> children = parent == null ? null : parent.mID2Children;

                    for (int i = 0; i < puidList.getLength(); i++) {
                        Element puid = (Element) puidList.item(i);
                        PeerUnit pu = createPeerUnit(puid);
                        if (parent != null) {
                            // Keyed by the unit's id(), so a unit that appears again on a later
                            // page replaces its earlier entry instead of being added twice.
                            children.put(pu.id(), pu);
                            pu.mParent = parent;
                        }
                        out[i] = pu;
                    }
                }

                count[0] = puidList.getLength();
            } while (false);
        }

        return result;
    }

    // Looks up a single unit by PUID with the custom C_CAS_QueryOnePU request. It builds a
    // PeerUnit from the reply's first child, then overrides its PUID with that element's PUID
    // attribute. The first Res child whose Type is ST supplies name, description, enable flag and
    // remark. If no child is ST, those fields keep what createPeerUnit read from the unit element.
    public static int queryOnePU(TSChannel mc, String puid, PeerUnit[] out) throws IOException, SAXException, ParserConfigurationException, InterruptedException {
        int result = E_OK;
        Element cmd = generateCustomRoot("C", "C_CAS_QueryOnePU");
        Element puidEle = TSXMLHelper.createElement(cmd, "PUID");
        TSXMLHelper.createText(puidEle, puid);
        do {
            Element[] cmdOut = { cmd };
            result = requestCustomResp(cmdOut, "C_CAS_QueryOnePU", mc);
            if (result != E_OK) {
                break;
            }
            cmd = cmdOut[0];
            puidEle = TSXMLHelper.getFirstChildElement(cmd);
            PeerUnit pu = createPeerUnit(puidEle);
            pu.mPuid = puidEle.getAttribute("PUID");
            Element res = TSXMLHelper.getFirstChildElement(puidEle);

            // Scans the unit's resource children in order and stops at the first ST; later ST
            // entries are ignored.
            while(res != null){
                String type = res.getAttribute("Type");
                if("ST".equals(type)){
                    break;
                }
                res = TSXMLHelper.getNextSibling(res);
            }

            if(res != null){
                pu.mName = res.getAttribute("Name");
                pu.mDesc = res.getAttribute("Description");
                pu.mEnable = "1".equals(res.getAttribute("Enable"));
                pu.mRemark = res.getAttribute("Remark");
            }

            out[0] = pu;
        } while (false);
        return result;
    }

    // Asks for the resources of several units in one custom request and merges the reply into
    // units already in the group tree. puids is read up to its first null, so an array filled from
    // the front works. If the first entry is null or the array is empty, nothing is sent and E_OK
    // is returned. Reply units with no match in the group are built and then dropped.
    public static int queryPUIDRes(TSChannel mc, DomainNode group, String[] puids)
            throws ParserConfigurationException, InterruptedException,
            IOException, SAXException {
        Element cmd = generateCustomRoot("C", "C_CAS_QueryPUIDRes");
        boolean hasPuid = false;
        for (String puid : puids) {
            if (puid == null) {
                break;
            }
            hasPuid = true;
            Element puidEle = TSXMLHelper.createElement(cmd, "PUID");
            TSXMLHelper.createText(puidEle, puid);
        }

        if (!hasPuid) {
            return E_OK;
        }

        String[] msg = { TSXMLHelper.node2string(cmd.getOwnerDocument()) };
        int result = mc.requestWithResponse((byte) 3, null, msg);
        do {
            if (result != E_OK) {
                break;
            }
            Element[] cmdOut = new Element[1];
            result = parseCustomResp(msg[0], "C_CAS_QueryPUIDRes", cmdOut);

            if (result != E_OK) {
                break;
            }

            cmd = cmdOut[0];
            Element puidEle = TSXMLHelper.getFirstChildElement(cmd);
            while (puidEle != null) {
                PeerUnit res = createPURes(puidEle);

                // The findById result is cast to PeerUnit, so an id that resolves to a node of
                // another class makes this cast throw ClassCastException.
                PeerUnit pu = (PeerUnit) group.findById(res.getPuid());
                if (pu != null) {
                    // Merges under the unit's lock. The online flag is copied, and each resource
                    // from the temporary unit is put into the live unit's map and reparented. A
                    // child with the same id is replaced; children not in the reply are kept.
                    synchronized (pu) {
                        pu.mOnline = res.mOnline;
                        Iterator<Map.Entry<String, TSNode>> it = res
                                .getChildrenSet().iterator();
                        while (it.hasNext()) {
                            Map.Entry<String, TSNode> entry = it.next();
                            pu.mID2Children.put(entry.getKey(), entry.getValue());
                            entry.getValue().mParent = pu;
                            it.remove();
                        }
                    }

                }
                puidEle = TSXMLHelper.getNextSibling(puidEle);
            }

        } while (false);
        return result;
    }

    // Single-unit variant. The request names only parent's PUID, and every PUID element in the
    // reply is merged into parent itself with the same replace-by-id rule as the group variant.
    public static int queryPUIDRes(TSChannel mc, PeerUnit parent)
            throws ParserConfigurationException, InterruptedException,
            IOException, SAXException {
        Element cmd = generateCustomRoot("C", "C_CAS_QueryPUIDRes");
        String puid = parent.getPuid();

        Element puidEle = TSXMLHelper.createElement(cmd, "PUID");
        TSXMLHelper.createText(puidEle, puid);

        String[] msg = { TSXMLHelper.node2string(cmd.getOwnerDocument()) };
        int result = mc.requestWithResponse((byte) 3, null, msg);
        do {
            if (result != E_OK) {
                break;
            }
            Element[] cmdOut = new Element[1];
            result = parseCustomResp(msg[0], "C_CAS_QueryPUIDRes", cmdOut);

            if (result != E_OK) {
                break;
            }

            cmd = cmdOut[0];

            puidEle = TSXMLHelper.getFirstChildElement(cmd);
            while (puidEle != null) {
                PeerUnit res = createPURes(puidEle);

                synchronized (parent) {
                    parent.mOnline = res.mOnline;
                    Iterator<Map.Entry<String, TSNode>> it = res.getChildrenSet()
                            .iterator();
                    while (it.hasNext()) {
                        Map.Entry<String, TSNode> entry = it.next();
                        parent.mID2Children.put(entry.getKey(), entry.getValue());
                        entry.getValue().mParent = parent;
                        it.remove();
                    }
                }

                puidEle = TSXMLHelper.getNextSibling(puidEle);
            }

        } while (false);
        return result;
    }

    // Fetches the top-level PU group list. Each child of the reply's C element becomes a PUGroup
    // whose Index fills mIndex, with mNodeIndex left at 0, and is appended to pugs.
    public static int queryPUGroupInfo(TSChannel mc, List<PUGroup> pugs)
            throws ParserConfigurationException, InterruptedException,
            IOException, SAXException {
        Element cmd = generateCustomRoot("C", "C_CAS_QueryPUGroupInfo");

        String[] msg = new String[] { TSXMLHelper.node2string(cmd
                .getOwnerDocument()) };
        int result = mc.requestWithResponse((byte) 3, null, msg);
        if (result == E_OK) {
            Element[] cmdOut = new Element[1];
            result = parseCustomResp(msg[0], "C_CAS_QueryPUGroupInfo", cmdOut);

            if (result != E_OK) {
                return result;
            }
            cmd = cmdOut[0];
            Element puGroupEle = TSXMLHelper.getFirstChildElement(cmd);

            while (puGroupEle != null) {
                PUGroup pug = createPUGroup(puGroupEle, false);
                pugs.add(pug);
                puGroupEle = TSXMLHelper.getNextSibling(puGroupEle);
            }
        }
        return result;
    }

    // Loads one page of sub-nodes under group pg. createPUGroup in node mode stores each reply
    // Index in mNodeIndex, and pg's mIndex is then copied in. Each child thus carries the pair of
    // group index and node index that later node or resource queries send. Each child is put into
    // pg's map under pg's lock, one lock per child.
    public static int queryPUGroupNode(TSChannel mc, PUGroup pg, int offset,
                                       int count) throws ParserConfigurationException,
            InterruptedException, IOException, SAXException {
        Element cmd = generateCustomRoot("C", "C_CAS_QueryPUGroupNode");
        // The group is addressed by its Index and NodeIndex pair; a top-level group from
        // queryPUGroupInfo has NodeIndex 0.
        TSXMLHelper.createElement(cmd, "PUGroup", "Index", pg.mIndex,
                "NodeIndex", pg.mNodeIndex, "Offset", offset, "Count", count);

        String[] msg = new String[] { TSXMLHelper.node2string(cmd
                .getOwnerDocument()) };
        int result = mc.requestWithResponse((byte) 3, null, msg);
        if (result == E_OK) {
            Element[] cmdOut = new Element[1];
            result = parseCustomResp(msg[0], "C_CAS_QueryPUGroupNode", cmdOut);

            if (result != E_OK) {
                return result;
            }
            cmd = cmdOut[0];
            Element nodeEle = TSXMLHelper.getFirstChildElement(cmd);

            while (nodeEle != null) {
                PUGroup pug = createPUGroup(nodeEle, true);
                pug.mIndex = pg.mIndex;

                pug.mParent = pg;
                synchronized (pg) {
                    pg.mID2Children.put(pug.id(), pug);
                }
                nodeEle = TSXMLHelper.getNextSibling(nodeEle);
            }
        }
        return result;
    }

    // Loads one page of video resources attached to group node pg. Each reply child becomes an
    // InputVideo, keyed by id() in pg's map and parented to pg. Unlike queryPUGroupNode, the whole
    // walk runs under a single lock on pg.
    public static int queryPUGroupResource(TSChannel mc, PUGroup pg, int offset,
                                           int count) throws ParserConfigurationException,
            InterruptedException, IOException, SAXException {
        Element cmd = generateCustomRoot("C", "C_CAS_QueryPUGroupResource");
        TSXMLHelper.createElement(cmd, "PUGroup", "Index", pg.mIndex,
                "NodeIndex", pg.mNodeIndex, "Offset", offset, "Count", count);

        String[] msg = new String[] { TSXMLHelper.node2string(cmd
                .getOwnerDocument()) };
        int result = mc.requestWithResponse((byte) 3, null, msg);
        if (result == E_OK) {
            Element[] cmdOut = new Element[1];
            result = parseCustomResp(msg[0], "C_CAS_QueryPUGroupResource",
                    cmdOut);

            if (result != E_OK) {
                return result;
            }
            cmd = cmdOut[0];
            synchronized (pg) {
                Element nodeEle = TSXMLHelper.getFirstChildElement(cmd);
                while (nodeEle != null) {
                    InputVideo iv = createPUGroupRes(nodeEle);
                    pg.mID2Children.put(iv.id(), iv);

                    iv.mParent = pg;
                    nodeEle = TSXMLHelper.getNextSibling(nodeEle);
                }
            }
        }
        return result;
    }

    // Maps a signed direction to a PTZ option: -2 left, -1 up, 1 down, 2 right, 0 stop. A speed of
    // -1 becomes 50 here; the String overload applies the same default to any negative speed.
    public static int turnPTZ(TSChannel mc, String puid, int resIdx, int dir, int speed){

        String direction = null;
        switch (dir){
            case -2:
                direction = "C_PTZ_StartTurnLeft";
                break;
            case -1:
                direction = "C_PTZ_StartTurnUp";
                break;
            case 1:
                direction = "C_PTZ_StartTurnDown";
                break;
            case 2:
                direction = "C_PTZ_StartTurnRight";
                break;
            case 0:
                direction = "C_PTZ_StopTurn";
                break;
            default:
                break;
        }
        return turnPTZ(mc, puid, resIdx, direction, speed == -1 ? 50 : speed);
    }

    // Direction-only form. It passes -1, so the default speed of 50 is sent.
    public static int turnPTZ(TSChannel mc, String puid, int resIdx, int dir){
        return turnPTZ(mc, puid, resIdx, dir, -1);
    }

    // Maps -1 to zoom in, 1 to zoom out and 0 to stop. It reuses the PTZ sender with speed 0,
    // which stays 0 because only negative speeds are replaced.
    public static int zoomPTZ(TSChannel mc, String puid, int resIdx, int dir){

        String direction = null;
        switch (dir){
            case -1:
                direction = "C_PTZ_ZoomInPicture";
                break;
            case 1:
                direction = "C_PTZ_ZoomOutPicture";
                break;
            case 0:
                direction = "C_PTZ_StopPictureZoom";
                break;
            default:
                break;
        }
        return turnPTZ(mc, puid, resIdx, direction, 0);
    }

    public static int turnPTZ(TSChannel mc, String puid, int resIdx, String code){
        return turnPTZ(mc, puid, resIdx, code, -1);
    }

    // Builds a C command with Res Type PTZ, the given index and option, and a Param with Degree 0
    // and the speed, then sends it to puid without waiting for a reply. The result is the
    // channel's send code, or E_RESPONSE if building or sending throws IOException, SAXException
    // or ParserConfigurationException.
    public static int turnPTZ(TSChannel mc, String puid, int resIdx, String code, int speed){
        int result = E_RESPONSE;
        // Example: speed -1 or -7 becomes 50; 0 and 30 are sent unchanged.
        int finalSpeed = speed < 0 ? 50 : speed;
        try {
            Element cmd = generateCommonRoot("C", mc.getPriority(), mc.getEPID());
            Element res = TSXMLHelper.createElement(cmd, "Res", "Type", "PTZ", "Idx", resIdx, "OptID", code);
            TSXMLHelper.createElement(res, "Param", "Degree", 0, "Speed", finalSpeed);
            result = requestNoResp(cmd, (byte) -55, puid, mc);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        return result;
    }

    // Sends C_PTZ_MoveToPresetPos with PresetPos pos. No reply is awaited, so E_OK only means the
    // command was handed to the channel.
    public static int movePTZ2Position(TSChannel mc, String puid, int resIdx, int pos) {
        int result = E_RESPONSE;
        try {
            Element cmd = generateCommonRoot("C", mc.getPriority(), mc.getEPID());
            Element res = TSXMLHelper.createElement(cmd, "Res", "Type", "PTZ", "Idx", resIdx, "OptID", "C_PTZ_MoveToPresetPos");
            TSXMLHelper.createElement(res, "Param", "PresetPos", pos);
            result = requestNoResp(cmd, (byte) -55, puid, mc);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        return result;
    }

    // Sends C_PTZ_SetPresetPos for preset pos. ParserConfigurationException is declared here
    // instead of caught, so only IOException and SAXException fall back to E_RESPONSE.
    public static int setPTZPosition(TSChannel mc, String puid, int resIdx, int pos) throws ParserConfigurationException {
        int result = E_RESPONSE;
        try {
            Element cmd = generateCommonRoot("C", mc.getPriority(), mc.getEPID());
            Element res = TSXMLHelper.createElement(cmd, "Res", "Type", "PTZ", "Idx", resIdx, "OptID", "C_PTZ_SetPresetPos");
            TSXMLHelper.createElement(res, "Param", "PresetPos", pos);
            result = requestNoResp(cmd, (byte) -55, puid, mc);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }
        return result;
    }

    // Queries the files recorded by resource si between beginTime and endTime. The C command
    // targets ST 0 with C_CSS_QueryStorageFiles, and the Param carries the window plus Type 0 for
    // records or 1 otherwise. The source resource is an OSets entry on the M root, and the request
    // goes to destination type 14 with no id. Each child of the reply Param becomes a
    // StoredFileInfo in platform mode, flagged in-cloud with source PUID, index and file ID.
    public static int queryInStorageCell(TSChannel mc, ResInfo si, long beginTime, long endTime, boolean queryRecords, List<StoredFileInfo> files) throws ParserConfigurationException, InterruptedException, SAXException, IOException{
        int result = -1;
        Element param = generateCommonCTLRoot(mc, "C_CSS_QueryStorageFiles", new ResInfo(null, "ST", 0));
        // Count is Integer.MAX_VALUE written as a decimal string, so the request itself sets no
        // practical cap on the number of entries; Offset is always 0.
        TSXMLHelper.addAttrs(param, "Offset", 0, "Count", String.valueOf(Integer.MAX_VALUE), "Begin", beginTime, "End", endTime, "Type", queryRecords ? 0 : 1);
        Element msg = param.getOwnerDocument().getDocumentElement();
        Element osets = TSXMLHelper.createElement(msg, "OSets");
        // OType is the unsigned form of the byte -55: byte2Short(-55) gives 201.
        Element res = TSXMLHelper.createElement(osets, "Res", "OType", byte2Short((byte) -55), "OID", si.mPuid, "Type", si.mResType, "Idx", si.mResIdx);
        // Only the owner document matters for sending, so any element of the message can seed p.
        // After a successful call, p[0] holds the reply's Param element instead.
        Element[] p = {res};
        result = requestCommonResp(p, (byte) 14, null, new String[]{"C_CSS_QueryStorageFiles"}, mc);
        do{
            if (result != E_OK){
                break;
            }
            Element file = TSXMLHelper.getFirstChildElement(p[0]);
            while(file != null) {
                StoredFileInfo sfi = createStoredFile(file, true);
                files.add(sfi);
                file = TSXMLHelper.getNextSibling(file);
            }
        }while(false);
        return result;
    }


    // Queries a storage resource on a unit for recordings of one camera. Idx in the Param selects
    // the camera, Count caps the page, Type is 0 for records and 1 otherwise, and LogicMode OR
    // goes with every query. Each file is tagged with the unit's PUID as both source (IV,
    // camera_index) and destination (SG, camera_index). voidFile later addresses device playback
    // by that destination PUID.
    public static int queryInStorager(TSChannel mc,
                                      ResInfo sg, int camera_index, long beginSeconds,
                                      long endSeconds, int count, boolean queryRecords,
                                      List<StoredFileInfo> files, boolean[] shouldContinue)
            throws ParserConfigurationException, InterruptedException,
            SAXException, IOException {
        int result = E_RESPONSE;
        Element param = generateCommonCTLRoot(mc, "C_SG_QueryRecordFiles",
                sg);

        TSXMLHelper.addAttrs(param, "Idx", camera_index, "Count",
                count, "Begin", beginSeconds, "End", endSeconds, "Type",
                queryRecords ? 0 : 1, "LogicMode", "OR");
        Element[] p = { param };
        result = requestCommonResp(p, (byte) -55, sg.getPuid(),
                new String[]{"C_SG_QueryRecordFiles"}, mc);

        do {
            if (result != E_OK) {
                break;
            }
            try{
                // shouldContinue[0] becomes true only when the reply Param's Continue attribute is
                // exactly "1"; a missing attribute gives false. A null or empty array skips this
                // step.
                if (null != shouldContinue && shouldContinue.length > 0)
                    shouldContinue[0] = "1".equals(p[0].getAttribute("Continue"));

            } catch (Exception ex){
                ex.printStackTrace();
            }
            Element file = TSXMLHelper.getFirstChildElement(p[0]);
            while (file != null) {
                StoredFileInfo sfi = createStoredFile(file, false);
                sfi.mSrcPuid = sg.getPuid();
                sfi.mSrcResIdx = camera_index;
                sfi.mSrcResType = "IV";

                sfi.mDstPuid = sg.getPuid();
                sfi.mDstResType = "SG";
                sfi.mDstIdx = camera_index;
                files.add(sfi);
                file = TSXMLHelper.getNextSibling(file);
            }
        } while (false);
        return result;
    }

    // Event counterpart of queryInStorager. It sends the same window and camera index with a fixed
    // Count of 500, and each reply child is parsed by createStoredEvent into events.
    // shouldContinue follows the same Continue rule.
    public static int queryInEventStorager(TSChannel mc,
                                      ResInfo sg, int camera_index, long beginSeconds,
                                      long endSeconds, List<TSEvent> events, boolean[] shouldContinue)
            throws ParserConfigurationException, InterruptedException,
            SAXException, IOException {
        int result = E_RESPONSE;
        Element param = generateCommonCTLRoot(mc, "C_SG_QueryEvent",
                sg);

        TSXMLHelper.addAttrs(param, "Idx", camera_index, "Count",
                500, "Begin", beginSeconds, "End", endSeconds);
        Element[] p = { param };
        result = requestCommonResp(p, (byte) -55, sg.getPuid(),
                new String[]{"C_SG_QueryEvent"}, mc);

        do {
            if (result != E_OK) {
                break;
            }
            try{
                if (null != shouldContinue && shouldContinue.length > 0)
                    shouldContinue[0] = "1".equals(p[0].getAttribute("Continue"));

            } catch (Exception ex){
                ex.printStackTrace();
            }
            Element file = TSXMLHelper.getFirstChildElement(p[0]);
            while (file != null) {
                TSEvent event = createStoredEvent(file);
                events.add(event);
                file = TSXMLHelper.getNextSibling(file);
            }
        } while (false);
        return result;
    }

    // User-log counterpart with the same fixed Count of 500. Each entry gets mSrcID set to the
    // storage unit's PUID, because createStoredLog reads only ID, Time and Desc.
    public static int queryInLogStorager(TSChannel mc,
                                           ResInfo sg, int camera_index, long beginSeconds,
                                           long endSeconds, List<TSLog> logs, boolean[] shouldContinue)
            throws ParserConfigurationException, InterruptedException,
            SAXException, IOException {
        int result = E_RESPONSE;
        Element param = generateCommonCTLRoot(mc, "C_SG_QueryUserLog",
                sg);

        TSXMLHelper.addAttrs(param, "Idx", camera_index, "Count",
                500, "Begin", beginSeconds, "End", endSeconds);
        Element[] p = { param };
        result = requestCommonResp(p, (byte) -55, sg.getPuid(),
                new String[]{"C_SG_QueryUserLog"}, mc);

        do {
            if (result != E_OK) {
                break;
            }
            try{
                if (null != shouldContinue && shouldContinue.length > 0)
                    shouldContinue[0] = "1".equals(p[0].getAttribute("Continue"));

            } catch (Exception ex){
                ex.printStackTrace();
            }
            Element file = TSXMLHelper.getFirstChildElement(p[0]);
            while (file != null) {
                TSLog log = createStoredLog(file);
                log.mSrcID = sg.getPuid();
                logs.add(log);
                file = TSXMLHelper.getNextSibling(file);
            }
        } while (false);
        return result;
    }

    // Builds an event from ID, Time and Level. Time must parse as a long and Level must name a
    // TSEvent.Level constant exactly; otherwise NumberFormatException or IllegalArgumentException
    // escapes to the query method. The optional first child supplies the source resource type and
    // index, both kept as strings.
    public static TSEvent createStoredEvent(Element file){
        TSEvent event = new TSEvent();
        event.mID = file.getAttribute("ID");
        event.mTime = Long.parseLong(file.getAttribute("Time"));
        event.mLevel = TSEvent.Level.valueOf(file.getAttribute("Level"));
        Element reason = TSXMLHelper.getFirstChildElement(file);
        if(reason != null){
            event.mSrc.mResType = reason.getAttribute("ResType");
            event.mSrc.mResIdx = reason.getAttribute("ResIdx");
        }
        return event;
    }

    // Time must be a decimal long. A missing Time attribute reads as the empty string and throws
    // NumberFormatException.
    public static TSLog createStoredLog(Element file){
        TSLog log = new TSLog();
        log.mID = file.getAttribute("ID");
        log.mTime = Long.parseLong(file.getAttribute("Time"));
        log.mDesc = file.getAttribute("Desc");
        return log;
    }


    // Issues C_SG_GetDiskInfo to the storage resource and parses every child of the reply Param
    // into a DiskInfo appended to diskInfos. On failure the list is left as it was.
    public static int queryDiskInfo(TSChannel mc, ResInfo sg, List<DiskInfo> diskInfos)
            throws ParserConfigurationException, InterruptedException, SAXException, IOException {
        int result = E_RESPONSE;
        Element param = generateCommonCTLRoot(mc, "C_SG_GetDiskInfo", sg);
        Element[] p = { param };
        result = requestCommonResp(p, (byte) -55, sg.getPuid(),
                new String[]{"C_SG_GetDiskInfo"}, mc);

        do {
            if (result != E_OK) {
                break;
            }
            Element file = TSXMLHelper.getFirstChildElement(p[0]);
            while (file != null) {
                DiskInfo diskInfo = createDiskInfo(file);
                diskInfos.add(diskInfo);
                file = TSXMLHelper.getNextSibling(file);
            }
        } while (false);
        return result;
    }

    // Sends any control option to sg's resource with an empty Param. It reports only whether the
    // reply carried the same option with zero SPError and Error; the reply Param is not read.
    public static int sendApCommand(TSChannel mc, ResInfo sg, String OptID) throws ParserConfigurationException, InterruptedException, SAXException, IOException {
        int result = E_RESPONSE;
        Element param = generateCommonCTLRoot(mc, OptID, sg);
        Element[] p = { param };
        result = requestCommonResp(p, (byte) -55, sg.getPuid(),
                new String[]{OptID}, mc);

        return result;
    }

    // Capacity, UsedSpace and UsableSpace are parsed as int, so a value above 2147483647 throws
    // NumberFormatException. Type must match a DiskInfo.Type constant name exactly or valueOf
    // throws.
    public static DiskInfo createDiskInfo(Element file){
        DiskInfo diskInfo = new DiskInfo();
        diskInfo.mLetter = file.getAttribute("Letter");
        diskInfo.mStatus = file.getAttribute("Status");
        diskInfo.mVolumeLabel = file.getAttribute("VolumeLabel");
        diskInfo.mType = DiskInfo.Type.valueOf(file.getAttribute("Type"));
        diskInfo.mFileSystem = file.getAttribute("FileSystem");
        diskInfo.mCapacity = Integer.parseInt(file.getAttribute("Capacity"));
        diskInfo.mUsedSpace = Integer.parseInt(file.getAttribute("UsedSpace"));
        diskInfo.mUsableSpace = Integer.parseInt(file.getAttribute("UsableSpace"));
        return diskInfo;
    }

    // Starts file-system initialization of disk mLetter on the storage resource. Progress is read
    // separately with queryDiskFormatProgress.
    public static int diskFormat(TSChannel mc, ResInfo sg, String mLetter)
            throws ParserConfigurationException, InterruptedException, SAXException, IOException{
        int result = E_RESPONSE;
        Element param = generateCommonCTLRoot(mc, "C_SG_StartInitFileSystem", sg);
        TSXMLHelper.addAttrs(param, "DiskLetter", mLetter);
        Element[] p = { param };
        result = requestCommonResp(p, (byte) -55, sg.getPuid(),
                new String[]{"C_SG_StartInitFileSystem"}, mc);
        return  result;
    }
    // Reads the reply Param's Progress attribute as an int into progress[0]; the array is
    // untouched on failure.
    public static int queryDiskFormatProgress(TSChannel mc, ResInfo sg, int[] progress)
            throws ParserConfigurationException, InterruptedException, SAXException, IOException{
        int result = E_RESPONSE;
        Element param = generateCommonCTLRoot(mc, "C_SG_QueryInitFileSystemProgress", sg);
        Element[] p = { param };
        result = requestCommonResp(p, (byte) -55, sg.getPuid(),
                new String[]{"C_SG_QueryInitFileSystemProgress"}, mc);

        do {
            if (result != E_OK) {
                break;
            }
            progress[0] = Integer.parseInt(p[0].getAttribute("Progress"));
        } while (false);
        return result;
    }

    // Endpoint of a media session. Callers set mInPrivatePassword before a start call, and the
    // start methods fill IP, port, token and sometimes UDP port from the reply. voidFile's cloud
    // branch reads IP, port and token as inputs instead.
    public static class StreamInfo{
        public int mPort;
        public String mIP;
        public String mToken;
        public int mUDPPort;
        public String mInPrivatePassword;
    }


    // Opens a live stream from resource ri. Through a platform and not in pull mode, the request
    // goes to the scheduler (destination type 5) as C_SCHEDULER_StartStream on ST 0 with TransMode
    // AUTO, with the target in an OSets entry. Otherwise it goes straight to the unit (type -55,
    // id ri's PUID) as C_RES_StartStream_PullMode on ri's own resource. Either way the reply's IP,
    // Port and Token land in si.
    public static int startStream(TSChannel mc, ResInfo ri, StreamInfo si, boolean pullMode, int stream) throws ParserConfigurationException, InterruptedException, IOException, SAXException {
        int result =  E_RESPONSE;

        do{
            Element cmd = generateCommonRoot("C", mc.getPriority(), mc.getEPID());
            if(mc.isPlatform() && !pullMode){
                Element res = TSXMLHelper.createElement(cmd, "Res", "Type", "ST", "Idx", 0, "OptID", "C_SCHEDULER_StartStream", "Stream", stream);
                Element param = TSXMLHelper.createElement(res, "Param", "TransMode", "AUTO");

                // The Password attribute is added only for a non-empty password, so null and ""
                // both send none.
                if (!TextUtils.isEmpty(si.mInPrivatePassword)) {
                    TSXMLHelper.addAttrs(param, "Password", si.mInPrivatePassword);
                }

                // The parent of C is the M root. OSets is attached there, beside the command
                // rather than inside it.
                Element msg = (Element) cmd.getParentNode();
                Element osets = TSXMLHelper.createElement(msg, "OSets");
                TSXMLHelper.createElement(osets, "Res", "OType", MCHelper.byte2Short((byte) -55), "OID", ri.mPuid, "Type", ri.mResType, "Idx", ri.mResIdx);

                Element[] p = { cmd };
                result = MCHelper.requestCommonResp(p, (byte) 5, null,
                        new String[] { "C_SCHEDULER_StartStream" }, mc);

                if (result != MCHelper.E_OK) {
                    break;
                }

                si.mIP = p[0].getAttribute("IP");
                // Port must be present and numeric. A missing Port throws NumberFormatException
                // out of the method after si.mIP has already been written.
                si.mPort = Integer
                        .parseInt(p[0].getAttribute("Port"));
                si.mToken = p[0].getAttribute("Token");
            }else{
                Element res = TSXMLHelper.createElement(cmd, "Res", "Type", ri.mResType, "Idx", ri.mResIdx, "OptID", "C_RES_StartStream_PullMode", "Stream", stream);
                Element param = TSXMLHelper.createElement(res, "Param");

                if (!TextUtils.isEmpty(si.mInPrivatePassword)) {
                    TSXMLHelper.addAttrs(param, "Password", si.mInPrivatePassword);
                }
                Element[] p = { cmd };
                // optID is null here, so the reply's OptID is not compared.
                result = MCHelper.requestCommonResp(p, (byte) -55, ri.getPuid(), null, mc);

                if (result != MCHelper.E_OK) {
                    break;
                }

                si.mIP = p[0].getAttribute("IP");
                si.mPort = Integer
                        .parseInt(p[0].getAttribute("Port"));
                si.mToken = p[0].getAttribute("Token");
                // UDPPort is optional. A missing or non-numeric value leaves si.mUDPPort as it
                // was.
                try{
                    si.mUDPPort = Integer.parseInt(p[0].getAttribute("UDPPort"));
                }catch (Exception ignore){
                }

            }
        }while(false);
        return result;
    }

    // Gets F_OA_Decoder for the OA resource at idx. After requestCommonResp, param[0] is the reply
    // Param, so its parent is the reply Res. The loop walks that Res's children to the first one
    // named Attr, then collects the text of each child under Attr's first child. A missing or
    // empty Attr adds nothing and still returns E_OK.
    public static int getAudioDecoders(TSChannel channel, String puid, int idx, List<String> decoders) throws IOException, ParserConfigurationException, SAXException, InterruptedException {
        Element res = generateCommonGETRoot(channel, "F_OA_Decoder", new ResInfo(puid, "OA", idx));
        Element[] param = {  res };
        int result = MCHelper.requestCommonResp(param, (byte) -55, puid,
                new String[] { "F_OA_Decoder" }, channel);
        if (result == MCHelper.E_OK){
            Element parent = (Element)param[0].getParentNode();
            Element attr = TSXMLHelper.getFirstChildElement(parent);
            while (attr != null && !"Attr".equals(attr.getNodeName())){
                attr = TSXMLHelper.getNextSibling(attr);
            }
            if (attr != null){
                Element its = TSXMLHelper.getFirstChildElement(attr);
                if (its != null) {
                    Element it = TSXMLHelper.getFirstChildElement(its);
                    while (it != null) {
                        decoders.add(it.getTextContent());
                        it = TSXMLHelper.getNextSibling(it);
                    }
                }
            }
        }
        return result;
    }
    // Generic getter. It sends a G request for OptID on resInfo's resource and stores the reply
    // Param's Value attribute in sConfig[0], which is left untouched on failure.
    public static int getPUConfig(TSChannel mMC, String[] sConfig, String OptID, ResInfo resInfo) throws ParserConfigurationException, InterruptedException, SAXException, IOException {
        Element res = generateCommonGETRoot(mMC, OptID, resInfo);
        Element[] param = { res };
        int result = MCHelper.requestCommonResp(param, (byte) -55, resInfo.getPuid(),
                new String[] { OptID }, mMC);
        if (result == MCHelper.E_OK){
            sConfig[0] = param[0].getAttribute("Value");
            Log.i("MCHelper", "value---->" + sConfig[0]);
        }

        return result;
    }

    // Stream-qualified variant. The Res element also carries a Stream attribute.
    public static int getPUConfig(TSChannel mMC, String[] sConfig, String OptID, ResInfo resInfo, int stream) throws ParserConfigurationException, InterruptedException, SAXException, IOException {
        Element res = generateCommonGETStream(mMC, OptID, resInfo, stream);
        Element[] param = { res };
        int result = MCHelper.requestCommonResp(param, (byte) -55, resInfo.getPuid(),
                new String[] { OptID }, mMC);
        if (result == MCHelper.E_OK){
            sConfig[0] = param[0].getAttribute("Value");
            Log.i("MCHelper", "value---->" + sConfig[0]);
        }

        return result;
    }

    // Reads an integer setting together with its range. A non-negative stream adds a Stream
    // attribute; a negative one omits it. Value comes from Param, and when the reply has an
    // element after Param, its Max, Min and Unit fill the rest. A missing or non-numeric Value,
    // Max or Min throws NumberFormatException to the caller.
    public static int getPUAttributeConfig(TSChannel mMC, AttributeValue attributeValue, String OptID, ResInfo resInfo, int stream) throws ParserConfigurationException, InterruptedException, SAXException, IOException {
        Element res;
        if (stream >= 0) {
            res = generateCommonGETStream(mMC, OptID, resInfo, stream);
        } else {
            res = generateCommonGETRoot(mMC, OptID, resInfo);
        }
        Element[] param = { res };
        int result = MCHelper.requestCommonResp(param, (byte) -55, resInfo.getPuid(),
                new String[] { OptID }, mMC);
        if (result == MCHelper.E_OK){
            attributeValue.Value = Integer.parseInt(param[0].getAttribute("Value"));
            // The element after Param is the attribute description. If it is absent, Max, Min and
            // Unit keep their previous values.
            Element attr = TSXMLHelper.getNextSibling(param[0]);
            if (attr != null) {
                attributeValue.Max = Integer.parseInt(attr.getAttribute("Max"));
                attributeValue.Min = Integer.parseInt(attr.getAttribute("Min"));
                attributeValue.Unit = attr.getAttribute("Unit");
            }

        }

        return result;
    }

    // Collects the text of every child element of the reply Param, in order, into sConfig. An
    // empty Param adds nothing but still returns E_OK.
    public static int getPUListConfig(TSChannel mMC, List<String> sConfig, String OptID, ResInfo resInfo) throws ParserConfigurationException, InterruptedException, SAXException, IOException {
        Element res = generateCommonGETRoot(mMC, OptID, resInfo);
        Element[] param = { res };
        int result = MCHelper.requestCommonResp(param, (byte) -55, resInfo.getPuid(),
                new String[] { OptID }, mMC);
        if (result == MCHelper.E_OK){
            Element firstElement = TSXMLHelper.getFirstChildElement(param[0]);
            if (firstElement != null) {
                sConfig.add(firstElement.getTextContent());
                Element nextElement = TSXMLHelper.getNextSibling(firstElement);
                while (nextElement != null) {
                    sConfig.add(nextElement.getTextContent());
                    nextElement = TSXMLHelper.getNextSibling(nextElement);
                }
            }
        }
        return result;
    }

    // Writes a list setting as one Addr child per entry, in list order, under a new Param of an S
    // (set) request. An empty list sends an empty Param.
    public static int setPUListConfig(TSChannel mMC, List<String> sConfig, String OptID, ResInfo resInfo) throws ParserConfigurationException, InterruptedException, SAXException, IOException {
        Element res = generateCommonSETRoot(mMC, OptID, resInfo);
        Element eParam = TSXMLHelper.createElement(res, "Param");
        for (String config : sConfig){
            Element eAddr = TSXMLHelper.createElement(eParam, "Addr");
            eAddr.setTextContent(config);
        }
        Element[] param = { res };
        int result = MCHelper.requestCommonResp(param, (byte) -55, resInfo.getPuid(),
                new String[] { OptID }, mMC);
        return result;
    }
    // Adds the reply Param's Value first, then the non-empty text of every "it" element at any
    // depth under the first child of the element after Param. ls[0] is therefore the current
    // value.
    public static int getPUList(TSChannel mMC, List<String> ls, String OptID, ResInfo resInfo) throws ParserConfigurationException, InterruptedException, SAXException, IOException {
        Element res = generateCommonGETRoot(mMC, OptID, resInfo);
        Element[] param = { res };
        int result = MCHelper.requestCommonResp(param, (byte) -55, resInfo.getPuid(),
                new String[] { OptID }, mMC);
        if (result == MCHelper.E_OK){
            ls.add(param[0].getAttribute("Value"));
            Element attr = TSXMLHelper.getNextSibling(param[0]);
            Element its = TSXMLHelper.getFirstChildElement(attr);
            if (its == null) {
                return result;
            }
            com.melraro.log.Log.d(MCHelper.class.getSimpleName(), "its---->" + its.getOwnerDocument().toString());
            // getElementsByTagName searches all descendants, not just direct children. Empty "it"
            // entries are skipped so they never reach ls.
            NodeList nodeList = its.getElementsByTagName("it");
            if (nodeList.getLength() > 0) {
                for (int i = 0; i<nodeList.getLength(); i++) {
                    String content = nodeList.item(i).getTextContent();
                    if (!content.equals(""))
                        ls.add(content);
                }
            }
        }

        return result;
    }

    // Stream-qualified form of getPUList, with the same ordering of Value first and then the "it"
    // entries.
    public static int getPUList(TSChannel mMC, List<String> ls, String OptID, ResInfo resInfo, int stream) throws ParserConfigurationException, InterruptedException, SAXException, IOException {
        Element res = generateCommonGETStream(mMC, OptID, resInfo, stream);
        Element[] param = { res };
        int result = MCHelper.requestCommonResp(param, (byte) -55, resInfo.getPuid(),
                new String[] { OptID }, mMC);
        if (result == MCHelper.E_OK){
            Element p = param[0];
            ls.add(p.getAttribute("Value"));
            Element attr = TSXMLHelper.getNextSibling(param[0]);
            Element its = TSXMLHelper.getFirstChildElement(attr);
            if (its != null) {
                NodeList nodeList = its.getElementsByTagName("it");
                if (nodeList.getLength() > 0) {
                    for (int i = 0; i<nodeList.getLength(); i++) {
                        String content = nodeList.item(i).getTextContent();
                        if (!content.equals(""))
                            ls.add(content);
                    }
                }
            } else {
                ls.add(p.getAttribute("Value"));
            }

        }

        return result;
    }
    // Sets one integer value through a Param Value attribute. Every exception, including
    // InterruptedException, is printed and turns into -3501, so nothing in the throws clause
    // actually leaves this method.
    public static int setPUConfig(TSChannel mMC, int Value, String OptID, ResInfo resInfo) throws ParserConfigurationException, InterruptedException, SAXException, IOException {

        int result = -3501;
        try {
            Element res = generateCommonSETRoot(mMC, OptID, resInfo);
            TSXMLHelper.createElement(res, "Param", "Value", Value);
            Element[] param = { res };
            result = MCHelper.requestCommonResp(param, (byte) -55, resInfo.getPuid(),
                    new String[] { OptID }, mMC);
        } catch (Exception e){
            e.printStackTrace();
        }

        return result;
    }

    // Stream-qualified string setter with the same -3501 fallback for any exception.
    public static int setPUConfig(TSChannel mMC, String Value, String OptID, ResInfo resInfo, int stream) throws ParserConfigurationException, InterruptedException, SAXException, IOException {
        int result = -3501;
        try {
            Element res = generateCommonSETStream(mMC, OptID, resInfo, stream);
            TSXMLHelper.createElement(res, "Param", "Value", Value);
            Element[] param = { res };
            result = MCHelper.requestCommonResp(param, (byte) -55, resInfo.getPuid(),
                    new String[] { OptID }, mMC);
        } catch (Exception e){
            e.printStackTrace();
        }

        return result;
    }

    // String setter without Stream, with the same -3501 fallback.
    public static int setPUConfig(TSChannel mMC, String Value, String OptID, ResInfo resInfo) throws ParserConfigurationException, InterruptedException, SAXException, IOException {
        int result = -3501;
        try {
            Element res = generateCommonSETRoot(mMC, OptID, resInfo);
            TSXMLHelper.createElement(res, "Param", "Value", Value);
            Element[] param = { res };
            result = MCHelper.requestCommonResp(param, (byte) -55, resInfo.getPuid(),
                    new String[] { OptID }, mMC);
        } catch (Exception e){
            e.printStackTrace();
        }

        return result;
    }

    // Asks the scheduler to transcode resource ri to one of three H264 presets and returns the
    // endpoint in si. stream 0 is 704*576 at bit rate 1000, 1 is 640*480 at 500, and 2 is 320*240
    // at 200. Any other stream returns 3002 at once without sending. Frame rate is 25 with profile
    // high on Jelly Bean and later, and 10 with baseline on older devices.
    public static int startTranscodeStream(TSChannel mc, ResInfo ri, StreamInfo si, int stream) throws IOException, ParserConfigurationException, SAXException, InterruptedException {
        int result = E_RESPONSE;
        do {
            Element cmd = generateCommonRoot("C", mc.getPriority(), mc.getEPID());

            Element res = TSXMLHelper.createElement(cmd, "Res", "Type", "ST", "Idx", 0, "OptID", "C_SCHEDULER_StartTranscodeStream");
            String resolution = "";
            int frameRate = 10;
            int bitRate = 1000;
            switch (stream) {
                case 0:
                    // Example: stream 1 on a Jelly Bean or newer device sends V_Resolution
                    // 640*480, V_BitRate 500, V_FrameRate 25 and V_Profile high.
                    resolution = String.format("%d*%d", 704, 576);
                    frameRate = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) ? 25 : 10;
                    bitRate = 1000;
                    break;
                case 1:
                    resolution = String.format("%d*%d", 640, 480);
                    frameRate = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) ? 25 : 10;
                    bitRate = 500;
                    break;
                case 2:
                    resolution = String.format("%d*%d", 320, 240);
                    frameRate = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) ? 25 : 10;
                    bitRate = 200;
                    break;
                default:
                    return 3002;
            }

            Element param = TSXMLHelper.createElement(res, "Param", "V_ProducerID", 1, "V_Alg", "H264", "V_Resolution", resolution, "V_BitRate", bitRate, "V_FrameRate", frameRate, "V_Profile", Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? "high" : "baseline");

            if (!TextUtils.isEmpty(si.mInPrivatePassword)) {
                TSXMLHelper.addAttrs(param, "Password", si.mInPrivatePassword);
            }

            Element msg = (Element) cmd.getParentNode();
            Element osets = TSXMLHelper.createElement(msg, "OSets");
            TSXMLHelper.createElement(osets, "Res", "OType", byte2Short((byte) -55), "OID", ri.mPuid, "Type", ri.mResType, "Idx", ri.mResIdx);

            Element[] p = {cmd};
            // Both the destination id and optID are null. The scheduler is reached by type 5
            // alone, and the reply's OptID is not checked.
            result = requestCommonResp(p, (byte) 5, null, null, mc);

            if (result != MCHelper.E_OK) {
                break;
            }

            si.mIP = p[0].getAttribute("IP");
            si.mPort = Integer.parseInt(p[0].getAttribute("Port"));
            si.mToken = p[0].getAttribute("Token");

            try {
                si.mUDPPort = Integer.parseInt(p[0].getAttribute("UDPPort"));
            } catch (Exception ignore) {
            }

        } while (false);
        return result;
    }


    // Starts an audio call to resource ri. On the scheduler route, the command Res must be ST
    // while the OSets entry names the real target. ri.mResType is therefore set to ST only while
    // the command is built and restored before OSets is written. The pull route addresses the
    // resource directly with C_OA_StartCall_PullMode. Reply IP, Port and Token go to si.
    public static int startCall(TSChannel mc,
                                ResInfo ri,
                                StreamInfo si, boolean pullMode)
            throws ParserConfigurationException, InterruptedException,
            SAXException, IOException {
        int result = E_RESPONSE;
        Element[] p;
        byte dstType;
        String dstId;
        if (mc.isPlatform() && !pullMode){
            String type = ri.mResType;
            ri.mResType = "ST";
            Element param = generateCommonCTLRoot(mc,
                    "C_SCHEDULER_StartCall", ri);
            if (!TextUtils.isEmpty(si.mInPrivatePassword)) {
                TSXMLHelper.addAttrs(param, "Password",
                        si.mInPrivatePassword);
            }
            // Restored before the OSets entry is built, so that entry carries the caller's real
            // resource type and the caller's ResInfo ends unchanged.
            ri.mResType = type;
            Element msg = param.getOwnerDocument()
                    .getDocumentElement();
            Element osets = TSXMLHelper.createElement(msg, "OSets");
            Element res = TSXMLHelper.createElement(osets, "Res",
                    "OType", MCHelper.byte2Short((byte) -55),
                    "OID", ri.mPuid, "Type", ri.mResType, "Idx",
                    ri.mResIdx);

            // p holds the OSets Res, but sending serializes the whole document, so the command,
            // password and target all go out together.
            p = new Element[]{res};
            dstType = 5;
            dstId = null;
        } else {
            Element param = generateCommonCTLRoot(mc,
                    "C_OA_StartCall_PullMode", ri);
            if (!TextUtils.isEmpty(si.mInPrivatePassword)) {
                TSXMLHelper.addAttrs(param, "Password",
                        si.mInPrivatePassword);
            }

            p = new Element[]{param};
            dstType = -55;
            dstId = ri.getPuid();
        }
        result = requestCommonResp(p, dstType, dstId, null, mc);

        do {
            if (result != E_OK) {
                break;
            }
            si.mIP = p[0].getAttribute("IP");
            si.mPort = Integer.parseInt(p[0].getAttribute("Port"));
            si.mToken = p[0].getAttribute("Token");
        } while (false);
        return result;
    }


    // Talk counterpart of startCall. It uses the same two routes, the same temporary ST swap of
    // ri.mResType and the same reply fields; only the option names differ.
    public static int startTalk(TSChannel mc,
                                ResInfo ri,
                                StreamInfo si, boolean pullMode)
            throws ParserConfigurationException, InterruptedException,
            SAXException, IOException {
        int result = E_RESPONSE;
        Element[] p;
        byte dstType;
        String dstId;

        if (mc.isPlatform() && !pullMode){
            String type = ri.mResType;
            ri.mResType = "ST";
            Element param = generateCommonCTLRoot(mc,
                    "C_SCHEDULER_StartTalk", ri);
            if (!TextUtils.isEmpty(si.mInPrivatePassword)) {
                TSXMLHelper.addAttrs(param, "Password",
                        si.mInPrivatePassword);
            }
            ri.mResType = type;
            Element msg = param.getOwnerDocument()
                    .getDocumentElement();
            Element osets = TSXMLHelper.createElement(msg, "OSets");
            Element res = TSXMLHelper.createElement(osets, "Res",
                    "OType", MCHelper.byte2Short((byte) -55),
                    "OID", ri.mPuid, "Type", ri.mResType, "Idx",
                    ri.mResIdx);
            p = new Element[]{res};
            dstType = 5;
            dstId = null;
        } else {
            Element param = generateCommonCTLRoot(mc,
                    "C_OA_StartTalk_PullMode", ri);
            if (!TextUtils.isEmpty(si.mInPrivatePassword)) {
                TSXMLHelper.addAttrs(param, "Password",
                        si.mInPrivatePassword);
            }

            p = new Element[]{param};
            dstType = -55;
            dstId = ri.getPuid();
        }

        result = requestCommonResp(p, dstType, dstId, null, mc);
        do {
            if (result != E_OK) {
                break;
            }
            si.mIP = p[0].getAttribute("IP");
            si.mPort = Integer.parseInt(p[0].getAttribute("Port"));
            si.mToken = p[0].getAttribute("Token");
        } while (false);
        return result;
    }



    // Replays a stored file with pull mode off. The overload still switches to pull mode for a
    // non-platform channel.
    public static int voidFile(TSChannel mc, StoredFileInfo sfi, StreamInfo si) throws ParserConfigurationException, InterruptedException, SAXException, IOException {
        return voidFile(mc, sfi, si, false);
    }
    // Starts playback of a stored file by one of three routes. Cloud files go to type 14: by time
    // range (C_CSS_VODTime, IV target in OSets) when bTime is set, otherwise by ID and path
    // (C_CSS_VODFile). Both cloud routes send si's IP, Port and Token. Device files use
    // C_SG_VODFile_PullMode to the unit (type -55), or a scheduler OpenChannel wrapping a
    // push-mode request (type 5).
    public static int voidFile(TSChannel mc, StoredFileInfo sfi, StreamInfo si, boolean pullMode) throws ParserConfigurationException, InterruptedException, SAXException, IOException {
        int result = E_RESPONSE;

        // The scheduler route is taken only on a platform channel; any other channel is forced
        // into pull mode.
        if (!mc.isPlatform()){
            pullMode = true;
        }

        Element param;
        if (sfi.mInCloud) {
            if (sfi.bTime){
                param = generateCommonCTLRoot(mc, "C_CSS_VODTime", new ResInfo(sfi.mSrcPuid, "ST", sfi.mSrcResIdx));
                Element msg = param.getOwnerDocument().getDocumentElement();
                TSXMLHelper.addAttrs(param, "Begin", sfi.mBeginUTCSecond, "End", sfi.mEndUTCSecond, "IP", si.mIP, "Port", si.mPort, "Token", si.mToken);
                Element osets = TSXMLHelper.createElement(msg, "OSets");
                TSXMLHelper.createElement(osets, "Res", "OType", byte2Short((byte) -55), "OID", sfi.mSrcPuid, "Type", "IV", "Idx", sfi.mSrcResIdx);
            }else {
                param = generateCommonCTLRoot(mc, "C_CSS_VODFile", new ResInfo(null, "ST", 0));
                // Pathname joins mPath and mName with no separator, so the separator must come
                // from mPath: "/rec/" plus "a.mp4" gives "/rec/a.mp4".
                TSXMLHelper.addAttrs(param, "ID", sfi.mID, "Pathname", String.format("%s%s", sfi.mPath, sfi.mName), "Speed", 0,
                        "Direction", 1, "Start", sfi.mOffset, "Duration", 0, "IP", si.mIP, "Port", si.mPort, "Token", si.mToken);
            }
        } else if (pullMode){
            // The ResInfo contributes only type SG and index 0 to the command. The unit is chosen
            // by the destination id passed when sending.
            param = generateCommonCTLRoot(mc, "C_SG_VODFile_PullMode", new ResInfo(null, "SG", 0));
            TSXMLHelper.addAttrs(param, "Name", sfi.mPath + sfi.mName, "Direction", 1, "StartTime", sfi.mOffset);
            if (!TextUtils.isEmpty(si.mInPrivatePassword)) {
                TSXMLHelper.addAttrs(param, "Password", si.mInPrivatePassword);
            }
        } else {
            param = generateCommonCTLRoot(mc, "C_SCHEDULER_OpenChannel", new ResInfo(null, "ST", 0));
            Element msg = param.getOwnerDocument().getDocumentElement();
            Element osets = TSXMLHelper.createElement(msg, "OSets");
            // The push-mode request is nested inside the OpenChannel message as an OSets Res for
            // the storage unit. param is rebound to that nested Param, so Name, StartTime and
            // Password are written there and not on the OpenChannel Param.
            Element res = TSXMLHelper.createElement(osets, "Res", "OType", byte2Short((byte) -55), "OID", sfi.mDstPuid, "Type", "SG", "Idx", 0, "OptID", "C_SG_VODFile_PushMode");
            param = TSXMLHelper.createElement(res, "Param");
            TSXMLHelper.addAttrs(param, "Name", sfi.mPath + sfi.mName, "Direction", 1, "StartTime", sfi.mOffset);
            if (!TextUtils.isEmpty(si.mInPrivatePassword)) {
                TSXMLHelper.addAttrs(param, "Password", si.mInPrivatePassword);
            }
        }
        Element[] p = { param };

        byte type;
        if (sfi.mInCloud){
            type = 14;
        } else if (pullMode) {
            type = -55;
        } else {
            type = 5;
        }

        // The destination id is the source PUID for cloud files and the destination PUID
        // otherwise. A one-slot optID holding null makes parseCommonResponse record the reply's
        // OptID instead of checking it.
        result = requestCommonResp(p, type, sfi.mInCloud ? sfi.mSrcPuid : sfi.mDstPuid, new String[]{null}, mc);
        do {
            if (result != E_OK) {
                break;
            }

            // Device playback returns the stream endpoint in si. Cloud playback returns only an
            // ID, which is stored only when the caller's record had none.
            if (!sfi.mInCloud) {
                si.mIP = p[0].getAttribute("IP");
                si.mPort = Integer.parseInt(p[0].getAttribute("Port"));
                si.mToken = p[0].getAttribute("Token");
            } else {
                Element mParam = p[0];
                if(TextUtils.isEmpty(sfi.mID)){
                    sfi.mID = mParam.getAttribute("ID");
                }
            }
        } while (false);
        return result;
    }

    // Requests a pull-mode download of mPath plus mName, starting at Offset 0 with Length "-1",
    // from the unit that holds it. The transfer endpoint is written into si.
    public static int downLoadFilePullMode(TSChannel mc, StoredFileInfo sfi, StreamInfo si)
            throws ParserConfigurationException,
            InterruptedException, SAXException, IOException{
        int result = E_RESPONSE;

        Element param = generateCommonCTLRoot(mc, "C_SG_DownLoadFile_PullMode", new ResInfo(null, "SG", 0));
        TSXMLHelper.addAttrs(param, "Name", sfi.mPath + sfi.mName, "Offset", 0, "Length", "-1");
        if (!TextUtils.isEmpty(si.mInPrivatePassword)) {
            TSXMLHelper.addAttrs(param, "Password", si.mInPrivatePassword);
        }

        Element[] p = { param };
        byte type;
        type = -55;

        result = requestCommonResp(p, type, sfi.mInCloud ? sfi.mSrcPuid : sfi.mDstPuid, new String[]{null}, mc);

        do {
            if (result != E_OK) {
                break;
            }

            si.mIP = p[0].getAttribute("IP");
            si.mPort = Integer.parseInt(p[0].getAttribute("Port"));
            si.mToken = p[0].getAttribute("Token");

        } while (false);
        return result;
    }

    // Sends control option OptID with an ID parameter to resInfo's unit and returns the channel's
    // send code without waiting for a reply.
    public static int setPlayCMD(TSChannel mMC, String Value, String OptID, ResInfo resInfo) throws ParserConfigurationException, InterruptedException, SAXException, IOException {
        Element cmd = generateCommonCTLRoot(mMC, OptID, resInfo);
        TSXMLHelper.createElement(cmd, "Param", "ID", Value);
        return requestNoResp(cmd, (byte) -55, resInfo.getPuid(), mMC);
    }

    // Asks the scheduler for an endpoint and two tokens and stores IP, Port, UDPPort, Token1 and
    // Token2 in bundle under those keys. A missing or non-numeric UDPPort is stored as 0. A bad
    // Port throws NumberFormatException after IP is already in the bundle.
    public static int requestTokenPair(TSChannel channel, Bundle bundle) throws ParserConfigurationException, InterruptedException, SAXException, IOException {
        int result = E_RESPONSE;
        // Only type ST and index 0 reach the command. The PUID of this ResInfo is never read,
        // because the request goes to type 5 with no id.
        ResInfo ri = new ResInfo("","ST", 0);
        Element param = generateCommonCTLRoot(channel, "C_SCHEDULER_RequestTokenPair", ri);
        Element[] p = { param };
        result = requestCommonResp(p, (byte) 5, null, new String[]{"C_SCHEDULER_RequestTokenPair"}, channel);
        do {
            if (result != E_OK) {
                break;
            }
            bundle.putString("IP", p[0].getAttribute("IP"));
            bundle.putInt("Port", Integer.parseInt(p[0].getAttribute("Port")));
            try{
                bundle.putInt("UDPPort", Integer.parseInt(p[0].getAttribute("UDPPort")));
            } catch (Exception e){
                bundle.putInt("UDPPort", 0);
            }

            bundle.putString("Token1", p[0].getAttribute("Token1"));
            bundle.putString("Token2", p[0].getAttribute("Token2"));
        } while (false);
        return result;
    }

    // Fetches the latest fix for every entry in datas with one request to type 33, one OSets Res
    // of type GPS per PUID. Each reply entry is matched by PUID and updated in place. Matched
    // objects are then moved to the end of the list in reply order, while unmatched ones stay at
    // the front. Example: datas A, B, C with a reply for C then A ends as B, C, A.
    public static int queryLastGPSData(TSChannel channel,  ArrayList<GPSDataInfo> datas) throws ParserConfigurationException, InterruptedException, SAXException, IOException {
        int result = E_RESPONSE;

        Element param = generateCommonCTLRoot(channel, "C_GS_QueryLastGPSData", new ResInfo(null, "ST", 0));
        Element msg = param.getOwnerDocument().getDocumentElement();
        Element  osets = TSXMLHelper.createElement(msg, "OSets");
        for(GPSDataInfo data : datas){
            TSXMLHelper.createElement(osets, "Res", "OType", byte2Short((byte) -55), "OID", data.mPuid, "Type", "GPS", "Idx", 0);
        }
        // p starts at the M root. After a successful call it is the reply Param, whose children
        // are the per-unit entries.
        Element[] p = { msg };
        result = requestCommonResp(p, (byte) 33, null, new String[]{"C_GS_QueryLastGPSData"}, channel);
        do {
            if (result != MCHelper.E_OK) {
                break;
            }
            Element res = TSXMLHelper.getFirstChildElement(p[0]);
            ArrayList<GPSDataInfo> newArray = new ArrayList<GPSDataInfo>();
            while(res != null) {
                GPSDataInfo data = initGpsDataInfo(res, datas);
                if(data != null){
                    datas.remove(data);
                    newArray.add(data);
                }
                res = TSXMLHelper.getNextSibling(res);
            }
            datas.addAll(newArray);
        } while (false);

        return result;
    }

    // Sends control option optID aimed at peerUnit's ST resource through type 12. It uses the same
    // ST 0 command plus OSets target layout as the scheduler requests and returns only the status
    // code.
    public static int sendlineSMS(TSChannel channel, PeerUnit peerUnit, String optID) throws ParserConfigurationException, InterruptedException, SAXException, IOException {
        int result = E_RESPONSE;

        Element param = generateCommonCTLRoot(channel, optID, new ResInfo(null, "ST", 0));
        Element msg = param.getOwnerDocument().getDocumentElement();
        Element  osets = TSXMLHelper.createElement(msg, "OSets");

        TSXMLHelper.createElement(osets, "Res", "OType", byte2Short((byte) -55), "OID", peerUnit.mPuid, "Type", "ST", "Idx", 0);

        Element[] p = { msg };
        result = requestCommonResp(p, (byte) 12, null, new String[]{optID}, channel);
        return result;
    }

    // Gets C_IV_GetThumbnail from resource ri and wraps the Base64-decoded Data attribute in a
    // ByteBuffer in imgBuffer[0]. If Data fails to decode, a successful exchange still returns
    // E_RESPONSE and imgBuffer is left as it was.
    @TargetApi(Build.VERSION_CODES.FROYO)
    public static int requestThumbnail(TSChannel channel, ResInfo ri, ByteBuffer[] imgBuffer) throws ParserConfigurationException, InterruptedException, SAXException, IOException {
        int result = E_RESPONSE;

        Element p = generateCommonCTLRoot(channel, "C_IV_GetThumbnail", ri);
        Element[] param = { p };
        result = requestCommonResp(param, (byte) -55, ri.mPuid, null, channel);
        do{
            if (result != E_OK){
                break;
            }
            try {
                imgBuffer[0] = ByteBuffer.wrap(Base64.decode(param[0].getAttribute("Data"), Base64.DEFAULT));
            } catch (Exception e){
                result = E_RESPONSE;
            }
        } while (false);

        return result;
    }
    // Updates the first entry in datas whose PUID equals the reply's PUID from the reply's first
    // child element, and returns null when none matches. Every attribute must parse. A bad number
    // throws and aborts the whole queryLastGPSData pass, after earlier entries have already been
    // updated.
    private static GPSDataInfo initGpsDataInfo(Element res, ArrayList<GPSDataInfo> datas){
        String puid = res.getAttribute("PUID");
        Element gps = TSXMLHelper.getFirstChildElement(res);
        for (GPSDataInfo info : datas){
            if(info.mPuid.equals(puid)){
                info.mLng = Double.parseDouble(gps.getAttribute("Longitude"));
                info.mLat = Double.parseDouble(gps.getAttribute("Latitude"));
                info.mBearing = Float.parseFloat(gps.getAttribute("Bearing"));
                info.mSpeed = Float.parseFloat(gps.getAttribute("Speed"));
                info.mAlt = Integer.parseInt(gps.getAttribute("Altitude"));
                info.mState = Integer.parseInt(gps.getAttribute("State"));
                info.mMaxSpeed = Integer.parseInt(gps.getAttribute("MaxSpeed"));
                info.mMinSpeed = Integer.parseInt(gps.getAttribute("MinSpeed"));
                info.mUTC = Long.parseLong(gps.getAttribute("UTC"));
                return info;
            }
        }
        return null;
    }
    // Asks whether the named extension application is supported and stores the integer text of the
    // reply's first child in supported[0]. Non-numeric text throws NumberFormatException.
    public static int isSuppExApp(TSChannel mc, String appName, int[] supported)
            throws ParserConfigurationException, InterruptedException, SAXException, IOException {
        Element cmd = generateCustomRoot("C", "C_CAS_QueryIsSuppExApp");
        Element app = TSXMLHelper.createElement(cmd, "ExAppName");
        TSXMLHelper.createText(app, appName);
        Element[] param = {
                cmd
        };
        int result = requestCustomResp(param, "C_CAS_QueryIsSuppExApp", mc);

        if (result != E_OK) {
            return result;
        }

        Element isSupp = TSXMLHelper.getFirstChildElement(param[0]);
        int value = Integer.parseInt(getNodeVal(isSupp));
        supported[0] = value;
        return result;
    }
    // Loads the resource tree of the unit at the other end of mc with a G request for
    // F_ST_ResDescSets and no destination id. The station element's Name and Desc fill pu. Each
    // child resource of a known type is added under pu's lock, parented to it, and given pu's PUID
    // and online flag. Unknown types are skipped because element2puRes returns null.
    public static int initPURes(PeerUnit pu, TSChannel mc)
            throws ParserConfigurationException, InterruptedException,
            SAXException, IOException {
        Element root = generateCommonGETRoot(mc, "F_ST_ResDescSets",
                new ResInfo(null, "ST", 0));
        final Element[] p = { root };

        int result = requestCommonResp(p, (byte) -55, null, null, mc);

        if (result != E_OK) {
            return result;
        }

        Element station = TSXMLHelper.getFirstChildElement(p[0]);
        pu.mName = station.getAttribute("Name");
        pu.mDesc = station.getAttribute("Desc");
        Element res = TSXMLHelper.getFirstChildElement(station);

        synchronized (pu) {
            while (res != null) {
                PeerUnitRes pr = element2puRes(res, pu.getPuid(), pu.mOnline);
                if (pr != null) {
                    pu.mID2Children.put(pr.id(), pr);
                    pr.mParent = pu;
                }
                res = TSXMLHelper.getNextSibling(res);
            }
        }

        return E_OK;
    }

    // Sets a resource's name and description and, in the same message, pushes the name as overlay
    // text to IV 0 through F_IV_TextAdd on a second Res. The returned code reflects only the first
    // reply Res, because parseCommonResponse reads Error and OptID from the first Res and expects
    // F_RES_Desc.
    public static int setRES_Desc(TSChannel mc, ResInfo sg, ResDesc desc) throws ParserConfigurationException, InterruptedException, SAXException, IOException{
        Element res = generateCommonSETRoot(mc, "F_RES_Desc", sg);
        Element eParm = TSXMLHelper.createElement(res, "Param");
        TSXMLHelper.createElement(eParm, "Res", "Name", desc.mName, "Desc", desc.mDesc, "Enable", 1, "Usable", 1);

        // The second Res is a sibling of the first inside the same C command. Passing it as param
        // still sends both, since the whole document is serialized.
        res = TSXMLHelper.createSiblingElement(res, "Res", "Type", "IV", "Idx", 0, "OptID", "F_IV_TextAdd");
        TSXMLHelper.createElement(res, "Param", "Value", desc.mName);


        Element[] param = {
                res
        };
        int result = requestCommonResp(param, (byte) -55, sg.getPuid(),
                new String[] { "F_RES_Desc" }, mc);
        return result;
    }

    // Reads the resource descriptions and copies the Name and Desc of the reply Param's first
    // child into desc.
    public static int getRESDesc(TSChannel mc, ResInfo sg, ResDesc desc) throws ParserConfigurationException, InterruptedException, SAXException, IOException{
        Element res = generateCommonGETRoot(mc, "F_ST_ResDescSets", sg);
        Element[] param = {
                res
        };
        int result = requestCommonResp(param, (byte) -55, sg.getPuid(),
                new String[] { "F_ST_ResDescSets" }, mc);
        if (result != E_OK) {
            return result;
        }
        Element station = TSXMLHelper.getFirstChildElement(param[0]);
        desc.mName =station.getAttribute("Name");
        desc.mDesc = station.getAttribute("Desc");

        return result;
    }

    // Two-step overlay. C_IV_CustomAdd_Create places overlay addID at the given region and
    // position, and C_IV_CustomAdd_Update then sets its text. Neither step waits for a reply, so
    // E_OK means both commands were handed to the channel.
    public static int customAddText(TSChannel mc, String puid, int resIdx, String addID, String xPos, String yPos, String aLignRegion, String textAdd, int stream){
        int resultAdd = E_RESPONSE;

        try {
            Element cmd = generateCommonRoot("C", mc.getPriority(), mc.getEPID());
            Element res = TSXMLHelper.createElement(cmd, "Res", "Type", "IV", "Idx", resIdx, "OptID", "C_IV_CustomAdd_Create", "Stream", stream);
            TSXMLHelper.createElement(res, "Param", "AddID", addID, "AlignRegion", aLignRegion, "XPos", xPos, "YPos", yPos);
            resultAdd = requestNoResp(cmd, (byte) -55, puid, mc);

            // The update is sent only if the create command went out; a failed send returns its
            // code and skips the text.
            if (resultAdd != E_OK){
                return resultAdd;
            }

            cmd = generateCommonRoot("C", mc.getPriority(), mc.getEPID());
            res = TSXMLHelper.createElement(cmd, "Res", "Type", "IV", "Idx", resIdx, "OptID", "C_IV_CustomAdd_Update", "Stream", stream);
            TSXMLHelper.createElement(res, "Param", "AddID", addID, "TextAdd", textAdd);

            resultAdd = requestNoResp(cmd, (byte) -55, puid, mc);
        } catch (IOException e) {
            e.printStackTrace();
            resultAdd = E_RESPONSE;
        } catch (SAXException e) {
            e.printStackTrace();
            resultAdd = E_RESPONSE;
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            resultAdd = E_RESPONSE;
        }
        return resultAdd;
    }

    // Removes overlay addID from the IV resource. Stream is sent on the Param here, not on the Res
    // as in customAddText.
    public static int destroyAddText(TSChannel mc, String puid, int resIdx, String addID, int stream){
        int result = E_RESPONSE;
        try {
            Element cmd = generateCommonRoot("C", mc.getPriority(), mc.getEPID());

            Element res = TSXMLHelper.createElement(cmd, "Res", "Type", "IV", "Idx", resIdx, "OptID", "C_IV_CustomAdd_Destroy");
            TSXMLHelper.createElement(res, "Param", "AddID", addID, "Stream", stream);

            result = requestNoResp(cmd, (byte) -55, puid, mc);

        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        return result;
    }

    // Starts manual recording of camera resIdx on the storage resource with the same index, with
    // Duration 0, without awaiting a reply.
    public static int SGStartRecord(TSChannel mc, String puid, int resIdx){
        int result = E_RESPONSE;
        try {
            Element cmd = generateCommonRoot("C", mc.getPriority(), mc.getEPID());

            Element res = TSXMLHelper.createElement(cmd, "Res", "Type", "SG", "Idx", resIdx, "OptID", "C_SG_StartRecord");
            TSXMLHelper.createElement(res, "Param", "IVIdx", resIdx, "Duration", 0, "Reason", "Manual" );

            result = requestNoResp(cmd, (byte) -55, puid, mc);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        return result;
    }

    // Stops recording of camera resIdx on the storage resource with the same index; like the start
    // call, it is fire-and-forget.
    public static int SGStopRecord(TSChannel mc, String puid, int resIdx){
        int result = E_RESPONSE;
        try {
            Element cmd = generateCommonRoot("C", mc.getPriority(), mc.getEPID());

            Element res = TSXMLHelper.createElement(cmd, "Res", "Type", "SG", "Idx", resIdx, "OptID", "C_SG_StopRecord");
            TSXMLHelper.createElement(res, "Param", "IVIdx", resIdx);

            result = requestNoResp(cmd, (byte) -55, puid, mc);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        return result;
    }

    // Requests a single manual snapshot (Num 1, Interval 0) of camera resIdx on the storage
    // resource with the same index.
    public static int SGStartSnapshot(TSChannel mc, String puid, int resIdx){
        int result = E_RESPONSE;
        try {
            Element cmd = generateCommonRoot("C", mc.getPriority(), mc.getEPID());

            Element res = TSXMLHelper.createElement(cmd, "Res", "Type", "SG", "Idx", resIdx, "OptID", "C_SG_StartSnapshot");
            TSXMLHelper.createElement(res, "Param", "IVIdx", resIdx, "Num", 1, "Interval", 0, "Reason", "Manual" );

            result = requestNoResp(cmd, (byte) -55, puid, mc);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        return result;
    }

    // Sends C_ST_StartIA with IVIdx resIdx. The Res itself always targets ST index 0.
    public static int STStartIA(TSChannel mc, String puid, int resIdx){
        int result = E_RESPONSE;
        try {
            Element cmd = generateCommonRoot("C", mc.getPriority(), mc.getEPID());

            Element res = TSXMLHelper.createElement(cmd, "Res", "Type", "ST", "Idx", 0, "OptID", "C_ST_StartIA");
            TSXMLHelper.createElement(res, "Param", "IVIdx", resIdx);

            result = requestNoResp(cmd, (byte) -55, puid, mc);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        return result;
    }

    // Sends C_ST_StopIA to ST 0 with no Param and no input index.
    public static int STStopIA(TSChannel mc, String puid){
        int result = E_RESPONSE;
        try {
            Element cmd = generateCommonRoot("C", mc.getPriority(), mc.getEPID());

            TSXMLHelper.createElement(cmd, "Res", "Type", "ST", "Idx", 0, "OptID", "C_ST_StopIA");

            result = requestNoResp(cmd, (byte) -55, puid, mc);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        return result;
    }

    // Plays FullName on ST 0; Loop is passed through unchanged.
    public static int PlayTipSound(TSChannel mc, String puid, String fullName, int loop){
        int result = E_RESPONSE;
        try {
            Element cmd = generateCommonRoot("C", mc.getPriority(), mc.getEPID());

            Element res = TSXMLHelper.createElement(cmd, "Res", "Type", "ST", "Idx", 0, "OptID", "C_ST_PlayTipSound");
            TSXMLHelper.createElement(res, "Param", "FullName", fullName, "Loop", loop);

            result = requestNoResp(cmd, (byte) -55, puid, mc);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        return result;
    }

    // Sends C_ST_StopTipSound to ST 0 with no Param.
    public static int StopTipSound(TSChannel mc, String puid){
        int result = E_RESPONSE;
        try {
            Element cmd = generateCommonRoot("C", mc.getPriority(), mc.getEPID());

            TSXMLHelper.createElement(cmd, "Res", "Type", "ST", "Idx", 0, "OptID", "C_ST_StopTipSound");

            result = requestNoResp(cmd, (byte) -55, puid, mc);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        return result;
    }
    // Reads the PUID of the unit at the other end of mMC through F_ST_PUID with no destination id
    // and stores the reply Value in pu.mPuid. pu is untouched on failure.
    public static int initPUID(PeerUnit pu, MC mMC) throws ParserConfigurationException, InterruptedException, SAXException, IOException{
        Element res = generateCommonGETRoot(mMC, "F_ST_PUID", new ResInfo("", "ST", 0));
        Element[] param = {
                res
        };

        int result = MCHelper.requestCommonResp(param, (byte) -55, null, null, mMC);

        if (result != E_OK) {
            return result;
        }

        pu.mPuid = param[0].getAttribute("Value");

        return E_OK;
    }

    // Core round trip for common requests. It serializes the document that owns param[0], sends
    // it, and on channel success hands the reply to parseCommonResponse. On success param[0]
    // becomes the reply's Param; on any failure it keeps the request element. optID null skips the
    // OptID check. A one-slot array holding null records the reply's OptID. A non-null value must
    // match or -2 is returned.
    public static int requestCommonResp(Element[] param, byte dstType,
                                        String dstID, String[] optID, TSChannel mc)
            throws InterruptedException, ParserConfigurationException, SAXException, IOException {
        int result;
        Element cmd = param[0];
        String[] msg = new String[] { TSXMLHelper.node2string(cmd
                .getOwnerDocument()) };
        // A nonzero channel code is returned as is and logged, without any parsing.
        result = mc.requestWithResponse(dstType, dstID, msg);
        if (result == E_OK) {
            result = parseCommonResponse(msg[0], optID, param);
            Log.d(MCHelper.class.getSimpleName(), TSXMLHelper.node2string(param[0]));
        } else {
            com.melraro.log.Log.w(MCHelper.class.getSimpleName(), "RESPONSE ERROR:" + result);
        }
        return result;
    }

    // Sends a body the caller built. msgBody[0] is replaced by the reply, and no parsing or code
    // check happens here.
    public static int requestRawResp(String[] msgBody, byte dstType, String dstID, TSChannel channel) throws IOException, InterruptedException {
        return channel.requestWithResponse(dstType, dstID, msgBody);
    }

    // Raw fire-and-forget send; the result is the channel's send code.
    public static int requestRawMsgNoResp(String msgBody, byte dstType, String dstID, TSChannel channel) throws IOException, InterruptedException {
        return channel.sendRequestNoResponse(dstType, dstID, msgBody);
    }

    // Returns the first error in a reply: -1 if the root is not M, otherwise C's SPError,
    // otherwise the first Res's Error. A missing or non-numeric code gives -1, and so does any XML
    // parse failure. The body is logged whenever iError holds a nonzero code as the method leaves.
    public static int parseRespError(String msgBody){
        int iError = 0;
        try {
            Element root = TSXMLHelper.parseXML(msgBody);
            if (!"M".equals(root.getTagName())) {
                iError =  -1;
            }
            else {
                Element cmd = TSXMLHelper.getFirstChildElement(root);
                String errorCode = cmd.getAttribute("SPError");
                iError = Integer.parseInt(errorCode);
                if (iError == 0){
                    Element res = TSXMLHelper.getFirstChildElement(cmd);
                    errorCode = res.getAttribute("Error");
                    if (errorCode != null){
                        iError = Integer.parseInt(errorCode);
                    }
                }
            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            return -1;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        } catch (SAXException e) {
            e.printStackTrace();
            return -1;
        } catch (NumberFormatException ex){
            ex.printStackTrace();
            return -1;
        } finally {
            if (iError != 0){
                com.melraro.log.Log.println(msgBody);
            }
        }

        return iError;
    }
    // Round trip for custom requests. It logs the request and sends it to type 3 with no id. On
    // success it parses with parseCustomResp, which replaces cmd[0] with the reply's C element
    // once its OptID matches optID and SPError is 0.
    public static int requestCustomResp(Element[] cmd, String optID, TSChannel mc) throws IOException, SAXException, ParserConfigurationException, InterruptedException {
        int result;
        String[] msg = new String[] { TSXMLHelper.node2string(cmd[0]
                .getOwnerDocument()) };

        com.melraro.log.Log.i(MCHelper.class.getSimpleName(), "REQUEST:" + msg[0]);

        result = mc.requestWithResponse((byte) 3, null, msg);

        if (result == E_OK) {
            com.melraro.log.Log.i(MCHelper.class.getSimpleName(), "RESPONSE:" + msg[0]);
            result = parseCustomResp(msg[0], optID, cmd);
        } else {
            com.melraro.log.Log.w(MCHelper.class.getSimpleName(), "RESPONSE ERROR:" + result);
        }

        return result;
    }
    //------------------- Send RES cmd without response
    public static int requestNoResp(Element cmd, byte dstType, String dstID, TSChannel mc)
            throws IOException, SAXException, ParserConfigurationException {

        // Serializes the whole owner document, so callers may pass any element of the message.
        // Returns the channel's send code without waiting for a reply.
        String msgBody = TSXMLHelper.node2string(cmd.getOwnerDocument());

        Log.i(MCHelper.class.getSimpleName(), "REQUEST_NO_RESP:" + msgBody);

        return mc.sendRequestNoResponse(dstType, dstID, msgBody);
    }

    // Builds a file record from Name, Path, Size, Begin and End; the last three must be decimal
    // longs. Platform entries carry one Reason attribute plus source PUID, ResIdx and ID and are
    // marked in-cloud. Device entries collect each child element's text as a reason and leave
    // source and destination to the caller.
    private static StoredFileInfo createStoredFile(Element file, boolean fromPlatform) {
        StoredFileInfo sfi = new StoredFileInfo();
        sfi.mName = file.getAttribute("Name");
        sfi.mPath = file.getAttribute("Path");
        sfi.mSize = Long.parseLong(file.getAttribute("Size"));
        sfi.mBeginUTCSecond = Long.parseLong(file.getAttribute("Begin"));
        sfi.mEndUTCSecond = Long.parseLong(file.getAttribute("End"));
        if(fromPlatform) {
            sfi.mInCloud = true;
            sfi.mReasons.add(file.getAttribute("Reason"));
            sfi.mSrcPuid = file.getAttribute("PUID");
            sfi.mSrcResType = "IV";
            sfi.mSrcResIdx = Integer.parseInt(file.getAttribute("ResIdx"));
            sfi.mID = file.getAttribute("ID");
        }else{
            sfi.mInCloud = false;
            Element reason = TSXMLHelper.getFirstChildElement(file);
            while (reason != null) {
                sfi.mReasons.add(TSXMLHelper.getNodeVal(reason));

                reason = TSXMLHelper.getNextSibling(reason);
            }
        }
        return sfi;
    }

    // Group list entries and group nodes share one element shape. isNode decides whether Index is
    // the group index or the node index. Example: Index 3 gives mIndex 3 and mNodeIndex 0 for a
    // group, but mIndex 0 and mNodeIndex 3 for a node, whose mIndex the caller then overwrites.
    private static PUGroup createPUGroup(Element ele, boolean isNode) {
        PUGroup pg = new PUGroup();
        pg.mName = ele.getAttribute("Name");
        pg.mIndex = isNode ? 0 : Integer.parseInt(ele
                .getAttribute("Index"));
        pg.mNodeIndex = isNode ? Integer.parseInt(ele
                .getAttribute("Index")) : 0;
        pg.mRefreshInterval = ele.getAttribute("RefreshInterval");
        pg.mRefreshTime = ele.getAttribute("RefreshTime");
        return pg;
    }

    // Idx must be numeric. The resource keeps its own PUID from the reply, not the group's, and
    // only "1" counts as enabled.
    private static InputVideo createPUGroupRes(Element ele) {
        InputVideo iv = new InputVideo();
        iv.mName = ele.getAttribute("Name");
        iv.mPuid = ele.getAttribute("PUID");
        iv.mResIdx = Integer.parseInt(ele.getAttribute("Idx"));
        iv.mDesc = ele.getAttribute("Description");
        iv.mEnable = "1".equals(ele.getAttribute("Enable"));
        return iv;
    }

    // Reads a byte as unsigned so it can be written as a positive OType. 0 to 127 are unchanged
    // and negatives gain 256, so -55 becomes 201 and -1 becomes 255.
    static short byte2Short(byte value) {
        return value >= 0 ? value : (short) (value + 256);
    }

    // Stream 0 is written on every control command built through this overload.
    public static Element generateCommonCTLRoot(TSChannel mc, String optID, ResInfo ri) throws ParserConfigurationException, IOException {
        return generateCommonCTLRoot(mc, optID, ri, 0);
    }

    // Builds M, C of Type C, Res, Param for a control option and returns the empty Param, so
    // callers add attributes to it directly. Callers reach the M root through the owner document's
    // document element.
    public static Element generateCommonCTLRoot(TSChannel mc,
                                                String optID, ResInfo ri, int stream)
            throws ParserConfigurationException, IOException {
        Element cmd = generateCommonRoot("C", mc.getPriority(), mc.getEPID());
        Element res = TSXMLHelper.createElement(cmd, "Res", "Type",
                ri.mResType, "Idx", ri.mResIdx, "OptID", optID, "Stream", stream);
        return TSXMLHelper.createElement(res, "Param");
    }

    // Get requests stop at Res and return it with no Param. After requestCommonResp, param[0] then
    // points at the reply's Param.
    public static Element generateCommonGETRoot(TSChannel mc,
                                                String optID, ResInfo ri)
            throws ParserConfigurationException, IOException {
        Element cmd = generateCommonRoot("G", mc.getPriority(), mc.getEPID());
        return TSXMLHelper.createElement(cmd, "Res", "Type", ri.mResType,"Idx", ri.mResIdx, "OptID", optID);
    }

    // Set requests also return the Res, so callers create the Param with the value themselves.
    public static Element generateCommonSETRoot(TSChannel mc,
                                                String optID, ResInfo ri)
            throws ParserConfigurationException, IOException {
        Element cmd = generateCommonRoot("S", mc.getPriority(), mc.getEPID());
        return TSXMLHelper.createElement(cmd, "Res", "Type",ri.mResType,"Idx", ri.mResIdx, "OptID", optID);
    }

    public static Element generateCommonSETStream(TSChannel mc,
                                                String optID, ResInfo ri, int stream)
            throws ParserConfigurationException, IOException {
        Element cmd = generateCommonRoot("S", mc.getPriority(), mc.getEPID());
        return TSXMLHelper.createElement(cmd, "Res", "Type",ri.mResType,"Idx", ri.mResIdx, "OptID", optID, "Stream", stream);
    }

    public static Element generateCommonGETStream(TSChannel mc,
                                                String optID, ResInfo ri, int stream)
            throws ParserConfigurationException, IOException {
        Element cmd = generateCommonRoot("G", mc.getPriority(), mc.getEPID());
        return TSXMLHelper.createElement(cmd, "Res", "Type",ri.mResType,"Idx", ri.mResIdx, "OptID", optID, "Stream", stream);
    }

    // Custom requests are M with Type CusReq and carry the option on C itself rather than on a
    // Res, which is why parseCustomResp checks OptID on C.
    public static Element generateCustomRoot(String type, String optID) throws ParserConfigurationException {
        Element root = TSXMLHelper.createElement(null, "M", "Type", "CusReq");
        return TSXMLHelper.createElement(root, "C", "Type", type, "OptID",optID);
    }

    // Returns the C command element, not the root. Prio is written only for positive priorities; 0
    // or a negative value leaves it out.
    public static Element generateCommonRoot(String type, int prio, String epid)
            throws ParserConfigurationException {
        Element root = TSXMLHelper.createElement(null, "M", "Type", "ComReq");
        Element cmd = TSXMLHelper.createElement(root, "C", "Type", type, "EPID",epid);

        if (prio > 0) {
            TSXMLHelper.addAttrs(cmd, "Prio", prio);
        }

        return cmd;
    }

    // Checks a custom reply. It returns -1 if the root is not M, -2 if optID is given and C's
    // OptID differs, and otherwise C's SPError. On 0 the C element goes to out[0], which is
    // written only on success. A missing SPError reads as an empty string and gives -1.
    public static int parseCustomResp(String msgBody, String optID, Element[] out)
            throws ParserConfigurationException, SAXException, IOException {
        int iError = 0;
        try {
            Element root = TSXMLHelper.parseXML(msgBody);
            if (!"M".equals(root.getTagName())) {
                iError = -1;
            } else {
                Element cmd = TSXMLHelper.getFirstChildElement(root);
                if (optID != null) {
                    if (!optID.equals(cmd.getAttribute("OptID"))) {
                        iError = -2;
                        return iError;
                    }
                }
                String erroCode = cmd.getAttribute("SPError");
                iError = Integer.parseInt(erroCode);

                if(iError != 0){
                    return iError;
                }

                out[0] = cmd;
            }
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
            return -1;
        } finally {
            if (iError != 0) {
                com.melraro.log.Log.println(msgBody);
            }
        }

        return iError;
    }



    // Variant that reports C's OptID through optID[0] instead of checking it. optID needs a slot
    // and is written even when SPError is nonzero.
    public static int parseCustomResp(String msgBody, String[] optID,
                                      Element[] out) throws ParserConfigurationException,
            SAXException, IOException {
        int iError = 0;
        try {
            Element root = TSXMLHelper.parseXML(msgBody);
            if (!"M".equals(root.getTagName())) {
                iError = -1;
            } else {
                Element cmd = TSXMLHelper.getFirstChildElement(root);
                optID[0] = cmd.getAttribute("OptID");

                String erroCode = cmd.getAttribute("SPError");
                iError = Integer.parseInt(erroCode);

                if(iError != 0){
                    return iError;
                }

                out[0] = cmd;
            }
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
            return -1;
        } finally {
            if (iError != 0) {
                com.melraro.log.Log.println(msgBody);
            }
        }

        return iError;
    }

    // Builds a temporary unit from one reply PUID element: the PUID attribute, the OnlineFlag ("1"
    // means online), and one child per known Res type. Each child inherits that PUID and flag. The
    // query methods then move these children into the live tree.
    private static PeerUnit createPURes(Element puidEle){
        PeerUnit pu = new PeerUnit();
        pu.mPuid = puidEle.getAttribute("PUID");
        pu.mOnline = "1".equals(puidEle.getAttribute("OnlineFlag"));

        Element res = TSXMLHelper.getFirstChildElement(puidEle);
        while (res != null) {
            PeerUnitRes puRes = element2puRes(res, pu.getPuid(),pu.mOnline);
            if (puRes != null) {
                pu.mID2Children.put(puRes.id(), puRes);
                puRes.mParent = pu;
            }
            res = TSXMLHelper.getNextSibling(res);
        }

        return pu;
    }

    // Maps a Type string to a resource class: IV, IA, PTZ, OA, SC, GPS, SG, WM or WIFI. Any other
    // type returns null, and callers skip it. A non-numeric Idx is printed and leaves the class's
    // default index, and the resource is still returned.
    private static PeerUnitRes element2puRes(Element res, String puid, boolean online){
        PeerUnitRes puRes = null;
        String type = res.getAttribute("Type");
        if ("IV".equals(type)) {
            puRes = new InputVideo();
        } else if ("IA".equals(type)) {
            puRes = new InputAudio();
        } else if ("PTZ".equals(type)) {
            puRes = new PTZ();
        } else if ("OA".equals(type)) {
            puRes = new OutputAudio();
        } else if ("SC".equals(type)) {
            puRes = new StorageCell();
        }else if ("GPS".equals(type)) {
            puRes = new GPS();
        }else if ("SG".equals(type)) {
            puRes = new Storager();
        }else if ("WM".equals(type)) {
            puRes = new WmUnitRes();
        }else if ("WIFI".equals(type)) {
            puRes = new WifiUnitRes();
        }
        if (puRes != null) {
            puRes.mName = res.getAttribute("Name");
            try {
                puRes.mResIdx = Integer.parseInt(res.getAttribute("Idx"));
            } catch (Exception ex){
                ex.printStackTrace();
            }
            puRes.mDesc = res.getAttribute("Description");
            puRes.mEnable = "1".equals(res.getAttribute("Enable"));
            puRes.mPuid = puid;
            puRes.mOnline = online;
            puRes.mUsable = "1".equals(res.getAttribute("Usable"));
        }

        return puRes;
    }

    // The PUID is the element's text content, not an attribute. Latitude and Longitude are taken
    // only when they parse as doubles; otherwise they keep their defaults. Flags treat only "1" as
    // true.
    @TargetApi(Build.VERSION_CODES.FROYO)
    private static PeerUnit createPeerUnit(Element pu) {
        PeerUnit peerUnit = new PeerUnit();
        peerUnit.mPuid = getNodeVal(pu);
        peerUnit.mName = pu.getAttribute("Name");
        peerUnit.mDesc = pu.getAttribute("Desc");
        peerUnit.mDesc = pu.getAttribute("Description");
        peerUnit.mEnable = "1".equals(pu.getAttribute("Enable"));
        peerUnit.mOnline = "1".equals(pu.getAttribute("OnlineFlag"));
        peerUnit.mImmitted = pu.getAttribute("Immitted");
        peerUnit.mModel = pu.getAttribute("Model");
        peerUnit.mType = pu.getAttribute("Type");
        peerUnit.mManufactureID = pu.getAttribute("ProducerID");
        peerUnit.mHardwareVersion = pu.getAttribute("HardwareVersion");
        peerUnit.mSoftwareVersion = pu.getAttribute("SoftwareVersion");
        try{
            peerUnit.mLatitude = Double.parseDouble(pu.getAttribute("Latitude"));
        } catch (Exception ignore){}
        try{
            peerUnit.mLongitude = Double.parseDouble(pu.getAttribute("Longitude"));
        } catch (Exception ignore){}

        peerUnit.mRemark = pu.getAttribute("Remark");
        peerUnit.mDeviceId = pu.getAttribute("DeviceID");
        return peerUnit;
    }

    // A text node yields its own value. Before FROYO, an element yields only its first text child,
    // or null when it has none. From FROYO on, getTextContent joins all descendant text and gives
    // an empty string when there is none.
    @TargetApi(Build.VERSION_CODES.FROYO)
    private static String getNodeVal(Node node){
        String nodeValue = null;
        if (node.getNodeType() == Node.TEXT_NODE){
            nodeValue = node.getNodeValue();
        } else{
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO){
                NodeList nl = node.getChildNodes();
                int num = nl.getLength();
                for (int index = 0; index < num; index++){
                    Node nd = nl.item(index);
                    if (nd.getNodeType() == Node.TEXT_NODE){
                        nodeValue = nd.getNodeValue();
                        break;
                    }
                }
            }else{
                nodeValue = node.getTextContent();
            }
        }
        return nodeValue;
    }

    // Checks a common reply layer by layer. The root must be M, else -1. C's SPError must be 0,
    // then the first Res's Error must be 0. The Res OptID is then checked or recorded through
    // optID. Only after all that does out[0] become the Res's first child, the Param that callers
    // read. A missing or non-numeric code gives -1. Example: a reply with SPError 0 and Error 0,
    // parsed with optID {null}, stores the reply OptID in optID[0] and returns 0.
    private static int parseCommonResponse(String msgBody, String[] optID,
                                           Element[] out) throws ParserConfigurationException,
            SAXException, IOException {
        int iError = 0;
        try {
            Element root = TSXMLHelper.parseXML(msgBody);
            if (!"M".equals(root.getTagName())) {
                iError = -1;
            } else {
                Element cmd = TSXMLHelper.getFirstChildElement(root);
                String errorCode = cmd.getAttribute("SPError");
                iError = Integer.parseInt(errorCode);
                if (iError != 0){
                    return iError;
                }
                Element res = TSXMLHelper.getFirstChildElement(cmd);
                iError = Integer.parseInt(res.getAttribute("Error"));
                if (iError != 0){
                    return iError;
                }
                if (optID != null) {
                    if (optID[0] == null) {
                        optID[0] = res.getAttribute("OptID");
                    } else if (!optID[0].equals(res.getAttribute("OptID"))) {
                        iError = -2;
                        return iError;
                    }
                }

                Element param = TSXMLHelper.getFirstChildElement(res);
                out[0] = param;
            }
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
            return -1;
        } finally {
            if (iError != 0) {
                com.melraro.log.Log.println(msgBody);
            }
        }

        return iError;
    }
}
