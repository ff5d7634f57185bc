/*
 * Serializable per-user set of order counts, one per status, stored as Strings, plus an int
 * userId. Every member is a plain getter or setter, so the values are kept exactly as given.
 */
package com.zallevia.dldq.model;

import java.io.Serializable;

public class OrdersModel implements Serializable{
	/**
	 * Changing this ID breaks reading back OrdersModel objects that were serialized earlier.
	 */
	private static final long serialVersionUID = -144464646464L;
	
	/**
	 * The counts are Strings, so arithmetic needs Integer.parseInt; for example, "5" gives 5. An
	 * unset count is null, and parseInt(null) throws NumberFormatException.
	 */
	private String orderCount;
	private String noConfirmCount;
	private String partPaidCount;
	private String noPaidCount;
	private String noSendCount;
	private String hasSentCount;
	private String finishedCount;
	private String noRefundCount;
	private String hasRefundCount;
	private String closedCount;
	/**
	 * The owner's ID is the only int field here.
	 */
	private int userId;
	public int getUserId() {
		return userId;
	}
	public void setUserId(int userId) {
		this.userId = userId;
	}
	/**
	 * Returns the stored String unchanged; any conversion is left to the caller.
	 */
	public String getOrderCount() {
		return orderCount;
	}
	public void setOrderCount(String orderCount) {
		this.orderCount = orderCount;
	}
	/**
	 * This count, and partPaidCount, noRefundCount and hasRefundCount, have no counterpart key in
	 * OrderList's countMap.
	 */
	public String getNoConfirmCount() {
		return noConfirmCount;
	}
	public void setNoConfirmCount(String noConfirmCount) {
		this.noConfirmCount = noConfirmCount;
	}
	public String getPartPaidCount() {
		return partPaidCount;
	}
	public void setPartPaidCount(String partPaidCount) {
		this.partPaidCount = partPaidCount;
	}
	public String getNoPaidCount() {
		return noPaidCount;
	}
	public void setNoPaidCount(String noPaidCount) {
		this.noPaidCount = noPaidCount;
	}
	public String getNoSendCount() {
		return noSendCount;
	}
	public void setNoSendCount(String noSendCount) {
		this.noSendCount = noSendCount;
	}
	public String getHasSentCount() {
		return hasSentCount;
	}
	public void setHasSentCount(String hasSentCount) {
		this.hasSentCount = hasSentCount;
	}
	public String getFinishedCount() {
		return finishedCount;
	}
	public void setFinishedCount(String finishedCount) {
		this.finishedCount = finishedCount;
	}
	/**
	 * The refund counts are split into not-yet-refunded and refunded, rather than a single
	 * refundCount.
	 */
	public String getNoRefundCount() {
		return noRefundCount;
	}
	public void setNoRefundCount(String noRefundCount) {
		this.noRefundCount = noRefundCount;
	}
	public String getHasRefundCount() {
		return hasRefundCount;
	}
	public void setHasRefundCount(String hasRefundCount) {
		this.hasRefundCount = hasRefundCount;
	}
	public String getClosedCount() {
		return closedCount;
	}
	public void setClosedCount(String closedCount) {
		this.closedCount = closedCount;
	}
	
	
}
