/*
 * Public fields that Gson fills directly; sex is 0 when the answer lacks it.
 */
package com.ixbelia.soundbox.bean;

/**
 * Gson form of the QQ SDK's user info (figureurl_qq_2 is the 100x100 head picture; sex 1 man,
 * 2 woman, 0 unknown).
 */
public class QqUserBean {
	public String figureurl_qq_2;
	public String nickname;
	public int sex;
}
