/*
 * Holds one number string, reached through its accessors or directly within the package.
 */
package com.galdaro.gateway.bean;

public class AutoBackupListBean {
//保存读取的文件夹数据（场景，灯光，电器）/更新文件夹（创建）
	String number;

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}
	
}
