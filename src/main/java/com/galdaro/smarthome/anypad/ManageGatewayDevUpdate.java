/*
 * Lets the user replace one stored device with another. Two lists share one adapter over the App's
 * device list, so the user can pick an old device and a new one. The update button checks the
 * pair, and a confirm dialog then rewrites the database. The theme name read from Mythemefile
 * picks both the style and the layout: null or "green" use the default pair, and "blue" uses the
 * blue pair. The picks live in devOld and devNew, which the item handlers set and showDiog and
 * updateDev read. The dialog is reached only once both are chosen, their addresses differ and
 * their device_com values match.
 */
package com.galdaro.smarthome.anypad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.TextView;

import com.galdaro.gateway.adapter.DevGatewayAdapter;
import com.galdaro.gateway.bean.DeviceBean;
import com.galdaro.gateway.sdcardWR.Sdcardrw;
import com.galdaro.gateway.util.ShowMsg;
import com.galdaro.gateway.view.CornerListView;

import java.util.List;

public class ManageGatewayDevUpdate extends Activity {

	private App app;
	private DevGatewayAdapter dga;
	/**
	 * Both stay null until the user taps a row in the matching list, and the update button stops
	 * with the dev_select_dev message while either is null.
	 */
	private DeviceBean devOld=null,devNew=null;
	/**
	 * Shared by both lists and both item handlers, so a position from either list indexes this
	 * same list.
	 */
	private List<DeviceBean> ls;
	private CornerListView clvOld,clvNew;
	private Sdcardrw file_data;   
	private String themeID;  
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		file_data=new Sdcardrw();
	    file_data.init(this);
	    themeID=file_data.readSDFile("Mythemefile");
	     if(themeID==null){
	     this.setTheme(R.style.mystyle);
	     }
	     else{
	      if(themeID.equals("green"))
	      {
	       this.setTheme(R.style.mystyle);
	      }
	      else  if(themeID.equals("blue"))
	     {
	       this.setTheme(R.style.mystyleBlue);
	     }
	   }
		// setTheme runs before super.onCreate so that the chosen style is in place when the window
		// is built.
		super.onCreate(savedInstanceState);
		// 隐藏标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature has to come before setContentView, which is why the layout is
		// picked only after it.
		if(themeID==null){
		    setContentView(R.layout.manage_gateway_dev_update);
		   }
		   else{
		     if(themeID.equals("green"))
		     {
		    	 setContentView(R.layout.manage_gateway_dev_update);
		     }
		   else   if(themeID.equals("blue"))
		     {
		    	 setContentView(R.layout.manage_gateway_dev_update_blue);
		     }
		   }
		app=(App) getApplication();
		clvOld=(CornerListView) findViewById(R.id.lv_old_dev);
		clvNew=(CornerListView) findViewById(R.id.lv_new_dev);
	    ls=app.getListDevs();
        dga=new DevGatewayAdapter(this);
        dga.setList(ls);
        clvOld.setAdapter(dga);
        // One adapter serves both lists, so they show the same rows in the same order.
        clvNew.setAdapter(dga);
        final TextView tv=(TextView) findViewById(R.id.tv_dev_select_dev_new);
        final TextView tv1=(TextView) findViewById(R.id.tv_dev_select_dev_old);
        findViewById(R.id.btn_dev_update).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(devOld!=null&&devNew!=null)
				{
					// An equal address means the same device was picked twice, so only the
					// dev_xiangtong message is shown and nothing is written.
					if(devOld.getDeviceAdress().equals(devNew.getDeviceAdress()))
					{
						ShowMsg.show(ManageGatewayDevUpdate.this, R.string.dev_xiangtong);
					}else
					{
						// Devices whose device_com values differ get the dev_type message; only an
						// equal pair reaches the dialog.
						if(!devOld.getDevice_com().equals(devNew.getDevice_com()))
						{
							ShowMsg.show(ManageGatewayDevUpdate.this,
									R.string.dev_type);
						}
						else
					    showDiog();
					}
				}else
				{
					ShowMsg.show(ManageGatewayDevUpdate.this, R.string.dev_select_dev);
				}
			}
		});
        findViewById(R.id.btn_gateway_exit).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();	
			}
		});
        
        clvOld.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
					devOld=ls.get(position);
					tv1.setText("原设备："+devOld.getDeviceName());
			}
        	
        });
        clvNew.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				devNew=ls.get(position);
				tv.setText("新设备："+devNew.getDeviceName());
			}
        });
      
	}
	private void showDiog()
	{
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_delete);
		builder.setTitle(getResources().getString(R.string.dev_update));
		builder.setMessage("确定将"+devOld.getDeviceName()+"更换成"+devNew.getDeviceName());
		 // The positive button only closes the dialog. The negative one replaces the device and
		 // keeps the old row. The neutral one replaces it and deletes the old row.
		 builder.setPositiveButton("取消", null);
		 builder.setNegativeButton("更换", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						updateDev(false);
					}
				});
		 builder.setNeutralButton("更换并删除旧设备", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					updateDev(true);
				
				}
		});
		 builder.show();
	}
	/**
	 * Runs up to three statements in order. With falg true, the old row is first deleted by
	 * address. Then scene entries move from the old address to the new one. Then the new device's
	 * row, found by its device_id, takes over the old name, room and settings. Example: old device
	 * at address A, new at B, falg false: both rows stay, scenes move from A to B, and B's row
	 * gets the old name.
	 */
	private void updateDev(boolean falg)
	{
		ShowMsg.show(this, R.string.jianse);
		// The text stops after where so that the key column can be appended below. Its eleven
		// placeholders plus device_id make the twelve arguments passed.
		String sql="update device set device_name=?,room_id=?,device_adress=?,ctrl_type=?,device_ie_adress=?," +
				"device_num=?,info=?,come_time=?,out_time=?,is_enable=?,dev_private=? where ";
		if(falg)
		{
			app.getDb().execSql("delete from device where device_adress='"+devOld.getDeviceAdress()+"'",null);
		}
		// Every scene_list row holding the old address is switched to the new one, so existing
		// scenes now target the replacement device.
		app.getDb().execSql("update scene_list set device_adress='"+devNew.getDeviceAdress()+"' where device_adress='"+devOld.getDeviceAdress()+"'",null);	
		// The new device takes the old one's name, room and settings, and keeps its own address,
		// control type, IEEE address and number.
		app.getDb().execSql(sql + "device_id=?", new Object[] { devOld.getDeviceName(), devOld.getRoom_id(),
				devNew.getDeviceAdress(), devNew.getCtrlType(), devNew.getDeviceIEAdress(), devNew.getDeviceNum(),
				devOld.getInfo(), devOld.getComeTime(), devOld.getOutTime(), devOld.isEnable() ? 1 : 0,
				devOld.getDevPrivate(), devNew.getDevice_id() });
	}
	
}
