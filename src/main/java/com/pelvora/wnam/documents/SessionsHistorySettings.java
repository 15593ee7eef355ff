/*
 * A settings document for sessions history. The constructor always sets the id to ID, so every
 * instance shares one id and saving any of them writes to the same stored record.
 */
package com.pelvora.wnam.documents;

import org.springframework.data.mongodb.core.mapping.Document;

@Document
public class SessionsHistorySettings extends BaseDocument
{
	private static final long serialVersionUID = 9015381469538792593L;

	public final static String ID = "sessionsHistoryID";
	
	private long time;

	public SessionsHistorySettings() {
		super();
		setId(ID);
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}
	
}
