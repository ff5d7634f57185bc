/*
 * Keeps one shared AlbumHelper, created lazily by getHelper, which holds a Context's
 * ContentResolver once init is called.
 */
package com.zallevia.dldq.gallary;

import android.content.ContentResolver;
import android.content.Context;

/**
 * 读取手机相册中的图片
 */
public class AlbumHelper {

	private static AlbumHelper instance;

	private ContentResolver mResolver;

	private AlbumHelper() {
	}

	public static AlbumHelper getHelper() {
		if (instance == null) {
			instance = new AlbumHelper();
		}
		return instance;
	}

	public void init(Context context) {
		mResolver = context.getContentResolver();
	}
}
