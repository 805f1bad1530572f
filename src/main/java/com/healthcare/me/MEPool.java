/*
 * Keeps a fixed set of ProcessProviderMeasures instances, all built from one properties file, with
 * a parallel status list where "TRUE" marks a free slot. get hands out the first free instance and
 * marks it busy, and release finds the slot by engine id and frees it. Both are synchronized, so
 * two callers cannot take the same slot.
 */
package com.healthcare.me;

import java.util.ArrayList;

public class MEPool {
	ArrayList<ProcessProviderMeasures> meList = new ArrayList<ProcessProviderMeasures>();
	ArrayList<String> meStatusList = new ArrayList<String>();
	String poolName;

	public MEPool(){}
	public MEPool(String poolName,int size,String propertiesFile) throws Exception
	{
		this.poolName = poolName;
		for(int ind=0;ind<size;ind++)
		{
			meStatusList.add("TRUE");
			meList.add(new ProcessProviderMeasures(propertiesFile));
		}
	}

	public synchronized ProcessProviderMeasures get() throws Exception
	{
		for(int ind=0;ind<meStatusList.size();ind++)
		{
			if(meStatusList.get(ind).equals("TRUE")){
				meStatusList.set(ind,"FALSE");
				return  meList.get(ind);
			}
		}
		// get never waits; when every slot is busy it fails at once.
		throw new Exception("ME Engine Resources Exhausted !!, please configure larger engine pool size. ");
	}

	public synchronized boolean release(ProcessProviderMeasures  me) throws Exception
	{
		if(me == null)
			throw new Exception("Engine resource is not from this pool :" + poolName);
		int engineId = me.getEngineId();
		for(int ind=0;ind<meStatusList.size();ind++)
		{

			// Slots are matched by getEngineId, so instances in one pool need distinct engine ids.
			if(meList.get(ind).getEngineId() == engineId){
				meStatusList.set(ind,"TRUE");
				return true;
			}
		}
		throw new Exception("Engine resource is not from this pool :"+ poolName);
	}

	public int getAvailableCount()
	{
		int count = 0;
		for(int ind=0;ind<meStatusList.size();ind++)
		{
			if(meStatusList.get(ind).equals("TRUE"))
				count++;
		}
		return count;
	}
}
