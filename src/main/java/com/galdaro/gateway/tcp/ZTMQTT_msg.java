/*
 * Holds one message with its topic, quality-of-service level and payload, defaulting to empty
 * strings and 0.
 */
package com.galdaro.gateway.tcp;

public class ZTMQTT_msg {
	public String topicString;// 主题信息
	public int Quality_of_SerVer;// 服务质量
	public String Msg;
	
	public ZTMQTT_msg() {
		topicString = "";// 主题信息
		Quality_of_SerVer = 0;// 服务质量
		Msg = "";
	}

}
