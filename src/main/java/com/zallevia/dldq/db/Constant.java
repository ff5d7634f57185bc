/*
 * Holds fixed string keys for the new-friends and group list items.
 */
package com.zallevia.dldq.db;

/**
 * 常量类
 */
public class Constant {
	public static final String NEW_FRIENDS_USERNAME = "item_new_friends";
	public static final String GROUP_USERNAME = "item_groups";
	
}
