package com.galdaro.gateway.util;

import com.galdaro.smarthome.anypad.App;

/**
 * The IR device that owns an appliance (JD).
 */
public class DevUtil {

	/** Short address of the IR device that owns the JD. */
	public static String reStr(int jdId, App app) {
		return app.getDb().getDeviceAddrByID(reStr_id(jdId, app));
	}

	/** device_id of the IR device that owns the JD. */
	public static int reStr_id(int jdId, App app) {
		return app.getDb().getjd_device_id(jdId);
	}
}
