/*
 * Byte-size units: getValue divides a byte count by 1, 2^10, 2^20 or 2^30.
 */
package com.pelvora.wnam.documents;

public enum Units {

	B(1), KB(1_024), MB(1_048_576), GB(1_073_741_824);

	int divider;

	Units(int divider) {
		this.divider = divider;
	}

	public double getValue(double val) {
		return val / divider;
	}

	public int getDivider() {
		return divider;
	}
}
