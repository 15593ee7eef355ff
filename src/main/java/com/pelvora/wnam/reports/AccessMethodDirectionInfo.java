/*
 * Tallies sent, confirmed and delivered counts for one access method and message direction, either
 * one at a time or in batches. It derives delivery and confirmation percentages against the sent
 * count.
 */
package com.pelvora.wnam.reports;

import com.pelvora.wnam.AccessMethod;
import com.pelvora.wnam.documents.SmsDirection;

public class AccessMethodDirectionInfo {

	private AccessMethod method;
	private SmsDirection direction;

	private int sent;
	private int confirmed;
	private int delivered;

	public int getSent() {
		return sent;
	}

	public void incSent() {
		++sent;
	}
	
	public void incSent(int sent) {
		this.sent += sent;
	}

	public int getConfirmed() {
		return confirmed;
	}

	public void incConfirmed() {
		++confirmed;
	}
	
	public void incConfirmed(int confirmed) {
		this.confirmed += confirmed;
	}

	public int getDelivered() {
		return delivered;
	}

	public void incDelivered() {
		++delivered;
	}
	
	public void incDelivered(int delivered) {
		this.delivered += delivered;
	}
	
	/**
	 * Rounded share of sent messages that were delivered; for example, 3 of 8 gives 37.5, which
	 * rounds to 38. It is 0 when nothing was sent, so there is never a division by zero.
	 */
	public int getPercentd() {
		return sent>0?(int)Math.round(100.0*delivered/sent):0;
	}
	
	public int getPercentc() {
		return sent>0?(int)Math.round(100.0*confirmed/sent):0;
	}

	@Override
	public String toString() {
		return  "{method=" + method.name() + ", direction=" + direction.name() + ", sent="
				+ sent + ", confirmed=" + confirmed + ", delivered=" + delivered +"}";
	}

	/**
	 * Falls back to the SMS title when no method is set. toString and getDirection read method or
	 * direction without any fallback, so they need both set.
	 */
	public String getMethod() {
		if (method != null) {
			return method.getTitle();
		}
		return AccessMethod.SMS.getTitle();
	}

	public void setMethod(AccessMethod method) {
		this.method = method;
	}

	public String getDirection() {
		return direction.getTitle();
	}

	public void setDirection(SmsDirection direction) {
		this.direction = direction;
	}
}
