package com.galdaro.gateway.util;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.view.WindowManager;

/**
 * Screen brightness: the system brightness mode, and the brightness of an activity's window.
 */
public class ScreenBrightnessTool {
	/** Window brightness of the dimmed screen. */
	private static final float DARK = 10 / 255f;

	private Context context;

	private ScreenBrightnessTool(Context context) {
		this.context = context;
	}

	public static ScreenBrightnessTool Builder(Context context) {
		return new ScreenBrightnessTool(context);
	}

	/** 0 = manual, 1 = automatic (Settings.System.SCREEN_BRIGHTNESS_MODE). */
	public void setMode(int mode) {
		try {
			Settings.System.putInt(context.getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS_MODE, mode);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Sets the window brightness of the activity, 0..1. */
	public static void brightnessPreview(Activity activity, float brightness) {
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		lp.screenBrightness = brightness;
		activity.getWindow().setAttributes(lp);
	}

	/** Dims the window of the activity. */
	public void brightnessDark(Activity activity) {
		brightnessPreview(activity, DARK);
	}
}
