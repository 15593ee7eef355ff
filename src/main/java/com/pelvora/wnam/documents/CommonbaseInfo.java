/*
 * Mongo document holding sync statistics: last sync time, a status flag, counts of sent customers,
 * requests and successful responses, and cache size. With no collection name given, Spring Data
 * derives the collection from the class name. getLastSyncFmt turns the stored time into display
 * text.
 */
package com.pelvora.wnam.documents;

import com.pelvora.wnam.utils.DateUtils;

import java.util.Date;

import org.springframework.data.mongodb.core.mapping.Document;

@Document
public class CommonbaseInfo extends BaseDocument {

	private static final long serialVersionUID = 3235604113028315612L;

	/**
	 * Epoch milliseconds; 0 or a negative value is treated as "never synced" by getLastSyncFmt.
	 */
	private long lastSync;

	private boolean status;

	private int sentCustomers;

	private int requests;

	private int successResponse;

	private long cacheSize;

	public long getLastSync() {
		return lastSync;
	}

	public void setLastSync(long lastSync) {
		this.lastSync = lastSync;
	}

	public boolean isStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	public int getSentCustomers() {
		return sentCustomers;
	}

	public void setSentCustomers(int sentCustomers) {
		this.sentCustomers = sentCustomers;
	}

	public int getRequests() {
		return requests;
	}

	public void setRequests(int requests) {
		this.requests = requests;
	}

	public int getSuccessResponse() {
		return successResponse;
	}

	public void setSuccessResponse(int successResponse) {
		this.successResponse = successResponse;
	}

	/**
	 * Formats with DateUtils.getDateTimeFormat() when lastSync > 0 and otherwise returns "", so an
	 * unset value never shows as the 1970 epoch.
	 */
	public String getLastSyncFmt() {
		return lastSync > 0 ? DateUtils.getDateTimeFormat().format(new Date(lastSync)) : "";
	}

	public long getCacheSize() {
		return cacheSize;
	}

	public void setCacheSize(long cacheSize) {
		this.cacheSize = cacheSize;
	}

}
