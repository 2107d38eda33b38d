/*
 * A plain holder of a name and a subtitle, both null until their setters are called.
 */
package com.ixbelia.soundbox.bean;

/**
 * A song as an alarm's content list shows it.
 */
public class SimpleSong {
	private String name;
	private String subTitle;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSubTitle() {
		return subTitle;
	}

	public void setSubTitle(String subTitle) {
		this.subTitle = subTitle;
	}
}
