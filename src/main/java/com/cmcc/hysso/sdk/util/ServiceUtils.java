/*
 * Picks which installed app's SsoService to run and keeps only that copy running.
 * getLatestServicePkgName queries every service that answers the SsoService action and ranks them
 * by their service_version meta-data. It saves the winner's package name in a private file, so
 * later calls stay with that package while its version still ties the highest. startService then
 * checks for an SsoService class already running, found by getRunningServiceInfo. If that copy
 * belongs to another package it is stopped, and the chosen package's service is started by
 * explicit package and class name.
 */
package com.cmcc.hysso.sdk.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.util.List;

public class ServiceUtils {
	private Context mContext;
	
	public static final String NAME_SSOSERVICE = "com.cmcc.hysso.service.SsoService";
	public static final String SSOSERVICE_ACTION = "com.cmcc.hysso.Action.SsoService";
	private static final String PACKAGE_FILE_NAME = "hylastservicepackagename.txt";
	
	public ServiceUtils(Context context){
		mContext = context;
	}
	
	private void stopService(String svcPkgName){
		LogUtil.debug("stoping SsoService in package:" + svcPkgName);
		Intent inte = new Intent();
		inte.setClassName(svcPkgName, NAME_SSOSERVICE);
		inte.setAction(SSOSERVICE_ACTION);
		mContext.stopService(inte);
	}
	
	public String startService(){
		// This value is kept only if getLatestServicePkgName throws FileNotFoundException;
		// otherwise its result replaces it.
		String svcPkgName = mContext.getPackageName();
		LogUtil.info("currentPackageName : "+svcPkgName);
		try {
			svcPkgName = getLatestServicePkgName();
			if(TextUtils.isEmpty(svcPkgName)){//当查询出来的包可能有问题时，没有服务可启动。直接退出
				return null;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		ComponentName runningSvcInfo = getRunningServiceInfo();
		LogUtil.debug("running SsoService : "+runningSvcInfo);
		if (runningSvcInfo != null) {
			// The service is already running in the chosen package, so nothing is restarted and
			// the same name is returned.
			if (svcPkgName.equals(runningSvcInfo.getPackageName())) {
				return svcPkgName;
			} else {
				LogUtil.info("starting the latest version of SsoService");
				stopService(runningSvcInfo.getPackageName());
			}
		}
		Intent inte = new Intent();
		inte.setClassName(svcPkgName, NAME_SSOSERVICE);
		inte.setAction(SSOSERVICE_ACTION);//com.cmcc.hysso.Action.SsoService
		mContext.startService(inte);
		return svcPkgName;
	}
	
	public String getLatestServicePkgName() throws FileNotFoundException {
		String latestPkgName = null;
		String localServicePackageName = null;
		PackageManager pm = mContext.getPackageManager();

		Intent intent = new Intent(SSOSERVICE_ACTION);
		List<ResolveInfo> info = pm.queryIntentServices(intent, 
				PackageManager.GET_META_DATA);
		LogUtil.info("services "+info);
		// When no service resolves, the method falls through and returns null, because the stored
		// name is read only inside this branch; startService then gives up.
		if (info != null && info.size() != 0) {
			byte[] data = FileUtil.readFile(ServiceUtils.PACKAGE_FILE_NAME, mContext);
			if (data != null) {
				localServicePackageName = new String(data);
			}
			LogUtil.debug("localServicePackageName=" + localServicePackageName);
			// This is the floor version: with the >= test below, any valid version beats it, so
			// latestPkgName is set as soon as one service has a three-field version.
			String latestServiceVer = "0.0.0-jar.arm";
			String localServiceVer = null;
			for (int i = 0; i < info.size(); i++) {
				ResolveInfo tmpinfo = info.get(i);
				String version = tmpinfo.serviceInfo.metaData == null ? null
						: tmpinfo.serviceInfo.metaData.getString("service_version");
				if (version == null || !hasThreeFields(version)) {
					continue;
				}
				if (compareServiceVersion(version, latestServiceVer)) {
					latestServiceVer = version;
					latestPkgName = tmpinfo.serviceInfo.packageName;
				}
				if (tmpinfo.serviceInfo.packageName.equals(localServicePackageName)) {
					localServiceVer = version;
				}
			}
			LogUtil.debug("latest SsoService version=" +latestServiceVer);
			// If the stored package still has the top version, it is kept instead of switching to
			// another package with an equal version, and the file is not rewritten.
			if (localServiceVer != null && localServiceVer.equals(latestServiceVer)) {
				LogUtil.debug("localVersion=" + localServiceVer);
				return localServicePackageName;
			} else{
				if (latestPkgName != null) {
					FileUtil.saveFile(ServiceUtils.PACKAGE_FILE_NAME, latestPkgName.getBytes(), mContext,
							Context.MODE_PRIVATE);
				}
				LogUtil.info("latest version SsoService PackageName : " + latestPkgName);
				return latestPkgName;
			}
		}
		return localServicePackageName;
	}
	
	private boolean hasThreeFields(String ver) {
		// For example, "1.2.3-jar.arm" gives "1.2.3", which has three dot fields, so the result is
		// true; "1.2" gives false; "-" splits to an empty array, which the length check covers.
		String[] parts = ver.split("[-]+");
		return parts.length > 0 && parts[0].split("[.]+").length >= 3;
	}
	
	private boolean compareServiceVersion(String clientVer, String localVer) {
		String clientVersion = clientVer.split("[-]+")[0];
		String localVersion = localVer.split("[-]+")[0];
		String[] clientArr = clientVersion.split("[.]+");
		String[] localArr = localVersion.split("[.]+");
		// The fields are joined as text, not compared one by one: "2.0.1" becomes 201 and "0.0.0"
		// becomes 0, so 201 >= 0. A field that is not digits throws NumberFormatException.
		String cv = clientArr[0] + clientArr[1] + clientArr[2];
		String lv = localArr[0] + localArr[1] + localArr[2];
		return Long.parseLong(cv) >= Long.parseLong(lv);
	}
	
	public ComponentName getRunningServiceInfo() {
		ActivityManager activityMgr = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		int defaultNum = 100;
		// Looks at up to 100 running services and matches on class name alone, so the first
		// SsoService found in any package is returned.
		List<ActivityManager.RunningServiceInfo> runServiceList = activityMgr.getRunningServices(defaultNum);
		if (runServiceList != null && runServiceList.size() != 0) {
			for (ActivityManager.RunningServiceInfo runServiceInfo : runServiceList) {
				ComponentName serviceCMP = runServiceInfo.service;
				String serviceName = serviceCMP.getClassName();
				if (ServiceUtils.NAME_SSOSERVICE.equals(serviceName)) {
					return serviceCMP;
				}
			}
		}
		return null;

	}

}
