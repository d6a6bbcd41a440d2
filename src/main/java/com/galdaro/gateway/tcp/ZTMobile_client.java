/*
 * Ties a client ID to that client's output and input threads, all of which start unset.
 */
package com.galdaro.gateway.tcp;

public class ZTMobile_client {
	public String client_id;// 客户端ID
	public OutputThread out;// 输出流
	public InputThread in;// 输入流

	public ZTMobile_client() {
		client_id = null;
		out = null;
		in = null;
	}

}
