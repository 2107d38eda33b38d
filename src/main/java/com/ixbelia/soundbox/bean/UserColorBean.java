/*
 * Parses a comma-separated string such as "3,7,12" into the integers 3, 7 and 12, keeping the raw
 * text; a non-integer part throws NumberFormatException, and the no-argument constructor starts
 * empty.
 */
package com.ixbelia.soundbox.bean;

import java.util.ArrayList;
import java.util.List;

public class UserColorBean {
	public int time;
	public String json;
	public List<Integer> list;

	public UserColorBean(String json) {
		this.json = json;
		String[] parts = json.split(",");
		list = new ArrayList<Integer>();
		for (int i = 0; i < parts.length; i++) {
			int powerLEDcolor = Integer.parseInt(parts[i]);
			list.add(powerLEDcolor);
		}
	}
	public UserColorBean(){
		json = "";
		list = new ArrayList<Integer>();
	}
}
