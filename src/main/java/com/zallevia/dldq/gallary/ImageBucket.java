package com.zallevia.dldq.gallary;

import java.util.List;

/**
 * 封装图片信息
 * 
 */
public class ImageBucket {
	/**
	 * One album: its name, how many images it has, and those images. The count starts at 0.
	 */
	public int count = 0;// 图片数
	public String bucketName;// 相册名
	public List<ImageItem> imageList;// 文件下的图片
}
