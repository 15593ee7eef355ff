package com.pelvora.wnam.entity;

/**
 * Статистика состояния контроллера.
 *
 */
@Deprecated
public class ApStatCount {
	/** MAC контроллера. */
	private String mac;
	/** Количество записей, по которым рассчитана статистика. */
	private int statusCount;
	/** Сумма значений статуса по записям. */
	private int statusSum;

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public int getStatusCount() {
		return statusCount;
	}

	public void setStatusCount(int statusCount) {
		this.statusCount = statusCount;
	}

	/**
	 * This is a sum, not a mean. Divide by statusCount for the average, after checking that
	 * statusCount is not zero.
	 */
	public int getStatusSum() {
		return statusSum;
	}

	public void setStatusSum(int statusSum) {
		this.statusSum = statusSum;
	}
}
