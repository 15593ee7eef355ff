/*
 * Accumulates traffic for one time bucket, identified by btime, time and a period label. It holds
 * sent and received totals, a session count, a customer count and two free-text params. Values
 * grow through the add and inc methods, or by merging another bucket with add(TimeTrafficInfo).
 * They are read raw, rounded to MB or GB, or converted through a Units setting that defaults to B.
 */
package com.pelvora.wnam.reports;

import com.pelvora.wnam.documents.Units;

public class TimeTrafficInfo {
	
	private long btime;
	private long time;
	private String period;
	
	private String param1;
	private String param2;
	
	private long sent;
	private long received;
	private int sessions;
	private int uniqCustomers;
	
	private Units unit = Units.B;

	
	public TimeTrafficInfo()
	{
	}
	
	/**
	 * Leaves btime at 0.
	 */
	public TimeTrafficInfo(long time, String period)
	{
		this.time = time;
		this.period = period;
	}
	
	public TimeTrafficInfo(long btime, long time, String period)
	{
        this.btime = btime;
		this.time = time;
		this.period = period;
	}
	
	public String getPeriod()
	{
		return period;
	}
	
	public void setPeriod(String period)
	{
		this.period = period;
	}

	public long getReceived() {
		return received;
	}
	
	/**
	 * Converts through the current unit and rounds to a whole number; setUnit changes what every
	 * later call returns.
	 */
	public long getReceivedUnit() {
		return Math.round(unit.getValue(received));
	}	

	public long getReceivedMb() {
		// Divides by 1024*1024 in floating point and rounds half up, so 1,572,864 gives 1.5 and
		// returns 2, while anything below 524,288 returns 0.
		return Math.round(received / (1024.0 * 1024.0));
	}

	public long getReceivedGb() {
		// The trailing .0 makes the division floating point; the int product 1024*1024 stays well
		// inside int range before that multiply.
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
	
	public long getSentUnit() {
		return Math.round(unit.getValue(sent));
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

	/**
	 * Reads the same field as getUniqCustomers; incUsers, setUniqCustomers and add all change what
	 * both return.
	 */
	public int getUsers() {
		return uniqCustomers;
	}

	public int getSessions() {
		return sessions;
	}
	
	public void setSessions(int total) {
		this.sessions = total;
	}
	
	public void incSessions(int total) {
		this.sessions += total;
	}	
	
	public void incSessions() {
		this.sessions += 1;
	}		
	
	public long getTime()
	{
		return time;
	}

	public int getUniqCustomers()
	{
		return uniqCustomers;
	}

	public void setUniqCustomers(int uniqCustomers)
	{
		this.uniqCustomers = uniqCustomers;
	}

	public long getBtime()
	{
		return btime;
	}

	public void setBtime(long btime)
	{
		this.btime = btime;
	}

	public void incUsers(int users)
	{
		this.uniqCustomers += users;
	}

	@Override
	public String toString()
	{
		return getPeriod()+": R="+getReceived()+", S="+getSent()+", SESS="+getSessions()+", U="+getUsers();
	}
	
	public String getParam1()
	{
		return param1;
	}
	
	public void setParam1(String param)
	{
		this.param1 = param;
	}
	
	public String getParam2()
	{
		return param2;
	}	
	
	public void setParam2(String param)
	{
		this.param2 = param;
	}
	
	public void setUnit(Units unit)
	{
		this.unit = unit;
	}
	
	/**
	 * Sums sent, received, sessions and the customer count from other into this; time fields,
	 * period, params and unit stay unchanged. The customer count is added, so a customer present
	 * in both buckets counts twice. A null other throws NullPointerException.
	 */
	public void add( TimeTrafficInfo other )
	{
		this.sent += other.sent;
		this.received += other.received;
		this.sessions += other.sessions;
		this.uniqCustomers += other.uniqCustomers;
	}
	
}
