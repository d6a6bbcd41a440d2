// Stand-in for the TUTK P2P tunnel SDK's com.tutk.IOTC.P2PTunnelAPIs (commercial SDK with native
// libraries, not available): every call answers the SDK's success code (0) and no tunnel is
// opened, so no client ever connects and the callbacks are never called.
package com.tutk.IOTC;

public class P2PTunnelAPIs {

	/** The SDK's success return code. */
	public static final int TUNNEL_ER_NoERROR = 0;

	public interface IP2PTunnelCallback {
		void onTunnelStatusChanged(int nErrCode, int nSID);

		void onTunnelSessionInfoChanged(sP2PTunnelSessionInfo object);
	}

	private final IP2PTunnelCallback callback;

	public P2PTunnelAPIs(IP2PTunnelCallback callback) {
		this.callback = callback;
	}

	public int P2PTunnelServerInitialize(int nMaxConnection) {
		return TUNNEL_ER_NoERROR;
	}

	public int P2PTunnelServer_Start(String uid) {
		return TUNNEL_ER_NoERROR;
	}

	public void P2PTunnelServer_Stop() {
	}

	public int P2PTunnelServerDeInitialize() {
		return TUNNEL_ER_NoERROR;
	}
}
