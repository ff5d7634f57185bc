/*
 * Holds the extra data attached to one push notification, as a mutable, serializable bean. Apart
 * from id and timeStamp, every field is a String, including codes and counts such as type,
 * roleType and goodsImgNum. Compare them as text, for example "101".equals(getType()), not as
 * numbers.
 */
package com.zallevia.dldq.model;

import java.io.Serializable;

/**
 * JPush通知附加数据
 */
public class JPushModel implements Serializable {

	private static final long serialVersionUID = -3164646446412L;

	private int id;// 本地数据库_id
	private String type;// 101关注、102评论、103点赞、301~312订单、313评分、401~409/901~909用户信息
	private String currentUserId;// 接收通知的当前用户
	/**
	 * A long, unlike the string ids; this class does not fix its unit.
	 */
	private long timeStamp;
	private String fromUserId;
	private String avatar;
	private String nickName;
	private String goodsId;
	private String goodsImg;
	private String content;
	/**
	 * A string here, while User, Release and Comments hold role types as ints.
	 */
	private String roleType;
	/**
	 * A string although it holds a count.
	 */
	private String goodsImgNum;
	private String orderNo;

	public void setId(int id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getCurrentUserId() {
		return currentUserId;
	}

	public void setCurrentUserId(String currentUserId) {
		this.currentUserId = currentUserId;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public String getFromUserId() {
		return fromUserId;
	}

	public void setFromUserId(String fromUserId) {
		this.fromUserId = fromUserId;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getGoodsId() {
		return goodsId;
	}

	public void setGoodsId(String goodsId) {
		this.goodsId = goodsId;
	}

	public String getGoodsImg() {
		return goodsImg;
	}

	public void setGoodsImg(String goodsImg) {
		this.goodsImg = goodsImg;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getRoleType() {
		return roleType;
	}

	public void setRoleType(String roleType) {
		this.roleType = roleType;
	}

	public String getGoodsImgNum() {
		return goodsImgNum;
	}

	public void setGoodsImgNum(String goodsImgNum) {
		this.goodsImgNum = goodsImgNum;
	}

	public String getOrderNo() {
		return orderNo;
	}
}
