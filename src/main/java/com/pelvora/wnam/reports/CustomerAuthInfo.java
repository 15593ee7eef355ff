/*
 * Holds new, old and unique customer totals for a report, together with a list of per-interval
 * items that carry the same three figures. Each item keeps a begin time in btime and an end time
 * in time, read through getTime. The list is stored and returned as given, so the caller owns it.
 */
package com.pelvora.wnam.reports;

import java.util.List;

public class CustomerAuthInfo {

	private long newCustomers;
	private long oldCustomers;
	private int uniqCustomers;
	
	private List<CustomerAuth> items;
	
	public long getNewCustomers() {
		return newCustomers;
	}

	public void setNewCustomers(long newCustomers) {
		this.newCustomers = newCustomers;
	}

	public long getOldCustomers() {
		return oldCustomers;
	}

	public void setOldCustomers(long oldCustomers) {
		this.oldCustomers = oldCustomers;
	}

	public int getUniqCustomers() {
		return uniqCustomers;
	}

	public void setUniqCustomers(int uniqCustomers) {
		this.uniqCustomers = uniqCustomers;
	}

	public List<CustomerAuth> getItems() {
		return items;
	}

	public void setItems(List<CustomerAuth> items) {
		this.items = items;
	}

	public static class CustomerAuth {
		private long btime; 
		private long time;
		private long newCustomers;
		private long oldCustomers;
		private int uniqCustomers;
		
		/**
		 * The second argument is stored in time, so getTime returns the end of the interval, while
		 * getBtime returns its start.
		 */
		public CustomerAuth(long btime, long etime){
			this.btime = btime;
			this.time = etime;
		}
		
		public long getBtime() {
			return btime;
		}
		
		public void setBtime(long btime) {
			this.btime = btime;
		}
		
		public long getTime() {
			return time;
		}
		public void setTime(long time) {
			this.time = time;
		}
		public long getNewCustomers() {
			return newCustomers;
		}
		public void setNewCustomers(long newCustomers) {
			this.newCustomers = newCustomers;
		}
		public long getOldCustomers() {
			return oldCustomers;
		}
		public void setOldCustomers(long oldCustomers) {
			this.oldCustomers = oldCustomers;
		}
		public int getUniqCustomers() {
			return uniqCustomers;
		}
		public void setUniqCustomers(int uniqCustomers) {
			this.uniqCustomers = uniqCustomers;
		}

	}
}
