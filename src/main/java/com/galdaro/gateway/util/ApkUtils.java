package com.galdaro.gateway.util;

import java.io.File;

/**
 * Installed-package check.
 */
public class ApkUtils {

	/** True when the package is installed, i.e. its data folder exists. */
	public static boolean isInstallByread(String packageName) {
		return new File("/data/data/" + packageName).exists();
	}
}
