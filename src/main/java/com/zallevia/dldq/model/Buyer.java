/*
 * Groups users under a channel: a channel id and name with its list of User entries.
 */
package com.zallevia.dldq.model;

import java.util.List;

public class Buyer {

	private int channelId;
	private String channelName;
	private List<User> userList;

	public int getChannelId() {
		return channelId;
	}

	public String getChannelName() {
		return channelName;
	}

	public List<User> getUserList() {
		return userList;
	}
}
