/*
 * Holds a timer's total, remaining count (-1 until set) and on flag.
 */
package com.ixbelia.soundbox.bean;

public class TimerBean {
	public int total;
	public int remains = -1;
	public boolean isOn;
}
