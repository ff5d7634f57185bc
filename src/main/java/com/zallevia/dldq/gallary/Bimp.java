package com.zallevia.dldq.gallary;

import java.util.ArrayList;
import java.util.List;

/**
 * 已选图片
 */
public class Bimp {
	/**
	 * At most this many images can be chosen for one post.
	 */
	public static final int MAX = 9;

	/**
	 * Paths of the chosen images, in the order they were chosen.
	 */
	public static List<String> drr = new ArrayList<String>();
}
