/*
 * Pairs a country or region name with its dialing code; both fields are mutable, so entries can be
 * built one by one and passed as Serializable.
 */
package com.zallevia.dldq.model;

import java.io.Serializable;

public class SortModel implements Serializable {

	private static final long serialVersionUID = -3464641646461L;

	private String name;// 国家或地区名称
	private String number;// 国际区号

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}
}
