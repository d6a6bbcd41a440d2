/*
 * Downloads an update APK over FTP on a background thread, shows progress on an optional
 * ProgressBar, and then opens the package installer. The three-argument constructor may replace
 * the static FTP host and port with values read from SD-card files. downFile connects, downloads,
 * and calls down, which posts update() to the given Handler and cancels the dialog. On any failure
 * only the dialog is cancelled. downFile and down call dialog.cancel(), so they need the
 * constructor that supplies a dialog. The isShutDown flag blocks installation once the shutDown
 * timer has fired.
 */
package com.galdaro.smarthome.anypad;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.ProgressBar;

import com.galdaro.gateway.sdcardWR.Sdcardrw;
import com.galdaro.gateway.util.Constants;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPDataTransferListener;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class UpdateApk {

	private Context mcontext;
	private ProgressBar mPbLoad;
	boolean isShutDown = false;
	private TimerTask task;
	private Sdcardrw file_data;
	private Dialog dialog;
	public UpdateApk(Context context,Dialog dialog, ProgressBar process) {
		// constructor
		mcontext = context;
		mPbLoad = process;
		this.dialog = dialog;
		file_data = new Sdcardrw();
		file_data.init(context);
		// The override happens only when both files can be read. A non-numeric port file makes
		// parseInt throw from the constructor. The Constants fields are static, so every later
		// download uses these values.
		if(file_data.readSDFile("MyFTPIPfile")!=null&&file_data.readSDFile("MyFTPportfile")!=null){
			Constants.FTP_HOST = file_data.readSDFile("MyFTPIPfile");
			Constants.FTP_PORT = Integer.parseInt(file_data.readSDFile("MyFTPportfile"));
			 Log.e("UpdateApk:HOST",Constants.FTP_HOST );
			Log.e("UpdateApk:PORT",String.valueOf(Constants.FTP_PORT));
		}
	}

	public UpdateApk(Context context) {
		// constructor
		mcontext = context;  
	}

	public void downFile(final String url, final Handler handler) {
		Thread t = new Thread() {
			public void run() {
				// The flag is reset for each download, so an earlier timeout does not block this
				// install.
				isShutDown = false;
				FTPClient ftp = new FTPClient();
				try {
					ftp.connect(Constants.FTP_HOST,Constants.FTP_PORT);
					ftp.login("FTP_USER","FTP_PASSWORD");
					ftp.changeDirectory("/Android_Thin/Android_Tablet/SLKJ");
					// fileSize is asked for before downloading. A size of 0 or less makes the
					// listener constructor throw, which the catch below handles like any other
					// failure. The file is saved at the external storage root under
					// UPDATE_SAVENAME.
					ftp.download(Constants.UPDATE_APKNAME, new File(Environment.getExternalStorageDirectory(), Constants.UPDATE_SAVENAME), new DownloadFTPDataTransferListener(ftp.fileSize(Constants.UPDATE_APKNAME)));
					ftp.disconnect(true);
				} catch (Exception e) {
					Log.e("jdoe","FTP下载失败"+e.toString());
					// disconnect(false) closes without sending QUIT, and any error from it is
					// ignored. down is not reached, so nothing is installed.
					if (ftp.isConnected()) {
						try {
							ftp.disconnect(false);
						} catch (Exception ignored) {
						}
					}
					dialog.cancel();
					return;
				}
				down(handler);
			}
		};
		t.start();
	}

	private void shutDown() {
		Timer timer = new Timer();
		task = new TimerTask() {
			@Override
			public void run() {
				isShutDown = true;
			}
		};

		// 3000000 ms is 50 minutes.
		timer.schedule(task, 3000000);
	}

	void down(Handler handler) {
		// 发消息安装
		handler.post(new Runnable() {
			public void run() {
				if(!isShutDown){
					update();
				}
			}
		});
		dialog.cancel();
		}

	void update() {
		Log.e("updata", "进入安装！");
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Points at the same file path that downFile wrote, with the MIME type Android uses for
		// package archives.
		intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), Constants.UPDATE_SAVENAME)), "application/vnd.android.package-archive");
		mcontext.startActivity(intent);
	}

	public void setLoadProgress(int iProgress) {
		if (null != mPbLoad) {
			mPbLoad.setProgress(iProgress);
		}
	}

	private class DownloadFTPDataTransferListener implements FTPDataTransferListener {
		private int totolTransferred = 0;
		private long fileSize = -1;

		public DownloadFTPDataTransferListener(long fileSize) {
			if (fileSize <= 0) {
				throw new RuntimeException("the size of file muset be larger than zero.");
			}
			this.fileSize = fileSize;
		}

		public void aborted() {
			Log.v("jdoe", "FTPDataTransferListener : 放弃");
		}

		public void completed() {
			Log.v("jdoe", "FTPDataTransferListener : 完成");
			// 完成时设置进度条为100%
			setLoadProgress(mPbLoad.getMax());
		}

		public void failed() {
			Log.v("jdoe", "FTPDataTransferListener : 失败");
		}

		public void started() {
			Log.v("jdoe", "FTPDataTransferListener : started");
		}

		public void transferred(int length) {
			totolTransferred += length;
			// For 512000 of 1024000 bytes the result is 0.5, and with a bar maximum of 100 the
			// progress becomes 50.
			float percent = (float) totolTransferred / (float) fileSize;

			Log.v("jdoe", "FTPDataTransferListener : transferred # percent @@" + percent);
			setLoadProgress((int) ((mPbLoad.getMax()) * percent));
		}

	}

}
