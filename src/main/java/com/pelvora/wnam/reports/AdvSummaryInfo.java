/*
 * Carries summary counts for display: sites, advertisers, and three status tallies named inactive,
 * active and completed. All are ints with plain getters and setters.
 */
package com.pelvora.wnam.reports;

public class AdvSummaryInfo {

	private int sites;
	private int advertizers;
	private int inactive;
	private int active;
	private int completed;
	public int getSites() {
		return sites;
	}
	public void setSites(int sites) {
		this.sites = sites;
	}
	public int getAdvertizers() {
		return advertizers;
	}
	public void setAdvertizers(int advertizers) {
		this.advertizers = advertizers;
	}
	public int getInactive() {
		return inactive;
	}
	public void setInactive(int inactive) {
		this.inactive = inactive;
	}
	public int getActive() {
		return active;
	}
	public void setActive(int active) {
		this.active = active;
	}
	public int getCompleted() {
		return completed;
	}
	public void setCompleted(int completed) {
		this.completed = completed;
	}
	
}
