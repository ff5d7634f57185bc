/*
 * Holds a contact's chat user name, nickname and the initial used to group the contact list;
 * header and username have setters, while nick can only be read.
 */
package com.zallevia.dldq.model;

/**
 * 环信好友
 */
public class HxUser {

	private String username;// 环信用户名
	private String nick;// 昵称
	private String header;// 通讯录分组首字母

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getNick() {
		return nick;
	}

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}
}
