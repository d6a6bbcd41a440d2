// Stand-in for the CMCC SSO SDK's com.cmcc.hysso.sdk.auth.AuthnHelper (not available): there is
// no carrier sign-in here, so every token or password request answers "not signed in"
// (resultCode RESULT_NOT_SIGNED_IN, never the SDK's success code 102000). cleanSSO has nothing
// to clear and answers 102000. Answers are given at once on the calling thread.
package com.cmcc.hysso.sdk.auth;

import android.content.Context;

import com.cmcc.hysso.sdk.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthnHelper {

	public static final int RESULT_OK = 102000;
	public static final int RESULT_NOT_SIGNED_IN = 102101;

	private final Context context;
	private boolean defaultUI;
	private boolean useAndUp;

	public AuthnHelper(Context context) {
		this.context = context;
	}

	public void setDefaultUI(boolean defaultUI) {
		this.defaultUI = defaultUI;
	}

	public void useAndUp(boolean useAndUp) {
		this.useAndUp = useAndUp;
	}

	public void getAccessToken(String appId, String appKey, String scope, String deviceId, TokenListener listener) {
		LogUtil.info("getAccessToken appId=" + appId + ": not signed in");
		answer(listener, RESULT_NOT_SIGNED_IN, "not signed in");
	}

	public void getAppPassword(String appId, String appKey, String scope, String deviceId, TokenListener listener) {
		LogUtil.info("getAppPassword appId=" + appId + ": not signed in");
		answer(listener, RESULT_NOT_SIGNED_IN, "not signed in");
	}

	public void cleanSSO(TokenListener listener) {
		LogUtil.info("cleanSSO: nothing stored");
		answer(listener, RESULT_OK, "cleared");
	}

	private static void answer(TokenListener listener, int resultCode, String desc) {
		if (listener == null) {
			return;
		}
		JSONObject json = new JSONObject();
		try {
			json.put("resultCode", resultCode);
			json.put("resultString", desc);
		} catch (JSONException e) {
			LogUtil.debug("answer: " + e);
		}
		listener.onGetTokenComplete(json);
	}
}
