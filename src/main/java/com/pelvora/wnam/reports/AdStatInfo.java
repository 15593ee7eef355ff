/*
 * Holds viewed and clicked totals for one time point and its period label. The add methods add
 * onto the current totals, while the setters replace them.
 */
package com.pelvora.wnam.reports;

public class AdStatInfo {
	
	private long time;
	private String period;
	private long viewed;
	private long clicked;
	
	public AdStatInfo(){
	}
	
	public AdStatInfo(long time, String period){
		this.time= time;
		this.period=period;
	}

	public String getPeriod() {
		return period;
	}

	public void setPeriod(String period) {
		this.period = period;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public long getViewed() {
		return viewed;
	}

	public void setViewed(long viewed) {
		this.viewed = viewed;
	}

	public long getClicked() {
		return clicked;
	}

	public void setClicked(long clicked) {
		this.clicked = clicked;
	}

	/**
	 * Adds to the running click total, so repeated calls sum; for example, adding 4 then 6 gives
	 * 10.
	 */
	public void addClicked(long clicked) {
		this.clicked += clicked;
	}

	public void addViewed(long viewed) {
		this.viewed += viewed;
	}
	


}
