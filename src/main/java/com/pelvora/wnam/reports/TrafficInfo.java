/*
 * Holds traffic totals for one point in time: received and sent sums, a session count and a
 * separate fresh-session count, with helpers that round to MB or GB.
 */
package com.pelvora.wnam.reports;

public class TrafficInfo {
	
	private long time;
	private long received;
	private long sent;
	private int sessions;
	private int freshSessions;
	
	public TrafficInfo()
	{
	}
	
	public TrafficInfo(long time)
	{
		this.time = time;
	}	
	
	public long getReceived() {
		return received;
	}
	
	public long getReceivedMb() {
		// Divides by 1024*1024 as a double and rounds half up, so 1,572,864 gives 2.
		return Math.round(received / (1024.0 * 1024.0));
	}

	public long getReceivedGb() {
		return Math.round(received / (1024*1024*1024.0));
	}
	
	public void setReceived(long recvd) {
		this.received = recvd;
	}
	
	public void addReceived(long recvd) {
		this.received += recvd;
	}	
	
	public long getSent() {
		return sent;
	}
	
	public long getSentMb() {
		return Math.round(sent / (1024.0 * 1024.0));
	}

	public long getSentGb() {
		return Math.round(sent / (1024*1024*1024.0));
	}
	
	public void setSent(long sent) {
		this.sent = sent;
	}
	
	public void addSent(long sent) {
		this.sent += sent;
	}	

	public int getSessions() {
		return sessions;
	}
	
	public void setSessions(int total) {
		this.sessions = total;
	}
	
	public void incSessions() {
		this.sessions += 1;
	}
	
	/**
	 * Counts fresh sessions only and leaves sessions untouched, so a caller that wants both totals
	 * raised calls incSessions as well.
	 */
	public void incFreshSessions()
	{
		this.freshSessions++;
	}
	
	public long getTime()
	{
		return time;
	}
	
	public void setTime(long time)
	{
		this.time = time;
	}

	public int getFreshSessions()
	{
		return freshSessions;
	}

	public void setFreshSessions(int freshSessions)
	{
		this.freshSessions = freshSessions;
	}
	
}
