/*
 * Abstract resource-tree node; subclasses supply id(). Children are kept by id in a LinkedHashMap,
 * so every walk follows insertion order. findById looks at direct children first, then recurses
 * depth-first while holding each node's lock.
 */
package com.melraro.client;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A node of the platform's resource tree (domain, peer unit, resource, group): a name, a
 * description, its parent and its children by id. Only the name and description travel in a
 * Parcel; parent and children are rebuilt by whoever holds the tree.
 */
public abstract class TSNode implements Parcelable {

    protected String mName;
    protected String mDesc;
    /**
     * Not set anywhere in this class.
     */
    protected TSNode mParent;
    /**
     * Keyed by child id; insertion order fixes both getChildren's order and the order in which
     * findById descends.
     */
    protected final Map<String, TSNode> mID2Children = new LinkedHashMap<String, TSNode>();

    public TSNode() {
    }

    /**
     * Reads in the same order writeToParcel writes: name, then description.
     */
    protected TSNode(Parcel in) {
        mName = in.readString();
        mDesc = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeString(mDesc);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public abstract String id();

    public String getName() {
        return mName;
    }

    public String getDesc() {
        return mDesc;
    }

    /** The children as they are now (a live view; hold the node's lock while walking it). */
    public Collection<TSNode> getChildren() {
        return mID2Children.values();
    }

    /** The children's entries, a live view whose iterator removes from this node. */
    public Set<Map.Entry<String, TSNode>> getChildrenSet() {
        return mID2Children.entrySet();
    }

    /** This node's child of that id, else the first one found deeper down; null if none. */
    public synchronized TSNode findById(String id) {
        // A direct child beats any deeper match; if both a child and a grandchild have this id,
        // the child is returned.
        TSNode node = mID2Children.get(id);
        if (node != null) {
            return node;
        }
        for (TSNode child : mID2Children.values()) {
            // Each child's findById locks that child in turn, so the search holds the locks of the
            // whole path down.
            node = child.findById(id);
            if (node != null) {
                return node;
            }
        }
        return null;
    }

    /**
     * Copies only name and description; parent and children stay as they are.
     */
    public void copyFrom(TSNode src) {
        mName = src.mName;
        mDesc = src.mDesc;
    }

    @Override
    public String toString() {
        return mName;
    }
}
