/*
 * A node for a group of peer units, or for a node inside such a group. It rebuilds its child
 * groups or video inputs through MCHelper. Existing children of the kind being fetched are dropped
 * under the node's lock before the query runs.
 */
package com.melraro.client;

import com.melraro.channel.MC;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class PUGroup extends TSNode{
	
	protected int mIndex;
	protected int mNodeIndex;
	protected String mRefreshInterval;
	protected String mRefreshTime;
	
	/**
	 * A nonzero mNodeIndex marks a node inside a group rather than a group itself.
	 */
	public boolean isPUGroupNode()
	{
		return mNodeIndex!=0;
	}
	
	public int getIndex()
	{
		return isPUGroupNode()?mNodeIndex:mIndex;
	}
	/**
	 * Group 3 gives "3", and node 2 in group 3 gives "3-2", for which getIndex returns 2.
	 */
	@Override
	public String id() {
		if(isPUGroupNode())
		{
			return String.format("%d-%d", mIndex, mNodeIndex);
		}
		else
		{
			return String.valueOf(mIndex);
		}
	}
	
	/**
	 * Removes the existing PUGroup children under the lock, then requests all of them again from
	 * offset 0. The query itself runs outside the lock.
	 */
	public int queryPUGroupNode(MC channel) throws InterruptedException, ParserConfigurationException, SAXException, IOException
	{
		synchronized (this) {
			for(Iterator<Map.Entry<String, TSNode>> iterator=mID2Children.entrySet().iterator();iterator.hasNext();)
			{
				Map.Entry<String, TSNode> node=iterator.next();

				if(node.getValue() instanceof PUGroup)
				{
					iterator.remove();
				}
			}
		}
		
		return MCHelper.queryPUGroupNode(channel, this, 0, Integer.MAX_VALUE);
	}
	
	/**
	 * Works like queryPUGroupNode, but clears and fetches InputVideo children.
	 */
	public int queryPUGroupRes(MC channel) throws InterruptedException, ParserConfigurationException, SAXException, IOException
	{
		synchronized (this) {
			for(Iterator<Map.Entry<String, TSNode>> iterator=mID2Children.entrySet().iterator();iterator.hasNext();)
			{
				Map.Entry<String, TSNode> node=iterator.next();

				if(node.getValue() instanceof InputVideo)
				{
					iterator.remove();
				}
			}
		}
		
		return MCHelper.queryPUGroupResource(channel, this, 0, Integer.MAX_VALUE);
	}
}
