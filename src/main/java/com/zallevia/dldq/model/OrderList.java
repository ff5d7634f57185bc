/*
 * Serializable result of an order query: a total, a page of Order items, and per-status counts.
 * The counts are read from a string-keyed map.
 */
package com.zallevia.dldq.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class OrderList implements Serializable {

	/**
	 * Changing this ID breaks reading back OrderList objects that were serialized earlier.
	 */
	private static final long serialVersionUID = -5145456632146L;

	private int orderCount;
	private List<Order> orderList;
    private Map<String, Integer> countMap;
    private int noPaidCount;
    private int noSendCount;
    private int hasSentCount;
    private int finishedCount;
    private int refundCount;
    private int closedCount;
    
    public Map<String, Integer> getCountMap() {
        return countMap;
    }

    public void setCountMap(Map<String, Integer> countMap) {
        this.countMap = countMap;
    }

    public List<Order> getOrderList() {
		return orderList;
	}

	public void setOrderList(List<Order> orderList) {
		this.orderList = orderList;
	}

	/**
	 * There is no setter for the total, so it keeps the Java default 0 unless filled from outside.
	 */
	public int getOrderCount() {
        return orderCount;
    }

    /**
     * Each count is unboxed from countMap under its own key. For example, {"noPaidCount": 3} gives
     * 3, but a missing key or a null map throws NullPointerException.
     */
    public int getNoPaidCount() {
        return this.countMap.get("noPaidCount");
    }

    public int getNoSendCount() {
        return this.countMap.get("noSendCount");
    }

    public int getHasSentCount() {
        return this.countMap.get("hasSentCount");
    }

    public int getFinishedCount() {
        return this.countMap.get("finishedCount");
    }

    public int getRefundCount() {
        return this.countMap.get("refundCount");
    }

    public int getClosedCount() {
        return this.countMap.get("closedCount");
    }

}
