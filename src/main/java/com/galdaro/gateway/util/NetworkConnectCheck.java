package com.galdaro.gateway.util;

/**
 * Result of the internet check made by MyASyncTask.
 */
public class NetworkConnectCheck {

	public interface InsureNetworkCallback {
		/** HTTP status of the check, -1 when no answer came. */
		void InsureNetwork(int returncode);
	}
}
