/*
 * One row of a follow or fans list. Only followStatus and isImgDLAllowed have setters, so a list
 * item can be updated in place after either flag is toggled, while the identity fields stay
 * read-only through this class.
 */
package com.zallevia.dldq.model;

public class FollowFans {

	private int userId;
	private String avatar;
	private String nickName;
	private int roleType;
	private int followStatus;// 0未关注、1已关注
	private int isImgDLAllowed;// 0不允许、1允许下载图片

	public int getUserId() {
		return userId;
	}

	public String getAvatar() {
		return avatar;
	}

	public String getNickName() {
		return nickName;
	}

	public int getRoleType() {
		return roleType;
	}

	public int getFollowStatus() {
		return followStatus;
	}

	public void setFollowStatus(int followStatus) {
		this.followStatus = followStatus;
	}

	public int getIsImgDLAllowed() {
		return isImgDLAllowed;
	}

	public void setIsImgDLAllowed(int isImgDLAllowed) {
		this.isImgDLAllowed = isImgDLAllowed;
	}
}
