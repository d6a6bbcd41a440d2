// Stand-in for the CMCC SSO SDK's com.cmcc.hysso.sdk.auth.TokenListener (not available): the
// callback AuthnHelper answers through.
package com.cmcc.hysso.sdk.auth;

import org.json.JSONObject;

public interface TokenListener {
	void onGetTokenComplete(JSONObject json);
}
