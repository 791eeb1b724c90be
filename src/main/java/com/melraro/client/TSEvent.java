/*
 * Parses a platform event notification into a Serializable value. from takes the root's first
 * child element as the event and reads its ID, Time and Level attributes. It then finds the first
 * Src child and reads that element's first child as the resource. Any failure along the way is
 * rethrown as IllegalArgumentException carrying the body.
 */
package com.melraro.client;

import org.w3c.dom.Element;

import java.io.Serializable;

/**
 * An event the platform notifies (for example E_PU_Online / E_PU_Offline), parsed from
 * {@code <M Type="Event"><E ID Time Level><Src Type ID><Res Type Idx/></Src></E></M>}.
 */
public class TSEvent implements Serializable {

    public enum Level {
        Notify, Warning, Alarm, Error
    }

    /** the unit and resource an event comes from */
    public static class Source implements Serializable {
        public String mSrcID;
        public String mResType;
        public String mResIdx;
    }

    public String mID;
    public long mTime;
    public Level mLevel;
    /**
     * Final and always present, so readers need not null-check mSrc itself, only its fields.
     */
    public final Source mSrc = new Source();

    /** Parses a notify body; a body that is not an event XML throws IllegalArgumentException. */
    public static TSEvent from(String xml) {
        try {
            Element root = TSXMLHelper.parseXML(xml);
            Element e = TSXMLHelper.getFirstChildElement(root);
            TSEvent event = new TSEvent();
            // DOM getAttribute returns an empty string for a missing attribute, so mID is never
            // null here.
            event.mID = e.getAttribute("ID");
            String time = e.getAttribute("Time");
            // A missing Time gives 0; non-numeric text throws NumberFormatException, which becomes
            // IllegalArgumentException below.
            event.mTime = time.length() == 0 ? 0 : Long.parseLong(time);
            String level = e.getAttribute("Level");
            // Level must match an enum constant exactly, such as Alarm; other text makes valueOf
            // throw, and a missing Level leaves mLevel null.
            if (level.length() != 0) {
                event.mLevel = Level.valueOf(level);
            }
            Element src = TSXMLHelper.getFirstChildElement(e);
            // Skips sibling elements until one is named Src; with none, the mSrc fields stay null.
            while (src != null && !"Src".equals(src.getTagName())) {
                src = TSXMLHelper.getNextSibling(src);
            }
            if (src != null) {
                event.mSrc.mSrcID = src.getAttribute("ID");
                Element res = TSXMLHelper.getFirstChildElement(src);
                // Only the first child of Src is read as the resource.
                if (res != null) {
                    event.mSrc.mResType = res.getAttribute("Type");
                    event.mSrc.mResIdx = res.getAttribute("Idx");
                }
            }
            return event;
        } catch (Exception ex) {
            // The original exception is kept as the cause.
            throw new IllegalArgumentException("not an event: " + xml, ex);
        }
    }
}
