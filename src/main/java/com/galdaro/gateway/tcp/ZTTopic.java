/*
 * Holds a topic string with a quality-of-service level and prints as the bare topic.
 */
package com.galdaro.gateway.tcp;

public class ZTTopic {
	public String topicString;// 主题信息
	public int Quality_of_SerVer;// 服务质量

	public ZTTopic() {
		topicString = "";// 主题信息
		Quality_of_SerVer = 0;// 服务质量

	}
	
	/**
	 * Only the topic string decides equality, so two topics that differ only in Quality_of_SerVer
	 * are equal. A subclass instance never equals a base one.
	 */
	@Override
    public boolean equals(Object obj) {
    	ZTTopic topic;
        if (obj == this) {
        	return true;
        }else if (obj == null || obj.getClass() != this.getClass()) {
        	return false;
        }
        topic = (ZTTopic) obj;
        return topicString.equals(topic.topicString);
    }
	
	@Override
    public String toString() {
        return topicString;
    }
	

}
