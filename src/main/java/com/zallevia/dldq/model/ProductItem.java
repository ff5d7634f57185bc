/*
 * A short summary of a product (id, image count, first image, description, time) used in Release's
 * product list. It has getters only, a subset of Product's fields.
 */
package com.zallevia.dldq.model;

import java.io.Serializable;

public class ProductItem implements Serializable {

	private static final long serialVersionUID = -2464643164646L;

	private int goodsId;
	private int goodsImagesCount;
	private String firstImageUrl;
	private String description;
	private long createTime;

	public int getGoodsId() {
		return goodsId;
	}

	public int getGoodsImagesCount() {
		return goodsImagesCount;
	}

	public String getFirstImageUrl() {
		return firstImageUrl;
	}

	public String getDescription() {
		return description;
	}

	public long getCreateTime() {
		return createTime;
	}
}
