/*
 * Mails the device identifiers with a folder's .zip files attached, and reports success through
 * senEmailBC. run builds a MailSenderInfo using SendErroremailThread.setMailServer, collects full
 * .zip paths with GetZipFileName and sends them in one message; with no folder it sends only the
 * HTML body. The callback only ever receives true, and only after a send that returned true, so a
 * caller waiting on it hears nothing on failure. Attached files are left in place.
 */
package com.galdaro.gateway.debugs;

import android.util.Log;

import com.util.mail.MailSenderInfo;
import com.util.mail.SimpleMailSender;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 发送日志邮件线程
 *
 */
public class SendLogmailThread extends Thread {


	private String dirpath = null;
	private List<String> filelist = new ArrayList<String>();
	private String sid = null;
	private String uid = null;
	private String version = null;
	/**
	 * Called without a null check, so it must be set whenever a send can succeed.
	 */
	private senEmailBC emailback;

	public interface senEmailBC{

		void emailsendSTATE(boolean state);
	}

	public SendLogmailThread(String SID,String UID,String Version,String PATH,senEmailBC bc)
	{
		sid = SID;
		uid = UID;
		version = Version;
		emailback = bc;
		dirpath = PATH;
	}

	public void run() {

		Log.e("chen", "发送文件");
		// 这个类主要是设置邮件   
		MailSenderInfo mailInfo = new MailSenderInfo();    
		// Shares the host and port lookup with the error mail thread, so both mail through the
		// same server setting.
		SendErroremailThread.setMailServer(mailInfo);
		mailInfo.setValidate(true);    
		mailInfo.setUserName("mailuser");    

		mailInfo.setPassword("YOUR_MAIL_PASSWORD");//您的邮箱密码    
		mailInfo.setFromAddress("mailuser@mail.example");    
		mailInfo.setToAddress("mailuser@mail.example");    
		mailInfo.setSubject("网关log日志反馈");    
		mailInfo.setContent("<br>设备sid:"+sid+"。</br> <br>设备uid:"+uid+"。</br> <br>设备版本:"+version+"。</br>");    
		// 这个类主要来发送邮件   
		SimpleMailSender sms = new SimpleMailSender();   

		if(dirpath == null){
			if(sms.sendHtmlMail(mailInfo))//发送文体格式   
			{
				emailback.emailsendSTATE(true);
			}
		}
		else{
			filelist = GetZipFileName(dirpath);
			// When the folder has no .zip files, a plain HTML mail still goes out, but its result
			// is ignored and the callback is not called.
			if(filelist.size()>0){
				if(sms.sendEmail(mailInfo,filelist)){//发送文件
					emailback.emailsendSTATE(true);
				}
			}
			else{
				sms.sendHtmlMail(mailInfo);//发送文体格式   
			}
		}   
	}  


	/**
	 * 获取指定Log目录中的文件路径
	 * @param fileAbsolutePath
	 * @return
	 */
	public List<String> GetErrorFileName(String fileAbsolutePath)
	{
		List<String> Filenamelist = new ArrayList<String>();
		File file = new File(fileAbsolutePath);
		File[] subFile = file.listFiles();
		for (int iFileLength = 0; iFileLength < subFile.length; iFileLength++) {
			// 判断是否为文件夹
			if (!subFile[iFileLength].isDirectory()) {
				String filename = subFile[iFileLength].getName();
				// 判断是否为.log结尾
				if (filename.trim().toLowerCase().endsWith(".log")) {
					Filenamelist.add(dirpath+File.separator+filename);//把路径也返回
				}
			}

		}
		return Filenamelist;
	}
	/**
	 * 获取指定Zip目录中的文件路径
	 * @param fileAbsolutePath
	 * @return
	 */
	public List<String> GetZipFileName(String fileAbsolutePath)
	{
		List<String> Filenamelist = new ArrayList<String>();
		File file = new File(fileAbsolutePath);
		File[] subFile = file.listFiles();
		for (int iFileLength = 0; iFileLength < subFile.length; iFileLength++) {
			// 判断是否为文件夹
			if (!subFile[iFileLength].isDirectory()) {
				String filename = subFile[iFileLength].getName();
				// 判断是否为.zip结尾
				if (filename.trim().toLowerCase().endsWith(".zip")) {
					// Paths are built from dirpath, not from the argument; run passes dirpath, so
					// the two agree.
					Filenamelist.add(dirpath+File.separator+filename);//把路径也返回
				}
			}

		}
		return Filenamelist;
	}
	/**
	 * 删除文件
	 */
	private void Filedelete() {
		List<String> FilenameList = new ArrayList<String>();
		for (String fileNameString : filelist)			//读取文件列表
		{    
			Log.i("chen",fileNameString);

			File file = new File(fileNameString);
			if (!file.delete()) {						//删除
				Log.v("chen","删除"+fileNameString+"失败");
			}
			else{
				Log.v("chen","删除"+fileNameString+"成功");
			}

		}
	}

}
