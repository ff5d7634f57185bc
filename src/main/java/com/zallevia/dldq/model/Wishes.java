package com.zallevia.dldq.model;

public class Wishes {

	private int goodsId;
	private int goodsImagesCount;
	private String firstImageUrl;
	private String description;
	private String price;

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

	public String getPrice() {
		return price;
	}
}
