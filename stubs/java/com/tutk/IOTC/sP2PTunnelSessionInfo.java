// Stand-in for the TUTK P2P tunnel SDK's com.tutk.IOTC.sP2PTunnelSessionInfo (not available):
// the session details a tunnel callback would carry. The stand-in opens no tunnel, so none is
// ever made.
package com.tutk.IOTC;

public class sP2PTunnelSessionInfo {

	private int sid;
	private String remoteIP;
	private int natType;

	public sP2PTunnelSessionInfo(int sid, String remoteIP, int natType) {
		this.sid = sid;
		this.remoteIP = remoteIP;
		this.natType = natType;
	}

	public int getSID() {
		return sid;
	}

	public String getRemoteIP() {
		return remoteIP;
	}

	public int getNatType() {
		return natType;
	}
}
