/*
 * Holds one user's account and profile as a serializable bean, used for the logged-in user in
 * PersonalInfoActivity and for other users inside Buyer and Product. Each getter returns the
 * stored field and each setter stores the given value, with no checks, conversion or copying.
 * HobbyLabel is Serializable too, so the label lists survive serialization as long as the list
 * objects are serializable. Counts and dates are kept as strings, while star points, role and the
 * two statuses are ints.
 */
package com.zallevia.dldq.model;

import java.io.Serializable;
import java.util.List;

public class User implements Serializable {

	/**
	 * A fixed id for Java serialization; changing it makes instances serialized under the old
	 * value fail to deserialize.
	 */
	private static final long serialVersionUID = -2546978145425L;

	/**
	 * Kept as a string here, while Comments and FollowFans carry user ids as ints, so comparing
	 * across them needs a conversion.
	 */
	private String userId;
	private String hxUId;// 环信ID
	private String hxPwd;// 环信密码
	private String sendId;
	/**
	 * Shown in the first row of PersonalInfoActivity, whose tap opens EditCodeActivity.
	 */
	private String userCode;// 用户编号
	private String modifyTimes;
	private String nickName;
	private String password;
	private String payPassword;
	private String realName;
	/**
	 * sex and borndate are shown as given; the profile screen has no editor row for either.
	 */
	private String sex;
	private String borndate;
	private String phone;
	private String email;
	/**
	 * Shown in the profile row that opens AddressesActivity.
	 */
	private String postalAddress;
	/**
	 * PersonalInfoActivity passes this straight to the image loader, so it has to be a URI string
	 * that the loader accepts.
	 */
	private String avatar;// 头像地址
	private String signature;// 个性签名
	private int starPoint;// 星级积分
	private int roleType;// 1普通用户、2买手、3认证买手
	private String buyerType;
	private String countryCode;
	private String countryName;
	private String cityName;
	/**
	 * Shown in the profile, where its row opens ChooseAreaActivity. It is separate from
	 * countryName and cityName, and nothing here keeps them in step.
	 */
	private String area;// 所在地区
	private String randomNum;
	private String registerTime;
	private String complaintsCount;
	/**
	 * followCount and fansCount are strings, whereas Release holds the same counts as ints; parse
	 * them before doing arithmetic.
	 */
	private String followCount;// 关注数
	private String fansCount;// 粉丝数
	private String honorRank;
	/**
	 * Same 0/1 meaning as in FollowFans and Release; the setter lets a follow toggle update this
	 * copy.
	 */
	private int followStatus;// 0未关注、1已关注
	/**
	 * Only the two listed values are explained; this class gives no meaning to any other value.
	 */
	private int confirmStatus;// 认证状态 0审核中、2认证失败
	private String weixinAccount;
	private String weiboXL;
	private String taobao;
	/**
	 * The five image URLs are independent fields, each with its own getter and setter; none is
	 * checked against or derived from another.
	 */
	private String ADorWorkImageUrl;// 广告或工作照
	private String localAddressImageUrl;// 当地住址证明
	private String localBillImageUrl;// 当地账单
	private String logisticsImageUrl;// 物流单
	private String localUserPicImageUrl;// 本人当地照片
	/**
	 * Each entry carries a status flag, so a list may also hold labels that are not chosen;
	 * PersonalInfoActivity shows only the entries with status 1.
	 */
	private List<HobbyLabel> tagsMatchList;// 兴趣标签
	private List<HobbyLabel> brandMatchList;// 品牌标签

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getHxUId() {
		return hxUId;
	}

	public void setHxUId(String hxUId) {
		this.hxUId = hxUId;
	}

	public String getHxPwd() {
		return hxPwd;
	}

	public String getSendId() {
		return sendId;
	}

	public void setSendId(String sendId) {
		this.sendId = sendId;
	}

	public String getUserCode() {
		return userCode;
	}

	public void setUserCode(String userCode) {
		this.userCode = userCode;
	}

	public String getModifyTimes() {
		return modifyTimes;
	}

	public void setModifyTimes(String modifyTimes) {
		this.modifyTimes = modifyTimes;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPayPassword() {
		return payPassword;
	}

	public void setPayPassword(String payPassword) {
		this.payPassword = payPassword;
	}

	public String getRealName() {
		return realName;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getBorndate() {
		return borndate;
	}

	public void setBorndate(String borndate) {
		this.borndate = borndate;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPostalAddress() {
		return postalAddress;
	}

	public void setPostalAddress(String postalAddress) {
		this.postalAddress = postalAddress;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public int getStarPoint() {
		return starPoint;
	}

	public void setStarPoint(int starPoint) {
		this.starPoint = starPoint;
	}

	public int getRoleType() {
		return roleType;
	}

	public void setRoleType(int roleType) {
		this.roleType = roleType;
	}

	public String getBuyerType() {
		return buyerType;
	}

	public void setBuyerType(String buyerType) {
		this.buyerType = buyerType;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public String getCountryName() {
		return countryName;
	}

	public void setCountryName(String countryName) {
		this.countryName = countryName;
	}

	public String getCityName() {
		return cityName;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	public String getArea() {
		return area;
	}

	public void setArea(String area) {
		this.area = area;
	}

	public String getRandomNum() {
		return randomNum;
	}

	public void setRandomNum(String randomNum) {
		this.randomNum = randomNum;
	}

	public String getRegisterTime() {
		return registerTime;
	}

	public void setRegisterTime(String registerTime) {
		this.registerTime = registerTime;
	}

	public String getComplaintsCount() {
		return complaintsCount;
	}

	public void setComplaintsCount(String complaintsCount) {
		this.complaintsCount = complaintsCount;
	}

	public String getFollowCount() {
		return followCount;
	}

	public void setFollowCount(String followCount) {
		this.followCount = followCount;
	}

	public String getFansCount() {
		return fansCount;
	}

	public void setFansCount(String fansCount) {
		this.fansCount = fansCount;
	}

	public String getHonorRank() {
		return honorRank;
	}

	public void setHonorRank(String honorRank) {
		this.honorRank = honorRank;
	}

	public int getFollowStatus() {
		return followStatus;
	}

	public void setFollowStatus(int followStatus) {
		this.followStatus = followStatus;
	}

	public int getConfirmStatus() {
		return confirmStatus;
	}

	public void setConfirmStatus(int confirmStatus) {
		this.confirmStatus = confirmStatus;
	}

	public void setWeixinAccount(String weixinAccount) {
		this.weixinAccount = weixinAccount;
	}

	public void setWeiboXL(String weiboXL) {
		this.weiboXL = weiboXL;
	}

	public void setTaobao(String taobao) {
		this.taobao = taobao;
	}

	public String getADorWorkImageUrl() {
		return ADorWorkImageUrl;
	}

	public void setADorWorkImageUrl(String ADorWorkImageUrl) {
		this.ADorWorkImageUrl = ADorWorkImageUrl;
	}

	public String getLocalAddressImageUrl() {
		return localAddressImageUrl;
	}

	public void setLocalAddressImageUrl(String localAddressImageUrl) {
		this.localAddressImageUrl = localAddressImageUrl;
	}

	public String getLocalBillImageUrl() {
		return localBillImageUrl;
	}

	public void setLocalBillImageUrl(String localBillImageUrl) {
		this.localBillImageUrl = localBillImageUrl;
	}

	public String getLogisticsImageUrl() {
		return logisticsImageUrl;
	}

	public void setLogisticsImageUrl(String logisticsImageUrl) {
		this.logisticsImageUrl = logisticsImageUrl;
	}

	public String getLocalUserPicImageUrl() {
		return localUserPicImageUrl;
	}

	public void setLocalUserPicImageUrl(String localUserPicImageUrl) {
		this.localUserPicImageUrl = localUserPicImageUrl;
	}

	public List<HobbyLabel> getTagsMatchList() {
		return tagsMatchList;
	}

	public List<HobbyLabel> getBrandMatchList() {
		return brandMatchList;
	}

	/**
	 * Stores the list reference as given, so later changes to the caller's list show here; a null
	 * list makes the profile row show its hint.
	 */
	public void setTagsMatchList(List<HobbyLabel> tagsMatchList) {
		this.tagsMatchList = tagsMatchList;
	}

	public void setBrandMatchList(List<HobbyLabel> brandMatchList) {
		this.brandMatchList = brandMatchList;
	}
}
