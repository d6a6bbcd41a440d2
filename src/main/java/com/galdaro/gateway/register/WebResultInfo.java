/*
 * Holds a server reply's numeric result code and its message text.
 */
package com.galdaro.gateway.register;

public class WebResultInfo {
	public WebResultInfo(int resultCode, String resultMsg) {
		this.resultCode = resultCode;
		this.resultMsg = resultMsg;
	}

	public int resultCode;
	public String resultMsg;
}
