/*
 * Holds one device type: a drawable id for its grid icon, plus a drawable id and a text for its
 * detail screen, exposed both as public fields and through getters and setters.
 */
package com.galdaro.gateway.simply.mode;

public class SimplyModeDeviceBean {
	
	public int imageView_type;//设备类型
	
	public int imageView_info;//设备描述图片
	
	public String textView_info;//设备描述信息

	public int getImageView_type() {
		return imageView_type;
	}

	public void setImageView_type(int imageView_type) {
		this.imageView_type = imageView_type;
	}

	public int getImageView_info() {
		return imageView_info;
	}

	public void setImageView_info(int imageView_info) {
		this.imageView_info = imageView_info;
	}

	public String getTextView_info() {
		return textView_info;
	}

	public void setTextView_info(String textView_info) {
		this.textView_info = textView_info;
	}
	
	
}
