/*
 * Serializable so that a list of these can travel as an Intent extra, as ImageGridActivity reads
 * it.
 */
package com.zallevia.dldq.gallary;

import java.io.Serializable;

/**
 * 图片实体
 * 
 */
public class ImageItem implements Serializable {
	public String imageId;
	public String thumbnailPath;
	public String imagePath;
	public boolean isSelected = false;
}
