/*
 * Builds a device identifier from a fixed prefix, a source tag and the first candidate that passes
 * isRight. It tries the Wi-Fi MAC, the IMEI, the SIM serial and then a UUID cached by getRandom,
 * in that order. isRight keeps one format rule per source, chosen by the int constants.
 */
package com.galdaro.smarthome.anypad;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.util.Locale;
import java.util.UUID;

/**
 * 标识符
 */
public class AndroidID {
	private static final  String TAG="AndroidID";
	/**
	 * Selectors for isRight; any other value makes it return false.
	 */
	private static final  int    MAC    = 0;
    private static final  int    IMEI   = 1;
    private static final  int    SN     = 2;
    private static final  int    RANDOM = 3;
    
	public static String getDeviceId(Context context) {
		
		StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("ZonTen-");
        String uid = null;
        // An exception anywhere, such as a null MAC or IMEI or a missing permission, skips the
        // remaining sources. Appends happen only right before a return, so at that point the
        // builder holds just the prefix.
        try{
            // 1. MAC
            WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            uid = wifiInfo.getMacAddress().toUpperCase(Locale.US);
            if ( isRight(uid,MAC) ) {
            	stringBuilder.append("MAC-");
                stringBuilder.append(uid);
                return stringBuilder.toString();
            }
            // 2. IMEI
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            uid = tm.getDeviceId().toUpperCase(Locale.US);
            if (isRight(uid,IMEI)){
                stringBuilder.append("IMEI-");
                stringBuilder.append(uid);
                return stringBuilder.toString();
            }
            // 3. Android SN
            uid = tm.getSimSerialNumber().toUpperCase(Locale.US);
            if (isRight(uid,SN)){
                stringBuilder.append("SN-");
                stringBuilder.append(uid);
                return stringBuilder.toString();
            }
            // 4. Begin now getRandomID
            uid = getRandom(context).toUpperCase(Locale.US);
            if (isRight(uid,RANDOM)){
                stringBuilder.append("RND-");
                stringBuilder.append(uid);
                return stringBuilder.toString();
            }
        }
        catch ( Exception e ) {
            e.printStackTrace();
            // This fallback appends the cached UUID in lowercase with the tag id instead of RND-,
            // so it differs from the string step 4 builds from the same UUID.
            stringBuilder.append("id").append(getRandom(context));
        }
        // When all four candidates fail validation without an exception, the result is the bare
        // prefix.
        return stringBuilder.toString();
	}
	// 生成并缓存随机数，并返回
    public static String getRandom (Context context){
        String uuid = null;
        // Mode 0 keeps the file private to the app, so the UUID survives restarts until the app
        // data is cleared.
        SharedPreferences mShare  = context.getSharedPreferences("UIDCacheMap", 0);
        if( mShare != null ){
            uuid = mShare.getString("uuid", "");
        }
        // A missing key yields the empty default and triggers generation; commit writes before
        // returning, so later calls read the stored value.
        if ("".equals(uuid)){
            uuid = UUID.randomUUID().toString();
            SharedPreferences.Editor edit = mShare.edit();
            edit.putString("uuid", uuid);
            edit.commit();
        }
        return uuid;
    }
    
    /**
     * 检测uid合法性
     * @param uid UID
     * @param id  标识符    
     * @return    是否标识符合法
     */
    public static boolean isRight (String uid,int id) {
        String regex;
        boolean isRight = false;
        
        if (uid == null || "".equals(uid)){
            return isRight;
        }
        switch (id) {
        case MAC:
            regex = "[A-Z0-9:]{17}";
            // The pattern only checks 17 characters from A-Z, 0-9 and ':', so the all-zero address
            // and the placeholder that Android 6 and later report to apps are rejected separately.
            isRight = uid.matches(regex) && !uid.equals("00:00:00:00:00:00")    // 确定12个‘0’
                    && !uid.equals("02:00:00:00:00:00");
            break;
        case IMEI:
            regex = "[0-9]{15}";
            // For example, 123456789012345 passes, while 14 digits, any letter or fifteen zeros
            // fail.
            isRight = uid.matches(regex) && !uid.equals("000000000000000");      // 确定15个‘0’
            break;
        case SN:
            regex = "[0-9]{13}";
            isRight = uid.matches(regex) && !uid.equals("0000000000000");        // 确定13个‘0’
            break;
        case RANDOM:
            // UUID.randomUUID gives 36 characters of lowercase hex and hyphens, so it passes only
            // after getDeviceId upper-cases it.
            regex = "[0-9A-F-]{36}";
            isRight = uid.matches(regex);
            break;
        default:
            isRight = false;
            break;
        }   
        return isRight;
    }
}
