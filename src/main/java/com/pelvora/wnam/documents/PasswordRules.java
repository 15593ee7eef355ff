/*
 * Holds password rules. Boxed fields let null stay distinct from false or zero.
 */
package com.pelvora.wnam.documents;

import java.io.Serializable;

public class PasswordRules implements Serializable{

	private static final long serialVersionUID = -9036739565524512524L;

	private Integer minLength;
	
	private Boolean needNumbers;
	
	private Boolean needSpecSymbol;
	
	private Boolean needSmallLargeSymbol;

	public Integer getMinLength() {
		return minLength;
	}

	public void setMinLength(Integer minLength) {
		this.minLength = minLength;
	}

	public Boolean getNeedNumbers() {
		return needNumbers;
	}

	public void setNeedNumbers(Boolean needNumbers) {
		this.needNumbers = needNumbers;
	}

	public Boolean getNeedSpecSymbol() {
		return needSpecSymbol;
	}

	public void setNeedSpecSymbol(Boolean needSpecSymbol) {
		this.needSpecSymbol = needSpecSymbol;
	}

	public Boolean getNeedSmallLargeSymbol() {
		return needSmallLargeSymbol;
	}

	public void setNeedSmallLargeSymbol(Boolean needSmallLargeSymbol) {
		this.needSmallLargeSymbol = needSmallLargeSymbol;
	}

	
	
}
