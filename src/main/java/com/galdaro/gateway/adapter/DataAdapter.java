/*
 * Lists the files in the ztwy/database folder on external storage, skipping any entry named
 * update, with a restore button and a delete button on each row. Each button stores its row in
 * index and opens a confirmation dialog built from one shared builder. Confirming delete removes
 * the file and rescans the folder. Confirming restore runs BackupTask in the background. Later,
 * through the handler, the app's cached lists are reloaded from the database and the process is
 * restarted with an alarm.
 */
package com.galdaro.gateway.adapter;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.galdaro.gateway.sqlite.BackupTask;
import com.galdaro.gateway.sqlite.LocalDatabaseHold;
import com.galdaro.gateway.util.ShowMsg;
import com.galdaro.smarthome.anypad.App;
import com.galdaro.smarthome.anypad.MainActivity;
import com.galdaro.smarthome.anypad.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DataAdapter extends BaseAdapter{
	private List<String> mdatas;
	private Context mContext;
	private LayoutInflater mInflater;
	private final int DELETE_DATA = 1;
	private final int BACKUP_DATA = 2;
	/**
	 * The row chosen by the last button tap. The dialog's positive button reads it and then resets
	 * it to -1; a second tap before confirming overwrites it.
	 */
	private int index = -1;
	private App app;
	private String path = Environment.getExternalStorageDirectory()
			+ "/ztwy/database";
	AlertDialog.Builder builder;//弹出对话框
	/**
	 * Holds the raw result of the last folder scan.
	 */
	private File[] files;

	public DataAdapter(Context context, App app) {
		mContext = context;
		this.app = app;
		mdatas = new ArrayList<String>();
		// The folder is scanned first so that getCount is correct before the first layout.
		getFileDir(path);
		mInflater = LayoutInflater.from(mContext);
		builder = new AlertDialog.Builder(mContext);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(R.string.tishi);
	}

	@Override
	public int getCount() {

		return mdatas.size();
	}

	@Override
	public Object getItem(int position) {

		return mdatas.get(position);
	}

	@Override
	public long getItemId(int position) {

		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		holder h;
		if (convertView != null) {
			h = (holder) convertView.getTag();
		} else {
			h = new holder();
			convertView = mInflater.inflate(R.layout.list_view_item, null);
			h.ibEdit = (ImageButton) convertView.findViewById(R.id.ib_edit);
			h.ibDel = (ImageButton) convertView.findViewById(R.id.ib_del);
			h.tvRoomName = (TextView) convertView.findViewById(R.id.tv_name);
			convertView.setTag(h);
		}
		h.tvRoomName.setText(mdatas.get(position));
		h.ibEdit//备份
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Both buttons send message 338 to the main activity's handler before
						// showing their dialog.
						index = position;
						app.getMain().updatahandler.sendEmptyMessage(338);
						showDialog(true,R.string.sure_backup);
					}
				});
		h.ibDel.setOnClickListener(new View.OnClickListener() {//删除

			@Override
			public void onClick(View v) {

				index = position;
				app.getMain().updatahandler.sendEmptyMessage(338);
				showDialog(false,R.string.sure_del);

			}
		});
		return convertView;
	}
	/**
	 * falg true restores the selected file and, once it has finished, reloads data and restarts; false
	 * deletes the file. The shared builder gets its message and positive button replaced on each
	 * call.
	 */
	private void showDialog(final boolean falg,int msgId) {
		builder.setMessage(msgId);
		builder.setNegativeButton(R.string.canel, null);
		builder.setPositiveButton(R.string.sure,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(falg){
							// The file name is read here, before index is reset below, so the task
							// gets the row that was confirmed.
							final AsyncTask<?, ?, ?> restoreTask = new BackupTask(mContext).executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR,
									"restroeDatabase", mdatas.get(index));//恢复数据库
							TimerTask task1 = new TimerTask() {
								@Override
								public void run() {
									try {
										// Blocks this timer thread, not the UI thread, until the
										// restore ends. A failure is only printed, and BACKUP_DATA
										// is still sent.
										restoreTask.get();
									} catch (Exception e) {
										e.printStackTrace();
									}
									handler.sendEmptyMessage(BACKUP_DATA);
								}
							};
							// The reload runs once the task has completed, and no sooner than 3 s.
							new Timer().schedule(task1, 3000);
							index = -1;
						}else{
							// The file is found by joining path with the row's name. The folder is
							// then rescanned so that the row disappears.
							new File(path, mdatas.get(index)).delete();
							getFileDir(path);
							notifyDataSetChanged();
							index = -1;
						}
					}
				});
		builder.show();
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == DELETE_DATA) {//更新列表
				getFileDir(path);
				notifyDataSetChanged();
			} else if (msg.what == BACKUP_DATA) {
				try {
					// Replaces MainActivity's static database holder and opens it if it is closed.
					// It then reloads into App the devices, the jd rows with type_id 0, all jd
					// rows, the scenes and the rooms.
					MainActivity.mdb = LocalDatabaseHold.getInstance(mContext.getApplicationContext());
					if (!MainActivity.mdb.isOpen())
						MainActivity.mdb.open();
					app.setListDevs(app.getDb().getListDev(null,0));
					app.setKts(app.getDb().getKts("select * from jd where type_id=0"));
					app.setListJds(app.getDb().getJds(mContext.getResources().getString(R.string.SQL_GETALLJD)));
					app.setListScenes(app.getDb().getListScene());
					app.setListRooms(app.getDb().getRms());
					ShowMsg.show(mContext, R.string.database_update);
				} catch (Exception e) {
					e.printStackTrace();
				}
					// This runs even if the reload failed. After 2 s it sets the restart alarm and
					// ends the process.
					TimerTask task1 = new TimerTask() {///延时重启应用
						@Override
						public void run() {
							setAlarm();
							android.os.Process.killProcess(android.os.Process.myPid());
							System.exit(1);
						}
					};
					new Timer().schedule(task1, 2000);
			}
		};
	};
	/**
	 * Lets any thread ask for a list refresh; the scan and the notify run on the handler's thread.
	 */
	public void handlerData(){
		handler.sendEmptyMessage(DELETE_DATA);
	}

	private class holder {
		TextView tvRoomName;
		ImageButton ibEdit, ibDel;
	}

	/**
	 * 列出目录中的文件名（跳过 update）
	 * 
	 * @param filePath
	 */
	public void getFileDir(String filePath) {
		try {
			mdatas.clear();
			File f = new File(filePath);
			// listFiles returns null for a missing folder or an I/O error, which leaves the list
			// empty. Rows follow the order listFiles returns, which is not sorted.
			files = f.listFiles();
			if (files != null) {
				int count = files.length;// 文件个数
				for (int i = 0; i < count; i++) {
					File file = files[i];
					if(file.getName().equals("update"))
						continue;
					mdatas.add(file.getName());
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private void setAlarm() {
		Intent intent = new Intent("android.star.smartHome");
		// Broadcasts android.star.smartHome 8 s after the alarm is set, which is about 10 s after
		// the reload, and wakes the device if it is asleep.
		PendingIntent sender = PendingIntent.getBroadcast(app, 0, intent, 0);
		long firstime = System.currentTimeMillis();
		AlarmManager am = (AlarmManager) app
				.getSystemService(Context.ALARM_SERVICE);// 报警器
		am.set(AlarmManager.RTC_WAKEUP, firstime + 8000, sender);
	}
}
