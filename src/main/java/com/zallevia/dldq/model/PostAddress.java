/*
 * A saved postal address with the recipient's name and phone; isDefault marks the default one.
 * Only getters are declared, and id is a long.
 */
package com.zallevia.dldq.model;

import java.io.Serializable;

public class PostAddress implements Serializable {

	private static final long serialVersionUID = -6431546434316L;

	private long id;
	private String realName;// 收件人
	private String phone;// 收件人电话
	private String address;// 收件地址
	private int isDefault;// 1默认地址、0非默认

	public long getId() {
		return id;
	}

	public String getRealName() {
		return realName;
	}

	public String getPhone() {
		return phone;
	}

	public String getAddress() {
		return address;
	}

	public int getIsDefault() {
		return isDefault;
	}
}
