/*
 * A user's home page: profile fields plus one page of their products as ProductItem entries.
 * Counts and star points are ints here, unlike the string counts in User. Only fansCount and
 * followStatus have setters, so a follow toggle can adjust both on the loaded page without
 * building a new object.
 */
package com.zallevia.dldq.model;

import java.io.Serializable;
import java.util.List;

/**
 * 用户主页信息及其发布的商品
 */
public class Release implements Serializable {

	private static final long serialVersionUID = -8464646461344L;

	private String userId;
	/**
	 * The same kind of id as User's hxUId.
	 */
	private String hxUId;
	private String nickName;
	private String avatar;
	private int roleType;
	private String area;
	private String userCode;
	private int starPoint;
	private int followCount;
	private int fansCount;
	private String signature;
	private int followStatus;// 0未关注、1已关注
	private List<ProductItem> userGoodsList;// 该用户发布的商品（当前页）

	public String getUserId() {
		return userId;
	}

	public String getHxUId() {
		return hxUId;
	}

	public String getNickName() {
		return nickName;
	}

	public String getAvatar() {
		return avatar;
	}

	public int getRoleType() {
		return roleType;
	}

	public String getArea() {
		return area;
	}

	public String getUserCode() {
		return userCode;
	}

	public int getStarPoint() {
		return starPoint;
	}

	public int getFollowCount() {
		return followCount;
	}

	public int getFansCount() {
		return fansCount;
	}

	public void setFansCount(int fansCount) {
		this.fansCount = fansCount;
	}

	public String getSignature() {
		return signature;
	}

	public int getFollowStatus() {
		return followStatus;
	}

	public void setFollowStatus(int followStatus) {
		this.followStatus = followStatus;
	}

	public List<ProductItem> getUserGoodsList() {
		return userGoodsList;
	}
}
