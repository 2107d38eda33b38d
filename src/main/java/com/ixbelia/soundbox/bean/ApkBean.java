/*
 * Gson fills lists; it stays null when the answer has no "lists".
 */
package com.ixbelia.soundbox.bean;

import java.util.List;

/**
 * Gson form of /UpgradeApp/check: {"ret","lists":[ApkItem...]}.
 */
public class ApkBean {
	private List<ApkItem> lists;

	public List<ApkItem> getLists() {
		return lists;
	}
}
