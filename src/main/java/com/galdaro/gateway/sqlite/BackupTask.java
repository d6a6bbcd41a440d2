/*
 * Copies the app's "ztwy" database on an AsyncTask background thread, in a direction chosen by the
 * first parameter. Backup writes the database out to external storage, while restore and
 * autobackup both copy a file from there over the database. For every command, fileCopy does the
 * byte transfer through FileChannels.
 */
package com.galdaro.gateway.sqlite;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/*
 * 线程备份数据库
 */

public class BackupTask extends AsyncTask<String, Void, Integer> {

	private Context mContext;
	private static final String COMMAND_BACKUP = "backupDatabase";
	public static final String COMMAND_RESTORE = "restroeDatabase";
	public static final String COMMAND_AUTOBACKUP="autobackupDatabase";

	public BackupTask(Context context) {
		this.mContext = context;
	}
	@Override
	protected Integer doInBackground(String... params) { 
		File dbFile = mContext.getDatabasePath("ztwy"); 
		File exportDir = new File(Environment.getExternalStorageDirectory(),"ztwy/database");
		if (!exportDir.exists()) { 
			exportDir.mkdirs(); 
		}
		File backup = null ;
		// With two parameters the file sits in ztwy/database under the given name, so
		// ("backupDatabase","a.db") gives ztwy/database/a.db. With any other count, the fixed path
		// ztwy/AutoBackup/ztwy is used.
		if(params.length == 2){//如果是备份的话第二个参数是文件名字
			backup = new File(exportDir, params[1]);   
		}else{
			backup = new File(Environment.getExternalStorageDirectory()+ "/ztwy/AutoBackup/" + "ztwy"); 
		}
			
		// params[0] is read unconditionally, so at least one parameter is required. An unknown
		// command copies nothing.
		String command = params[0] ;
		if(command.equals(COMMAND_BACKUP)){
			try {
				backup.createNewFile(); 
				fileCopy(dbFile, backup);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else if(command.equals(COMMAND_RESTORE)){
			try {
				fileCopy(backup, dbFile); 
			} catch (Exception e) {
				e.printStackTrace(); 
			}			
		}else if(command.equals(COMMAND_AUTOBACKUP)){
			try {
				fileCopy(backup, dbFile); 
			} catch (Exception e) {
				e.printStackTrace(); 
			}
		}
		return null;
	}

	private void fileCopy(File dbFile, File backup) throws IOException {
		FileChannel inChannel = new FileInputStream(dbFile).getChannel();
		FileChannel outChannel = new FileOutputStream(backup).getChannel();
		try {
			inChannel.transferTo(0, inChannel.size(), outChannel); 
		} catch (IOException e) {
			e.printStackTrace(); 
		} finally {
			if (inChannel != null)
				inChannel.close();
			if (outChannel != null)
				outChannel.close();
		}
	}
}
