/*
 * Holds a domain road set as parallel lists of names and ids and copies it into a DomainNode tree.
 */
package com.melraro.client;

import java.util.ArrayList;
import java.util.Map;

public class DomainRoadSets {

	public String mName;
	public String mDesc;
	
	public ArrayList<String> mDomainRoads;
	public ArrayList<String> mDomainIds;
	
	public DomainRoadSets() {
		mDomainRoads= new ArrayList<String>();
		mDomainIds= new ArrayList<String>();
	}
	
	/**
	 * Copies the name and description, then adds one child DomainNode per id under the given
	 * domain. Children with the same id replace each other. mDomainRoads must be at least as long
	 * as mDomainIds.
	 */
	public final void format(DomainNode domain)
	{
		domain.mName=mName;
		domain.mDesc=mDesc;
		
		DomainNode parent=domain;
		
		Map<String, TSNode> map=parent.mID2Children;
		synchronized (parent) {
			for(int i=0;i<mDomainIds.size();++i)
			{
				String did=mDomainIds.get(i);
				String dName=mDomainRoads.get(i);
				
				if(!did.contains(""))
				{
					parent=domain;
				}
				
				DomainNode node=new DomainNode(dName, did);
				node.setParent(parent);
				map.put(node.id(), node);
			}
		}
	}
}
