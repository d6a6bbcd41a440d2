/*
 * Mutable holder for one device's network settings: main gateway address and port, NAT and DDNS
 * entries, the monitoring device's address and port, a login name and password, an alias, a MAC
 * address, a vendor and an add time. Every value, ports included, is kept as a String, so callers
 * parse numbers themselves. It can be built empty and filled through setters, or filled at once by
 * the sixteen-argument constructor. It does not implement Serializable.
 */
package com.galdaro.gateway.bean;

//设备详细信息
public class NetsetfileBean {
	private String gatewayip;        //大网关ip地址
	private String gatewayprot;      //大网关端口号
	private String natuid;
	private String natprot;
	private String ddnsip;
	private String ddnsprot;
	
	private String dvrip;          //监控设备ip
	private String dvridn; 
	private String dvrprot;        //监控设备端口号
	private String dvrchannlnum;
	
	private String username;       //用户名
	private String password;       //密码
	private String devname;        //设备别名
	private String macAddr;        //MAC地址
	private String provider;       //厂商
	
	private String addtime;           //时间
	public String getGatewayip() {
		return gatewayip;
	}
	public void setGatewayip(String gatewayip) {
		this.gatewayip = gatewayip;
	}
	public String getGatewayprot() {
		return gatewayprot;
	}
	public void setGatewayprot(String gatewayprot) {
		this.gatewayprot = gatewayprot;
	}
	public String getNatuid() {
		return natuid;
	}
	public void setNatuid(String natuid) {
		this.natuid = natuid;
	}
	public String getNatprot() {
		return natprot;
	}
	public void setNatprot(String natprot) {
		this.natprot = natprot;
	}
	public String getDdnsip() {
		return ddnsip;
	}
	public void setDdnsip(String ddnsip) {
		this.ddnsip = ddnsip;
	}
	public String getDdnsprot() {
		return ddnsprot;
	}
	public void setDdnsprot(String ddnsprot) {
		this.ddnsprot = ddnsprot;
	}
	public String getDvrip() {
		return dvrip;
	}
	public void setDvrip(String dvrip) {
		this.dvrip = dvrip;
	}
	public String getDvridn() {
		return dvridn;
	}
	public void setDvridn(String dvridn) {
		this.dvridn = dvridn;
	}
	public String getDvrprot() {
		return dvrprot;
	}
	public void setDvrprot(String dvrprot) {
		this.dvrprot = dvrprot;
	}
	public String getDvrchannlnum() {
		return dvrchannlnum;
	}
	public void setDvrchannlnum(String dvrchannlnum) {
		this.dvrchannlnum = dvrchannlnum;
	}
	public String getAddtime() {
		return addtime;
	}
	
	
	
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public void setAddtime(String addtime) {
		this.addtime = addtime;
	}
	public String getDevname() {
		return devname;
	}
	public void setDevname(String devname) {
		this.devname = devname;
	}
	public String getMacAddr() {
		return macAddr;
	}
	public void setMacAddr(String macAddr) {
		this.macAddr = macAddr;
	}
	/**
	 * The accessor pair is named ProviderName while the field is provider. Bean tools that map by
	 * property name therefore see providerName, not provider.
	 */
	public String getProviderName() {
		return provider;
	}
	public void setProviderName(String provider) {
		this.provider = provider;
	}
	
	
	
	/**
	 * Takes addtime first, ahead of the gateway fields, even though addtime is declared last. All
	 * arguments are Strings, so a shifted argument still compiles. Each value is stored as is,
	 * with no null or format check.
	 */
	public NetsetfileBean(String addtime, String gatewayip, String gatewayprot, String natuid, String natprot, String ddnsip, String ddnsprot,
			String dvrip, String dvridn, String dvrprot, String dvrchannlnum,
			String username, String password, String devname, String macAddr, String provider) {
		super();
		this.addtime = addtime;
		this.gatewayip = gatewayip;
		this.gatewayprot = gatewayprot;
		this.natuid = natuid;
		this.natprot = natprot;
		this.ddnsip = ddnsip;
		this.ddnsprot = ddnsprot;
		
		this.dvrip = dvrip;
		this.dvridn = dvridn;
		this.dvrprot = dvrprot;
		this.dvrchannlnum = dvrchannlnum;
		
		this.username = username;
		this.password = password;
		this.devname = devname;
		this.macAddr = macAddr;
		this.provider = provider;
		
	}
	/**
	 * Leaves every field null until its setter runs.
	 */
	public NetsetfileBean(){
		
	}
	
	
	
	
	

}
