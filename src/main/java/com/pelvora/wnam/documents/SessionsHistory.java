/*
 * Records one row of activity counters for a time and a site: sessions, received and sent volume,
 * unique and new customers, and SMS count. A compound index on time and then siteId supports
 * queries that select a time range, optionally narrowed by site.
 */
package com.pelvora.wnam.documents;

import org.springframework.data.mongodb.core.index.CompoundIndex;
import org.springframework.data.mongodb.core.index.CompoundIndexes;
import org.springframework.data.mongodb.core.mapping.Document;

@Document
@CompoundIndexes({
        @CompoundIndex(name = "time_siteId_idx", def = "{'time' : 1, 'siteId': 1}")
})
public class SessionsHistory extends BaseDocument
{
	private static final long serialVersionUID = -7015314387246527971L;

    // 86,400,000; this fits in an int, so the int product is widened to long only on assignment.
    public static final long DAY_MS = 24*60*60*1000;

	private long		 time;
	private String		 siteId;
	private int          sessions;
	private long		 received;
	private long		 sent;
	private int          uniqCustomers;
    private int          newCustomers;
    private int			 smsCount;

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public long getSent() {
		return sent;
	}

	public void setSent(long sent) {
		this.sent = sent;
	}

	public long getReceived() {
		return received;
	}

	public void setReceived(long received) {
		this.received = received;
	}

	public int getSessions() {
		return sessions;
	}

	public void setSessions(int sessions) {
		this.sessions = sessions;
	}

	public int getUniqCustomers() {
		return uniqCustomers;
	}

	public void setUniqCustomers(int uniqCustomers) {
		this.uniqCustomers = uniqCustomers;
	}

	public int getNewCustomers() {
		return newCustomers;
	}

	public void setNewCustomers(int newCustomers) {
		this.newCustomers = newCustomers;
	}

	public int getSmsCount() {
		return smsCount;
	}

	public void setSmsCount(int smsCount) {
		this.smsCount = smsCount;
	}

	// Only the session count decides emptiness: a row with zero sessions counts as empty even if
	// its other counters are non-zero.
	public boolean empty() {
		return sessions == 0;
	}

}
