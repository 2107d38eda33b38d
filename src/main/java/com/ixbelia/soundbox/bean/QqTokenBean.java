/*
 * A read-only holder that Gson fills from the QQ sign-in JSON; all three values stay the strings
 * given.
 */
package com.ixbelia.soundbox.bean;

/**
 * Gson form of the QQ SDK's sign-in answer.
 */
public class QqTokenBean {
	private String access_token;
	private String openid;
	private String expires_in;

	public String getAccess_token() {
		return access_token;
	}

	public String getOpenid() {
		return openid;
	}

	public String getExpires_in() {
		return expires_in;
	}

	@Override
	public String toString() {
		// access_token is left out of the text.
		return "QqTokenBean [openid=" + openid + ", expires_in=" + expires_in + "]";
	}
}
