/*
 * Counts sessions at one time point by type name, with a separate tally for sessions that have no
 * type. getAll sums both.
 */
package com.pelvora.wnam.reports;

import java.util.HashMap;
import java.util.Map;

public class AuthInfo {

	private long time;
	private String title;
	private Map<String,Integer> sessions = new HashMap<>();
	private int otherSessions;
	
	public AuthInfo(){
		
	}
	
	public AuthInfo(long time, String title){
		this.time = time;
		this.title = title;
	}

	public long getTime() {
		return time;
	}
	
	/**
	 * Returns the map itself, so a caller that changes it alters the counts.
	 */
	public Map<String, Integer> getSessions() {
		return sessions;
	}

	public int getOtherSessions() {
		return otherSessions;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}
	
	public void incSessions(String type){
		incSessions(type,1);
	}
	
	/**
	 * A null type adds to otherSessions; any other type adds to its own entry. For example, adding
	 * 2 and then 3 for one type stores 5.
	 */
	public void incSessions(String type, int count){
		if(type==null){
			otherSessions+=count;
		}else{
			Integer old = sessions.get(type);
			if(old==null){
				sessions.put(type, count);
			}else{
				sessions.put(type, old+count);
			}
		}
	}
	
	public int getAll(){
		int count = otherSessions;
		for(Integer i: sessions.values()){
			count += i;
		}
		return count;
	}
	
}
