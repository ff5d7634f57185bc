/*
 * One selectable label. setStatus switches it between chosen and not chosen, and
 * PersonalInfoActivity joins the values of the entries whose status is 1.
 */
package com.zallevia.dldq.model;

import java.io.Serializable;

public class HobbyLabel implements Serializable {

	private static final long serialVersionUID = -4446131641646L;

	private int status;// 1已选、0未选
	private String value;// 标签文字

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
