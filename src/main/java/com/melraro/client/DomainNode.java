/*
 * Represents a domain in the node tree, identified by its domain id rather than its name, and
 * fetches its peer units through MCHelper. Its children live in the inherited mID2Children map,
 * which is read and written under the node's own lock.
 */
package com.melraro.client;

import android.os.Parcel;

import com.melraro.channel.MC;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class DomainNode extends TSNode {

	private final String mDomainId;
	
	/**
	 * These fields are written after the parent's, and the Parcel constructor reads them back in
	 * the same order.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		
		dest.writeString(mDomainId);
	}
	
	protected DomainNode(Parcel in) {
		super(in);
		
		mDomainId=in.readString();
	}
	
	public DomainNode(String domainRoad,String id) {
		mDomainId=id;
		mName=domainRoad;
	}

	public void setParent(DomainNode p)
	{
		mParent=p;
	}
	
	public DomainNode() {
		this("","");
	}
	
	@Override
	public String id() {
		return mDomainId;
	}
	
	public int queryPUIDSets(MC channel,int off, int[] length,
			PeerUnit[] outPUs) throws InterruptedException,
			ParserConfigurationException, SAXException, IOException {
		return MCHelper.queryPUIDSets(channel, this, off, length, outPUs);
	}
	
	/**
	 * Collects the PUIDs of PeerUnit children, skipping the first offset of them and taking at
	 * most pLength[0], then queries their resources. Example: with offset 2, pLength[0] 3 and six
	 * units, the third to fifth ids are sent and pLength[0] stays 3. With only four units, two ids
	 * are sent, the last slot stays null and pLength[0] becomes 2. If no unit lies past offset, no
	 * request is made and pLength[0] is set to 0.
	 */
	public int queryPUIDRes(MC channel, int offset, int[] pLength)
			throws InterruptedException, ParserConfigurationException,
			SAXException, IOException {
		int ret=-1;
		int rMapOffset=0;
		String[] rMapPUID;
		
		rMapPUID=new String[pLength[0]];
		
		synchronized (this) {
			Collection<TSNode> nodes=mID2Children.values();
			for(TSNode node:nodes)
			{
				if(node instanceof PeerUnit)
				{
					if(rMapOffset<offset)
					{
						++rMapOffset;
						continue;
					}
					rMapPUID[rMapOffset-offset]=((PeerUnit)node).getPuid();
					
					if(++rMapOffset==pLength[0]+offset)break;
				}
			}
		}
		if(rMapOffset<=offset)
		{
			pLength[0]=0;
			return 0;
		}
		ret=MCHelper.queryPUIDRes(channel, this, rMapPUID);
		if(ret==0)
		{
			pLength[0]=rMapOffset-offset;
		}
		return ret;
	}
	
	/**
	 * Adds the units to the children by id, replacing any child with the same id, and makes this
	 * node their parent.
	 */
	public void addAllPUs(PeerUnit[] outPUs,int offset,int length)
	{
		synchronized (this) {
			Map<String, TSNode> all=mID2Children;
			for(int i=offset;i<length;++i)
			{
				all.put(outPUs[i].id(), outPUs[i]);
				outPUs[i].mParent=this;
			}
		}
	}
}
