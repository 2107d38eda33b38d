/*
 * Read-only holder of a category's id and name. There are no setters or constructor, so the fields
 * are filled only by whatever deserializes it.
 */
package com.ixbelia.soundbox.bean;

/**
 * Gson form of a Ximalaya category (customized/categories).
 */
public class TalkingBookBean {
	private long id;
	private String category_name;

	public long getId() {
		return id;
	}

	public String getCategory_name() {
		return category_name;
	}
}
