/*
 * Keeps the web server's record of this device current by comparing snapshots. The constructor
 * builds a startup snapshot of device ID, UID from configfile, local IPv4 address and stored
 * account. Each cycle, run builds a fresh one and compares the two with equals. When they differ
 * and the network is up, the new details are encrypted and uploaded, and only a successful upload
 * makes them the new baseline. UDPServer_IP_Change creates this thread, and the constructor starts
 * it.
 */
package com.galdaro.gateway.thinCommunication;

import android.provider.Settings;
import android.util.Log;

import com.galdaro.gateway.Http.EncryptUtil;
import com.galdaro.gateway.Http.HttpWebService;
import com.galdaro.gateway.bean.IPChangeBean;
import com.galdaro.gateway.sdcardWR.Sdcardrw;
import com.galdaro.gateway.util.NetworkTool;
import com.galdaro.smarthome.anypad.App;

import org.json.JSONObject;

public class Thread_IP_Change extends Thread 
{	
	private App app ;
	private Sdcardrw file_data;
	public Thread_IP_Change(App app)
	{
		this.app=app;
		file_data=new Sdcardrw();
		file_data.init(app.getApplicationContext());
		/**初始化本地信息*/
		OldBean=new IPChangeBean();
		OldBean.setMyAnypadID(Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID));
		// The UID is the fourth &-separated field of configfile with the natuid= prefix removed,
		// e.g. a&b&c&natuid=X gives X; with no file it is empty.
		if(file_data.readSDFile("configfile")==null)
		{
			OldBean.setMyAnypadUID("");
		}
		else
		{
			OldBean.setMyAnypadUID(file_data.readSDFile("configfile").split("&")[3].replace(("natuid="), ""));
		}
		OldBean.setMyAnypadIP(UDPServer_IP_Change.getLocalIpAddressV4());
		// The account JSON holds Phone_number and an AES-encrypted password; a parse or decrypt
		// failure only prints the error and leaves those bean fields unset.
		String temp=app.getDb().getConfiger("account");
		if(temp!=null)
		{
			try 
			{
				JSONObject jsonObject_account=new JSONObject(temp);
				OldBean.setUser_name(jsonObject_account.getString("Phone_number"));
				OldBean.setPassWord(EncryptUtil.aesDecrypt(jsonObject_account.getString("password"),"YOUR_AES_KEY_16B"));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}	
		}
		Log.e("Thread_IP_Change", "Thread_IP_Change线程初始化");
		// OldBean is fully filled before the thread starts, so the first comparison in run is
		// against this startup snapshot; if the fresh snapshot equals it, nothing is uploaded.
		start();
	}
	private IPChangeBean OldBean;//旧的交互对象
	private IPChangeBean NewBean;//新的交互对象
	@Override
	public void run() 
	{
		while(true)
		{
			try 
			{
				// Rebuilt every cycle by the same steps as the constructor's snapshot, so the two
				// are comparable.
				NewBean=new IPChangeBean();
				NewBean.setMyAnypadID(Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID));
				if(file_data.readSDFile("configfile")==null)
				{
					NewBean.setMyAnypadUID("");
				}
				else
				{
					NewBean.setMyAnypadUID(file_data.readSDFile("configfile").split("&")[3].replace(("natuid="), ""));
				}
				NewBean.setMyAnypadIP(UDPServer_IP_Change.getLocalIpAddressV4());
				String temp=app.getDb().getConfiger("account");
				if(temp!=null)
				{
					try 
					{
						JSONObject jsonObject_account=new JSONObject(temp);
						NewBean.setUser_name(jsonObject_account.getString("Phone_number"));
						NewBean.setPassWord(EncryptUtil.aesDecrypt(jsonObject_account.getString("password"),"YOUR_AES_KEY_16B"));
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}	
				}
				
			} 
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			if(OldBean.equals(NewBean))//如果没有改变，就等待一分钟后再检测
			{			
				Log.e("Thread_IP_Change", "OldBean==NewBean");
				try 
				{
					sleep(60000);
				} 
				catch (InterruptedException e) 
				{
					e.printStackTrace();
				}	
			}
			else//如果改变过，就立即同步信息至web服务器
			{
				Log.e("Thread_IP_Change", "OldBean ！= NewBean");
				// With no network OldBean is not replaced, so the same difference is seen again on
				// the next cycle 60 seconds later.
				if (NetworkTool.isNetworkConnected(app.getApplicationContext()))// 判断网络是否连接		
				{
					String data=null;
					try 
					{
						JSONObject jsonObject_account=new JSONObject();
						jsonObject_account.put("AID", Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID));
						jsonObject_account.put("AIP", NewBean.getMyAnypadIP());
						jsonObject_account.put("AUID", NewBean.getMyAnypadUID());
						// AC joins user name and decrypted password as name@password@, and AR is a
						// random byte from 0 to 126.
						jsonObject_account.put("AC", NewBean.getUser_name()+"@"+NewBean.getPassWord()+"@");
						jsonObject_account.put("AR", (byte)(Math.random()*127));
						data=EncryptUtil.aesEncrypt(jsonObject_account.toString(), "PLACEHOLDER_KEY2");
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					HttpWebService hws=new HttpWebService(app);
					if(hws.Updata_info_of_anypad(NewBean.getMyAnypadID(), data))
					{
						Log.e("Thread_IP_Change", "HttpWebService 上传成功");
						// Only a successful upload makes the new snapshot the baseline; a failed
						// one leaves OldBean unchanged, so the upload is retried.
						OldBean=NewBean;
						try 
						{
							sleep(60000);
						} 
						catch (InterruptedException e) 
						{
							e.printStackTrace();
						}	
					}
					else/**随机8~13秒进行一次重发*/
					{
						Log.e("Thread_IP_Change", "HttpWebService 上传失败");
						try 
						{
							// Math.random()*5000 truncated plus 8000 gives a wait from 8000 to
							// 12999 ms.
							sleep((int)(Math.random()*5000)+8000);
						} 
						catch (InterruptedException e) 
						{
							e.printStackTrace();
						}
					}
				}
				else
				{
					try 
					{
						sleep(60000);
					} 
					catch (InterruptedException e) 
					{
						e.printStackTrace();
					}	
				}	
			}
		}
	}
}
