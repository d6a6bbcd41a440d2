package com.galdaro.gateway.bean;

/**
 * Holder for one thin gateway: id, name, type, MAC and IP text, and an int online status, all read
 * and written through plain accessors. It is not Serializable.
 */
public class ThinGatewayBean {
 private int thin_id;
 private String thin_name;//细网关名称
 private int thin_type;//细网关类型
 private String mac_addr;// 细网关mac地址
 private String ip_addr;// 细网关ip地址
 /**
  * Stored as a raw int with no range check.
  */
 private int status;// 细网关在线状态
 public int getThin_id() {
	return thin_id;
}
public void setThin_id(int thin_id) {
	this.thin_id = thin_id;
}
public String getThin_name() {
	return thin_name;
}
public void setThin_name(String thin_name) {
	this.thin_name = thin_name;
}
public int getThin_type() {
	return thin_type;
}
public void setThin_type(int thin_type) {
	this.thin_type = thin_type;
}
public String getMac_addr() {
	return mac_addr;
}
public void setMac_addr(String mac_addr) {
	this.mac_addr = mac_addr;
}
public String getIp_addr() {
	return ip_addr;
}
public void setIp_addr(String ip_addr) {
	this.ip_addr = ip_addr;
}
public int getStatus() {
	return status;
}
public void setStatus(int status) {
	this.status = status;
}
}
