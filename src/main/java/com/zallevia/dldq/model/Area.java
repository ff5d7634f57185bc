/*
 * Serializable read-only record of an area's number, English name, index and name. Nothing in this
 * class sets the fields, so they stay null unless filled from outside, such as by deserialization.
 */
package com.zallevia.dldq.model;

import java.io.Serializable;

public class Area implements Serializable{
	private static final long serialVersionUID = -98984464641L;
	
	private String area_num;
	private String area_en_name;
	private String area_index;
	private String area_name;
	
	public String getArea_num() {
		return area_num;
	}
	public String getArea_en_name() {
		return area_en_name;
	}
	public String getArea_index() {
		return area_index;
	}
	public String getArea_name() {
		return area_name;
	}
	
}
