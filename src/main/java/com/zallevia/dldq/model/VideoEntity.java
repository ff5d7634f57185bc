package com.zallevia.dldq.model;

/**
 * Plain data holder; all fields are public and set directly with no checks.
 */
public class VideoEntity {

	/**
	 * 视频ID
	 */
	public int ID;
	
	/**
	 * 视频标题
	 */
	public String title;
	
	/**
	 * 视频时长
	 */
	public int duration;
	
	/**
	 * 视频大小
	 */
	public int size;
	
	/**
	 * 视频路径
	 */
	public String filePath;
	
}
