/*
 * Plain holder for a radio station's id, name and logo.
 */
package com.ixbelia.soundbox.bean;

/**
 * 喜马拉雅FM 电台实体
 */
public class XmlRadioBean {
	public long id;
	public String name;
	public String logo;
}
