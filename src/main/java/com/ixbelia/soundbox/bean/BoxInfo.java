/*
 * Stores an int and a boolean whose two setters share one skip counter, which can suppress a set
 * number of updates.
 */
package com.ixbelia.soundbox.bean;

public class BoxInfo{

	private int iValue = 0;
	private boolean bValue = false;

    private int skipRefresh = 0;

	public int getiValue() {
		return iValue;
	}

	public void setiValue(int iValue) {
        // With the counter at 3, the first two calls to either setter return early and the third
        // stores its value. Once the counter drops to zero or below it is clamped back to 0, so
        // later calls store normally.
        skipRefresh--;
        if(skipRefresh > 0){
            return;
        }else
            skipRefresh = 0;
		this.iValue = iValue;
	}

	public boolean isbValue() {
		return bValue;
	}

	public void setbValue(boolean bValue) {
        skipRefresh--;
        if(skipRefresh > 0){
            return;
        }else
            skipRefresh = 0;
		this.bValue = bValue;
	}

    public synchronized void setSkipRefresh(int times) {
        this.skipRefresh = times;
    }
}
