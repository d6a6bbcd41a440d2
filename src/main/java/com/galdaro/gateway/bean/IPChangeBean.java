package com.galdaro.gateway.bean;

/**
 * What the gateway reports to the web server when its address changes. Two beans are equal when
 * all five fields are equal (nulls included), so an unchanged state uploads nothing.
 */
public class IPChangeBean {
	private String myAnypadID;// ANDROID_ID
	private String myAnypadUID;// P2P UID
	private String myAnypadIP;// 本机IP
	private String user_name;// 用户名
	private String passWord;// 密码

	public String getMyAnypadID() {
		return myAnypadID;
	}

	public void setMyAnypadID(String myAnypadID) {
		this.myAnypadID = myAnypadID;
	}

	public String getMyAnypadUID() {
		return myAnypadUID;
	}

	public void setMyAnypadUID(String myAnypadUID) {
		this.myAnypadUID = myAnypadUID;
	}

	public String getMyAnypadIP() {
		return myAnypadIP;
	}

	public void setMyAnypadIP(String myAnypadIP) {
		this.myAnypadIP = myAnypadIP;
	}

	public String getUser_name() {
		return user_name;
	}

	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}

	public String getPassWord() {
		return passWord;
	}

	public void setPassWord(String passWord) {
		this.passWord = passWord;
	}

	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof IPChangeBean))
			return false;
		IPChangeBean other = (IPChangeBean) o;
		return same(myAnypadID, other.myAnypadID) && same(myAnypadUID, other.myAnypadUID)
				&& same(myAnypadIP, other.myAnypadIP) && same(user_name, other.user_name)
				&& same(passWord, other.passWord);
	}

	@Override
	public int hashCode() {
		int h = 17;
		for (String s : new String[] { myAnypadID, myAnypadUID, myAnypadIP, user_name, passWord })
			h = 31 * h + (s == null ? 0 : s.hashCode());
		return h;
	}
}
