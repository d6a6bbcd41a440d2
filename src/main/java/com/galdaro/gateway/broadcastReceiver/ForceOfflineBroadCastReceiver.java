/*
 * Shows a non-cancellable system-level alert when the account is logged in on another tablet, and
 * names that device from the DeviceID extra. Each of the three buttons closes the running
 * AutoBackup activity through its static instance. One button also opens the portal's password
 * page in a browser, and another launches Login_Auto_Backup to sign in again.
 */
package com.galdaro.gateway.broadcastReceiver;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.WindowManager;

import com.galdaro.gateway.Http.HttpWebService;
import com.galdaro.smarthome.anypad.AutoBackup;
import com.galdaro.smarthome.anypad.Login_Auto_Backup;

/**
 * 下线广播接收器
 * **/
public class ForceOfflineBroadCastReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(final Context context, Intent intent) {
		
		// The broadcast must carry extras; if DeviceID is absent, the message shows "null" in its
		// place.
		String DeviceID = intent.getExtras().getString("DeviceID");

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("下线通知");
		builder.setMessage("您的账号在另一平板登陆，您被迫下线\n登陆的平板ID：" + DeviceID
				+ "\n如果这不是您本人操作，那您的密码很有可能被泄露。建议您修改密码");
		// The dialog is not cancellable, so the user has to pick one of the three buttons to
		// dismiss it.
		builder.setCancelable(false);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent_autoBackup = new Intent(context,
								AutoBackup.class);
						// AutoBackup is finished only when the activity resolves in this package
						// and a live instance is registered.
						if (intent_autoBackup.resolveActivity(context
								.getPackageManager()) != null) {
							if (AutoBackup.instance != null)
								AutoBackup.instance.finish();
						}
					}
				});
		builder.setNegativeButton("修改密码", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent_autoBackup = new Intent(context,
								AutoBackup.class);
						if (intent_autoBackup.resolveActivity(context
								.getPackageManager()) != null) {
							if (AutoBackup.instance != null)
								AutoBackup.instance.finish();
						}
						// The portal host comes from HttpWebService under the MyPortalIPfile key.
						Uri uri = Uri
								.parse("http://" + HttpWebService.getHost("MyPortalIPfile") + "/portal/Pages/Forget_Password.aspx");
						Intent it = new Intent(Intent.ACTION_VIEW, uri);
						it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(it);
					}
				});
		builder.setNeutralButton("重新登陆", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent;
						intent = new Intent(context, Login_Auto_Backup.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
						Intent intent_autoBackup = new Intent(context, AutoBackup.class);
						if (intent_autoBackup.resolveActivity(context.getPackageManager()) != null) {
							if (AutoBackup.instance != null)
								AutoBackup.instance.finish();
						}
					}
				});
		AlertDialog alterDialog = builder.create();
		// A receiver context has no activity window, so the dialog is shown as a system alert
		// window instead.
		alterDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		alterDialog.show();
	}

}
