/*
 * Mails the device identifiers together with any .log files in a folder, then deletes those files.
 * run fills a MailSenderInfo, taking the server from setMailServer, and hands it to
 * SimpleMailSender. GetErrorFileName supplies full paths, and Filedelete removes exactly the files
 * in that list, only after sendEmail reports success. With no folder, or no .log files, only the
 * HTML body is sent.
 */
package com.galdaro.gateway.debugs;

import android.util.Log;

import com.galdaro.gateway.Http.HttpWebService;
import com.util.mail.MailSenderInfo;
import com.util.mail.SimpleMailSender;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SendErroremailThread extends Thread {   

	private String dirpath = null;
	private List<String> filelist = new ArrayList<String>();
	private String sid = null;
	private String uid = null;
	private String version = null;
	
	public SendErroremailThread(String SID,String UID,String Version,String PATH)
	{
		sid = SID;
		uid = UID;
		version = Version;
		dirpath = PATH;
	}

	/** SMTP server: the setting MySMTPIPfile (host[:port]) in the config folder, else 127.0.0.1:25. */
	static void setMailServer(MailSenderInfo mailInfo) {
		// Splits at the last colon: "host:587" gives host "host" and port "587". A value with no
		// colon, or one whose only colon comes first, is used whole as the host, with port 25.
		String smtp = HttpWebService.getSetting("MySMTPIPfile", "127.0.0.1");
		int colon = smtp.lastIndexOf(':');
		mailInfo.setMailServerHost(colon > 0 ? smtp.substring(0, colon) : smtp);
		mailInfo.setMailServerPort(colon > 0 ? smtp.substring(colon + 1) : "25");
	}

	public void run() {

		Log.e("chen", "发送文件");
		// 这个类主要是设置邮件   
		MailSenderInfo mailInfo = new MailSenderInfo();    
		setMailServer(mailInfo);
		mailInfo.setValidate(true);    
		mailInfo.setUserName("mailuser");    

		mailInfo.setPassword("YOUR_MAIL_PASSWORD");//您的邮箱密码
		mailInfo.setFromAddress("mailuser@mail.example");    
		mailInfo.setToAddress("mailuser@mail.example");    
		mailInfo.setSubject("网关错误反馈");    
		mailInfo.setContent("<br>设备sid:"+sid+"。</br> <br>设备uid:"+uid+"。</br> <br>设备版本:"+version+"。</br>");    
		// 这个类主要来发送邮件   
		SimpleMailSender sms = new SimpleMailSender();   

		if(dirpath == null){

			sms.sendHtmlMail(mailInfo);//发送文体格式   
		}
		else{
			filelist = GetErrorFileName(dirpath);
			if(filelist.size()>0){
				// Files are removed only when sendEmail returns true, so a failed send keeps them
				// for the next attempt.
				if(sms.sendEmail(mailInfo,filelist)){//发送文件
					Filedelete();
					Log.e("chen", "文件被删除");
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
					// Full paths are built from dirpath, not from the argument, so the two must
					// name the same folder; run passes dirpath itself.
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
		// Works on the list from the latest GetErrorFileName call; a failed delete is only logged,
		// and the loop moves on.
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
