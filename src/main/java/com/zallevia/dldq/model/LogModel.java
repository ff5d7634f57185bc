/*
 * One entry in a log of amount changes: when it happened, a remark, which amounts changed
 * (optType), and the bail and full amounts as doubles. Only getters are declared.
 */
package com.zallevia.dldq.model;

import java.io.Serializable;

public class LogModel implements Serializable {

	private static final long serialVersionUID = -7464146464631L;

	private long createTime;
	private String cashRemark;
	private int optType;// 1修改订金、2修改全款、3同时修改
	private double bailAmount;
	private double fullAmount;

	public long getCreateTime() {
		return createTime;
	}

	public String getCashRemark() {
		return cashRemark;
	}

	public int getOptType() {
		return optType;
	}

	public double getBailAmount() {
		return bailAmount;
	}

	public double getFullAmount() {
		return fullAmount;
	}
}
