/*
 * One comment or reply on a product, held in Product's commentsList. The from* fields describe the
 * writer, and the to* fields name the user being answered. createTime is a long. Being
 * Serializable lets a Product serialize together with its comments.
 */
package com.zallevia.dldq.model;

import java.io.Serializable;

public class Comments implements Serializable {

	private static final long serialVersionUID = -5642131644646L;

	private int fromUserId;
	private String fromUserNickName;
	private String fromUserAvatar;
	private int fromUserRoleType;
	private int toUserId;
	private String toUserNickName;
	private String content;
	private long createTime;
	private int status;// 1评论、2回复

	public int getFromUserId() {
		return fromUserId;
	}

	public String getFromUserNickName() {
		return fromUserNickName;
	}

	public String getFromUserAvatar() {
		return fromUserAvatar;
	}

	public int getFromUserRoleType() {
		return fromUserRoleType;
	}

	public int getToUserId() {
		return toUserId;
	}

	public String getToUserNickName() {
		return toUserNickName;
	}

	public String getContent() {
		return content;
	}

	public long getCreateTime() {
		return createTime;
	}

	public int getStatus() {
		return status;
	}
}
