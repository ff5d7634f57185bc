/*
 * A published product with its images, tags, publisher and comments, as a serializable bean. Only
 * images and isMyLike can be changed through this class.
 */
package com.zallevia.dldq.model;

import java.io.Serializable;
import java.util.List;

public class Product implements Serializable {

	private static final long serialVersionUID = -1346494646465L;

	private int goodsId;
	private String description;
	private String price;
	private int isShowPrice;// 0不显示价格
	private String goodsImages;// 逗号分隔的图片地址
	private int goodsImagesCount;
	/**
	 * Nothing here splits goodsImages; images stays null until a caller passes the split array to
	 * setImages.
	 */
	private String[] images;// 由goodsImages拆分
	private String firstImageUrl;
	private long createTime;
	private String position;
	private String goodsTags;// 逗号分隔的标签
	private int isSysRecommend;// 1系统推荐
	private int isMyLike;// 1已喜欢
	/**
	 * User and Comments are Serializable too, so a whole product, with its publisher and comment
	 * list, can be serialized.
	 */
	private User userInfo;// 发布者
	private List<Comments> commentsList;

	public int getGoodsId() {
		return goodsId;
	}

	public String getDescription() {
		return description;
	}

	public String getPrice() {
		return price;
	}

	public int getIsShowPrice() {
		return isShowPrice;
	}

	public String getGoodsImages() {
		return goodsImages;
	}

	public int getGoodsImagesCount() {
		return goodsImagesCount;
	}

	public String[] getImages() {
		return images;
	}

	public void setImages(String[] images) {
		this.images = images;
	}

	public String getFirstImageUrl() {
		return firstImageUrl;
	}

	public long getCreateTime() {
		return createTime;
	}

	public String getPosition() {
		return position;
	}

	public String getGoodsTags() {
		return goodsTags;
	}

	public int getIsSysRecommend() {
		return isSysRecommend;
	}

	public int getIsMyLike() {
		return isMyLike;
	}

	/**
	 * Lets a like toggle update this copy in place.
	 */
	public void setIsMyLike(int isMyLike) {
		this.isMyLike = isMyLike;
	}

	public User getUserInfo() {
		return userInfo;
	}

	public List<Comments> getCommentsList() {
		return commentsList;
	}
}
