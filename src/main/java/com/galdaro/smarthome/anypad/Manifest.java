/*
 * Holds one custom permission name as a compile-time string constant.
 */
package com.galdaro.smarthome.anypad;

public final class Manifest {
	
	/**
	 * 权限
	 */
    public static final class permission {
    	public static final String JPUSH_MESSAGE="com.galdaro.smarthome.anypad.permission.JPUSH_MESSAGE";
    }
}
