/*
 * Counts sessions, reposts and the friends added through reposts for one period identified by time
 * and title. Counts grow either one session at a time or by adding pre-aggregated totals.
 */
package com.pelvora.wnam.reports;

public class RepostInfo {
	private long time;
	private String title;
	private int sessions;
	private int reposts;
	private int friends;
	public RepostInfo() {};
	public RepostInfo(long time, String title) {
		this.time = time;
		this.title = title;
	};
	public long getTime() {
		return time;
	}
	public int getReposts() {
		return reposts;
	}
	public int getFriends() {
		return friends;
	}
	public int getSessions() {
		return sessions;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getTitle() {
		return title;
	}

	public void incSessions(boolean reposted, int friends) {
			// Friends are added only when the session reposted; e.g. incSessions(false, 50) raises
			// sessions alone.
			sessions++;
			if (reposted) {
				reposts++;
				this.friends+=friends;
			}
	}
	public void incSessions(int sessions, int reposts, int friends) {
		this.sessions+=sessions;
		this.reposts+=reposts;
		this.friends+=friends;
	}
}
