/*
 * Resends each device's stored scene and linkage settings over ZigBee, then checks which devices
 * answered. The start button runs updateDev on a worker thread. updateDev reads scenes and
 * linkages from the app database and builds a work list with one DevMessageBean per device row. It
 * sends each entry for six rounds, pausing one second between entries, and moves the progress bar.
 * Meanwhile MsgReceiver collects replies into rec_str; afterwards dataCompare matches them against
 * the work list, is_repair is written back to the device table, and a summary dialog is posted to
 * the UI thread.
 */
package com.galdaro.smarthome.anypad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galdaro.gateway.bean.DevMessageBean;
import com.galdaro.gateway.bean.DeviceBean;
import com.galdaro.gateway.bean.GangedBean;
import com.galdaro.gateway.bean.SceneBean;
import com.galdaro.gateway.bean.SceneListDevice;
import com.galdaro.gateway.sdcardWR.Sdcardrw;

import java.util.ArrayList;
import java.util.List;

public class ManageGatewayDevAllRepair extends Activity{
	
	/**
	 * Work list filled by updateDev: scene entries first, then linkage entries; its size is the
	 * total shown in the summary.
	 */
	private List<DevMessageBean> devmessagebean=new ArrayList<DevMessageBean>();
	/**
	 * Written by MsgReceiver on the main thread and read by the worker thread only after every
	 * entry has been sent.
	 */
	private List<String> rec_str=new ArrayList<String>();//记录接收到的修复后的设备数据
	private TextView textView;
	private Button btn_start;
	private Button btn_stop;
	private  ProgressBar bar;
	Thread thread;
	private List<GangedBean> gangedlist;
	private List<SceneBean> scenelist;
	private  App app;
	private List<SceneListDevice> scenelistdevice;
	private DevMessageBean dmb;
	private String themeID;
	private Sdcardrw file_data;
	/**
	 * count ends the send loop for one entry when set to 3, while countTime counts rounds; both go
	 * back to zero before the next entry.
	 */
	private int count=0;
	private int countTime=0;
	/**
	 * Starts as a fixed header; showDiog compares against the same text to tell whether any failed
	 * device names were appended.
	 */
	private String fail_dev="  请选择对应设备单独修复\n";
	int repair_success_num=0;
	int repair_fail_num=0;
	/**
	 * Number of queued entries and the denominator of the progress percentage; when it is zero the
	 * send loop never runs, so nothing is divided by it.
	 */
	int bar_max;
	int bar_progress=0;
	Handler handler_bar=null;
	Handler handler_showDiog=null;
	String msgs;
	/**
	 * The theme file is read before super.onCreate because setTheme has to run before the window
	 * content is created. A null value or "green" selects the default style and layout, and "blue"
	 * selects the blue pair.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		file_data=new Sdcardrw();
		file_data.init(this); 
		themeID=file_data.readSDFile("Mythemefile");
		if(themeID==null)
		  {
			 setTheme(R.style.mystyle); 
		  }
		else if(themeID.equals("green"))
		  {
			  setTheme(R.style.mystyle);
		  }   
		else if(themeID.equals("blue"))
		  {
			 setTheme(R.style.mystyleBlue);
		  }
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (themeID == null) {
			setContentView(R.layout.all_repair_progressbar);
		}
		 else if(themeID.equals("green"))
		 {
			 setContentView(R.layout.all_repair_progressbar);
		 }
		 else if(themeID.equals("blue"))
		 {
			  setContentView(R.layout.all_repair_progressbar_blue);
		 }
		textView=(TextView)findViewById(R.id.tv_repair_dev);
		app=(App) getApplication();
		bar=(ProgressBar)findViewById(R.id.progress_bar);
		IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.galdaro.ComMessagePush.action");
        // Registered for the broadcast action that carries device messages, so replies arrive in
        // rec_str while updateDev is sending.
        registerReceiver(MsgReceiver, intentFilter);
        btn_start=(Button)findViewById(R.id.btn_start);
        btn_stop=(Button)findViewById(R.id.btn_stop);
        // Created on the main thread, so runnables posted to it from the worker thread run on the
        // UI thread.
        handler_showDiog = new Handler();
        //handler_bar用于更新进度条显示函数
        handler_bar=new Handler(){
     		   @Override
     			 public void handleMessage(final Message msg){
     			      switch (msg.what){  
     			      case 1:  
     			    	 bar.setProgress(msg.arg1);;  
     			    	
     			         break;  
     			      } 
     		   }
     	      };
     	      
        btn_start.setOnClickListener(new View.OnClickListener() {
 		  
 		  @Override 
 		  public void onClick(View v) { 
 			 // Disabled so a second click cannot start another worker over the same shared lists
 			 // and counters.
 			 btn_start.setEnabled(false); 
 			 textView.setText("正在修复设备...");
 			 thread=new Thread(new MyRunnable());
 			 thread.start();
 		 }
 		});
        
        btn_stop.setOnClickListener(new View.OnClickListener() {
  		  
  		  @Override 
  		  public void onClick(View v) { 
  		       finish(); 
  		 }
  		});
        
        findViewById(R.id.btn_gateway_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ManageGatewayDevAllRepair.this.finish();
            }
        });
	}
	
	private BroadcastReceiver MsgReceiver = new BroadcastReceiver(){
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only messages starting with one of the four reply prefixes are kept, because
			// dataCompare can parse only those two frame layouts.
			String msg = intent.getStringExtra("message");
			if(msg!=null)
				if(msg.startsWith("rxDatab0500da3")||msg.startsWith("rxDatab0500daa")||msg.startsWith("rxDatab05015a3")||msg.startsWith("rxDatab05015aa"))
			 {
				rec_str.add(msg);
			 }
		}
	
	};
	//UI显示主线程，显示修复成功和失败数量
	Runnable updateThread_showDiog = new Runnable(){
		   public void run(){
		    showDiog();   
		   }    
	};
	/**
	 * Called on the UI thread through updateThread_showDiog. The device list is added only when
	 * fail_dev grew beyond its header, and pressing OK closes the activity.
	 */
	private void showDiog() {
		
		              AlertDialog.Builder builder = new AlertDialog.Builder(this);
		              builder.setTitle(this.getResources().getString(R.string.dev_repair_finish));
		              if(fail_dev.equals("  请选择对应设备单独修复\n"))
		              {builder.setMessage("修复成功:"+repair_success_num+" "+"失败:"+repair_fail_num);}
		              else
		              { builder.setMessage("修复成功:"+repair_success_num+" "+"失败:"+repair_fail_num+fail_dev);}
		              builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
		                        @Override
		                        public void onClick(DialogInterface dialog, int which) {
		                        	ManageGatewayDevAllRepair.this.finish();
		                        	
		                        }
		              }); 
		              Log.e("puyang","显示show");
		              try {
		            	  builder.show();
		                 }
		                     catch (Exception e) {		                    	 
		                       e.printStackTrace(); 		                      
		                 }                     
		               
	}
	//修复执行线程
	private void updateDev() {
		// Linkages come from the ganged table ordered by id, and scenes come from getListScene; if
		// both lists are empty the activity toasts and finishes.
		gangedlist=app.getDb().getGanagedByDeviceId("select * from ganged order by ganged_id");
		scenelist=app.getDb().getListScene();
		if((scenelist.size() == 0)&&(gangedlist.size() == 0))
		{
			// 此方法运行在工作线程，Toast需在主线程显示
			runOnUiThread(new Runnable(){
				public void run(){
					Toast.makeText(ManageGatewayDevAllRepair.this,"数据库信息缺失",Toast.LENGTH_SHORT).show();
				}
			});
			this.finish();
		}
		else {
			// Index 0 is skipped, so with only one scene no scene entries are queued.
			if(scenelist.size() > 1)//过滤了空场景
			 {
			 for(int i = 1;i<scenelist.size();i++)
			 {
				SceneBean scenebean=scenelist.get(i);
				// Rows with is_scene 0 belong to scenes; linkage rows are read from the same
				// scene_list table by ganged id and must have is_scene 1.
				scenelistdevice=app.getDb().getSceneDevice("select * from scene_list where scene_id ="+scenebean.getScene_id());
				
				for(int n=0;n<scenelistdevice.size();n++)
				{
					SceneListDevice msld = scenelistdevice.get(n);
					if(msld.getIs_scene() == 0)
						{
						if(msld != null)
						  {
							// The entry carries the scene info and leaves the linkage info null;
							// that null is how the send loop and the failure labels tell scenes
							// from linkages.
							dmb=new DevMessageBean();
							dmb.setSceneInfo(scenebean.getSceneInfo());
							dmb.setGangedInfo(null);
							dmb.setCom_id(msld.getCom());
							dmb.setScene_time(msld.getScene_time());
							dmb.setAction_order(msld.getAction());
						   }
						DeviceBean devicebean=new DeviceBean();
						devicebean=app.getDb().getListDevById(msld.getDevice_id());
						// Only rows whose device still exists in the device table get addressing
						// fields and are queued, so bar_max counts only those.
						if(devicebean !=null )
							{  
							   dmb.setThinId(devicebean.getThinId());
							   dmb.setDeviceAdress(devicebean.getDeviceAdress());
							   dmb.setDeviceCom(devicebean.getDevice_com());
							   dmb.setDev_type(devicebean.getDevType_Int());
							   dmb.setDevice_num(devicebean.getDeviceNum());
							   dmb.setDeviceName(devicebean.getDeviceName());
							   dmb.setDeviceID(devicebean.getDevice_id());
							   devmessagebean.add(dmb);
							   }
						
						}
					
				}
			  }
			}
			 if(gangedlist.size() > 0)
				{
			    for(int i=0;i<gangedlist.size();i++)
			    {
			    	GangedBean gangedbean=gangedlist.get(i);
			    	scenelistdevice=app.getDb().getSceneDevice("select * from scene_list where scene_id ="+gangedbean.getGanged_id());
					for(int n=0;n<scenelistdevice.size();n++)
					{
							SceneListDevice msld = scenelistdevice.get(n);
							if(msld.getIs_scene() == 1)
							  {
								if(msld != null)
								  {
								 dmb=new DevMessageBean();
								 dmb.setGangedInfo(gangedbean.getGangedInfo());
								 dmb.setSceneInfo(null);
								 dmb.setCom_id(msld.getCom());
								 dmb.setScene_time(msld.getScene_time());
								 dmb.setAction_order(msld.getAction());
								  }
								DeviceBean devicebean=new DeviceBean();
								devicebean=app.getDb().getListDevById(msld.getDevice_id());
								if(devicebean !=null )
									{  
									   dmb.setThinId(devicebean.getThinId());
									   dmb.setDeviceAdress(devicebean.getDeviceAdress());
									   dmb.setDeviceCom(devicebean.getDevice_com());
									   dmb.setDev_type(devicebean.getDevType_Int());
									   dmb.setDevice_num(devicebean.getDeviceNum());
									   dmb.setDeviceName(devicebean.getDeviceName());
									   dmb.setDeviceID(devicebean.getDevice_id());
									   devmessagebean.add(dmb);
									   }
								
								}
							
					   }
					}
			  }
			 // Everything from here runs for each queued entry, one second apart.
			 bar_max=devmessagebean.size();
			 for(int i=0;i<devmessagebean.size();i++)
			 {
				 dmb=devmessagebean.get(i);
				 // Runs six rounds per entry: countTime goes from 1 to 6, and on the sixth round
				 // count is set to 3 to leave the loop.
				 while(count<3){
				 if(dmb.getSceneInfo()==null)
				    {								
						   // An entry with neither scene nor linkage info only counts its rounds
						   // and sends nothing.
						   if(dmb.getGangedInfo()==null)
						    {
							   countTime++;
							   if(countTime>5)
							   {
								   count=3;
								   countTime=0;
							   }
						    }
						   else
						    {
							      // Types 2 and 66 get two frames per round, each laid out as info
							      // + index + scene_time + value. Example: action "01" with
							      // device_num "01" sends index 01 with value 01 and index 02 with
							      // value 00; action "00" swaps them. device_num "02" uses indexes
							      // 03 and 04. Any other combination sends nothing but still
							      // counts rounds.
							      if(dmb.getDev_type() == 2 || dmb.getDev_type() == 66)
							      {
							         if(dmb.getAction_order().equals("01"))
							         {
							        	 if(dmb.getDevice_num().equals("01"))
							        	{	 app.getCtrlZigBee().sendOther(dmb.getThinId(),dmb.getDeviceAdress(),"AA",dmb.getDeviceCom(),dmb.getGangedInfo()+"01"+dmb.getScene_time()+"01");
							        	    app.getCtrlZigBee().sendOther(dmb.getThinId(),dmb.getDeviceAdress(),"AA",dmb.getDeviceCom(),dmb.getGangedInfo()+"02"+dmb.getScene_time()+"00");
							             }
							        	 else if(dmb.getDevice_num().equals("02"))
							        	 {	 app.getCtrlZigBee().sendOther(dmb.getThinId(),dmb.getDeviceAdress(),"AA",dmb.getDeviceCom(),dmb.getGangedInfo()+"03"+dmb.getScene_time()+"01");
							        	     app.getCtrlZigBee().sendOther(dmb.getThinId(),dmb.getDeviceAdress(),"AA",dmb.getDeviceCom(),dmb.getGangedInfo()+"04"+dmb.getScene_time()+"00");
							             }
							         }
							         else if(dmb.getAction_order().equals("00"))
							         {
							        	 if(dmb.getDevice_num().equals("01"))
							        	{	 app.getCtrlZigBee().sendOther(dmb.getThinId(),dmb.getDeviceAdress(),"AA",dmb.getDeviceCom(),dmb.getGangedInfo()+"02"+dmb.getScene_time()+"01");
							        	     app.getCtrlZigBee().sendOther(dmb.getThinId(),dmb.getDeviceAdress(),"AA",dmb.getDeviceCom(),dmb.getGangedInfo()+"01"+dmb.getScene_time()+"00");
							             }
							        	 else if(dmb.getDevice_num().equals("02"))
							        	 {	 app.getCtrlZigBee().sendOther(dmb.getThinId(),dmb.getDeviceAdress(),"AA",dmb.getDeviceCom(),dmb.getGangedInfo()+"04"+dmb.getScene_time()+"01");
							        	     app.getCtrlZigBee().sendOther(dmb.getThinId(),dmb.getDeviceAdress(),"AA",dmb.getDeviceCom(),dmb.getGangedInfo()+"03"+dmb.getScene_time()+"00");
							             }
							        		 
								      }
							      }
							      else
							      {
							         // Other device types get one frame per round, built from
							         // info, com_id, scene_time and action.
							         app.getCtrlZigBee().sendOther(dmb.getThinId(),dmb.getDeviceAdress(),"AA",dmb.getDeviceCom(),dmb.getGangedInfo()+dmb.getCom_id()+dmb.getScene_time()+dmb.getAction_order());
								     
							      }
							    	   
							    countTime++;
								if(countTime>5)
								   {
								    count=3;
								    countTime=0;
								   }
						      }
				     }
				   else
				    {
					   // Scene entries follow the same layout as linkages but pass "A3" where
					   // linkages pass "AA".
					   if(dmb.getDev_type() == 2 || dmb.getDev_type() == 66)
					   {
						   if(dmb.getAction_order().equals("01"))
					         {
							   if(dmb.getDevice_num().equals("01"))
					        	{
							    app.getCtrlZigBee().sendOther(dmb.getThinId(),dmb.getDeviceAdress(),"A3",dmb.getDeviceCom(),dmb.getSceneInfo()+"01"+dmb.getScene_time()+"01");
							    app.getCtrlZigBee().sendOther(dmb.getThinId(),dmb.getDeviceAdress(),"A3",dmb.getDeviceCom(),dmb.getSceneInfo()+"02"+dmb.getScene_time()+"00");
							    }
							   else if(dmb.getDevice_num().equals("02"))
					        	 {	
							    app.getCtrlZigBee().sendOther(dmb.getThinId(),dmb.getDeviceAdress(),"A3",dmb.getDeviceCom(),dmb.getSceneInfo()+"03"+dmb.getScene_time()+"01");
							    app.getCtrlZigBee().sendOther(dmb.getThinId(),dmb.getDeviceAdress(),"A3",dmb.getDeviceCom(),dmb.getSceneInfo()+"04"+dmb.getScene_time()+"00");
							     }
					         }
						   else if(dmb.getAction_order().equals("00"))
						      {
							   if(dmb.getDevice_num().equals("01"))
						        {
							    app.getCtrlZigBee().sendOther(dmb.getThinId(),dmb.getDeviceAdress(),"A3",dmb.getDeviceCom(),dmb.getSceneInfo()+"02"+dmb.getScene_time()+"01");
							    app.getCtrlZigBee().sendOther(dmb.getThinId(),dmb.getDeviceAdress(),"A3",dmb.getDeviceCom(),dmb.getSceneInfo()+"01"+dmb.getScene_time()+"00");
							    }
						       else if(dmb.getDevice_num().equals("02"))
						        {	
							     app.getCtrlZigBee().sendOther(dmb.getThinId(),dmb.getDeviceAdress(),"A3",dmb.getDeviceCom(),dmb.getSceneInfo()+"04"+dmb.getScene_time()+"01");
							     app.getCtrlZigBee().sendOther(dmb.getThinId(),dmb.getDeviceAdress(),"A3",dmb.getDeviceCom(),dmb.getSceneInfo()+"03"+dmb.getScene_time()+"00");
							     }
						     }
					   }
					   else
					   {
						   app.getCtrlZigBee().sendOther(dmb.getThinId(),dmb.getDeviceAdress(),"A3",dmb.getDeviceCom(),dmb.getSceneInfo()+dmb.getCom_id()+dmb.getScene_time()+dmb.getAction_order());
							    
					   }
				  
				    countTime++;
				    if(countTime>5)
					   {
					    count=3;
					    countTime=0;
					   }
				    }
				 }
				 count=0;
				 bar_progress++;
				 Message msg=new Message();    
				 // Example: with 3 entries, after the second one 2/3*100 = 66.67, which is cast
				 // down to 66.
				 float percent = (float)bar_progress/bar_max*100;
				 msg.arg1 =(int) (percent);
				 msg.what=1;
				 handler_bar.handleMessage(msg);
				 try {   
						new Thread();
						// Paces the entries one second apart, which is why this runs on a worker
						// thread and not on the UI thread.
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}			 		 
			   }
		}
			 // Matching starts only after sending, so replies that arrive later are not counted.
			 // Every stored reply is checked against every entry, and dataCompare clears the
			 // entry's flag on its first match, so each entry counts as a success at most once.
			 repair_success_num=0;
			 repair_fail_num=0;
		   for(int j=0;j<devmessagebean.size();j++)
		   {
			 
				   dmb = devmessagebean.get(j);
				   if(rec_str.size()>0)
				   {
					   for(int n=0;n<rec_str.size();n++)
					   {
						     
						  dataCompare(rec_str.get(n),dmb);
					   }
				  }
			
		   }
		   	   
		   for(int j=0;j<devmessagebean.size();j++)
		   {
			  DevMessageBean devmb=devmessagebean.get(j);
			  // An entry whose flag is still set got no matching reply. Its device is labelled as
			  // a linkage when its scene info is null, or as a scene when its linkage info is
			  // null, and its is_repair is set to 1; matched devices are set to 0.
			  if(devmb.getIsCompare())   
              {
				  if(devmb.getSceneInfo()==null)
				  {fail_dev=fail_dev+"\n"+devmb.getDeviceName()+"联动"+" 未修复";}
				  else if(devmb.getGangedInfo()==null){fail_dev=fail_dev+"\n"+devmb.getDeviceName()+"场景"+" 未修复";}
				//匹配结果不正确，将device is_repair置为1
				  String sql = "Update device set is_repair = 1 where device_id = " + devmb.getDeviceID();
				  app.getDb().execSql(sql);				
			  } 
			  else
			  {
				  //匹配结果正确，将device is_repair置为0
				  String sql = "Update device set is_repair = 0 where device_id = " + devmb.getDeviceID();
				  app.getDb().execSql(sql);	
			  }
		   }
		   // Failures are the total minus the successes counted by dataCompare.
		   repair_fail_num=bar_max-repair_success_num;
			// Posted to the main-thread handler because the dialog has to be built on the UI
			// thread.
			handler_showDiog.post(updateThread_showDiog);
		
	}
	
	/**
	 * Reads fixed character offsets: info at 16-20, scene_time at 22-24 and action at 24-26. The
	 * device address is at 26-30 for the first prefix pair and at 42-46 for the second. A match
	 * needs the same info (scene or linkage), address and scene_time on an entry that is still
	 * unmatched; a string shorter than the offset it needs makes substring throw.
	 */
	private void dataCompare(String message, DevMessageBean dmb) {
		String info,adress,scene_time,action;
		if(message.startsWith("rxDatab0500da3")||message.startsWith("rxDatab0500daa"))
		{
			  info=message.substring(16, 20);
		      adress=message.substring(26, 30);
		      scene_time=message.substring(22, 24);
		      action=message.substring(24, 26);
		      if(dmb.getSceneInfo()==null)		  
			  {
				 if(info.equals(dmb.getGangedInfo())&&adress.equals(dmb.getDeviceAdress())&&scene_time.equals(dmb.getScene_time())&&dmb.getIsCompare())                       
				  {dmb.setIsCompare(false);
	    	      repair_success_num++;}
			  }
			  else
			  {
				 if(info.equals(dmb.getSceneInfo())&&adress.equals(dmb.getDeviceAdress())&&scene_time.equals(dmb.getScene_time())&&dmb.getIsCompare())                       
				  { dmb.setIsCompare(false);
				    repair_success_num++;}
			  }	
		}
		else
		{
			// Logged for every message that is not of the first layout, so a reply of the second
			// layout logs here before it is parsed below.
			Log.e("ManageGatewayDevAllRepair","message没有数据");
		}
		if(message.startsWith("rxDatab05015a3")||message.startsWith("rxDatab05015aa"))
		{
			  info=message.substring(16, 20);
		      adress=message.substring(42, 46);
		      scene_time=message.substring(22, 24);
		      action=message.substring(24, 26);
		      if(dmb.getSceneInfo()==null)		  
			  {
				 if(info.equals(dmb.getGangedInfo())&&adress.equals(dmb.getDeviceAdress())&&scene_time.equals(dmb.getScene_time())&&dmb.getIsCompare())                       
				  {    Log.e("ManageGatewayDevAllRepair",message);
					  dmb.setIsCompare(false);
	    	      repair_success_num++;}
			  }
			  else
			  {
				 if(info.equals(dmb.getSceneInfo())&&adress.equals(dmb.getDeviceAdress())&&scene_time.equals(dmb.getScene_time())&&dmb.getIsCompare())                       
				  {
					 Log.e("ManageGatewayDevAllRepair",message);
					 dmb.setIsCompare(false);
				    repair_success_num++;}
			  }	
		}
		else
		{
			Log.e("ManageGatewayDevAllRepair","message没有数据");
		}
		
	}
	/**
	 * Wraps updateDev so the start button can run the sending, sleeping and database work off the
	 * UI thread.
	 */
	class MyRunnable  implements Runnable
	{
	  @Override
	  public void run() {
		  ManageGatewayDevAllRepair.this.updateDev();
	  }
	}

}
