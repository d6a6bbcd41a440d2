/*
 * Lists log entries, each with a checkbox for multi-select and its own delete button. Checked
 * state is kept in a map keyed by row position, filled with false for every entry when the adapter
 * is built. Both delete paths must keep that map in line with the list indices. Single deletes
 * remove one row and its database record. delLog removes every checked row with one SQL statement.
 * Both paths refresh the list by posting a message to the handler.
 */
package com.galdaro.gateway.adapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.galdaro.gateway.bean.LogInfoBean;
import com.galdaro.gateway.util.ShowMsg;
import com.galdaro.gateway.zigbee.service.GatewayDbService;
import com.galdaro.smarthome.anypad.App;
import com.galdaro.smarthome.anypad.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LogAdaper extends BaseAdapter 
{
	private Context context;
	private List<LogInfoBean> mlist;
	private HashMap<Integer, Boolean> map;
	private GatewayDbService gds = null;
	/**
	 * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
	 * creates the adapter. notifyDataSetChanged then runs on that thread.
	 */
	@SuppressLint("HandlerLeak")
	Handler h = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			notifyDataSetChanged();
			super.handleMessage(msg);
		}
		
	};
	/**
	 * init() must run after mlist is assigned, because it sizes the checked-state map from the
	 * list. Entries added to the list later have no map key.
	 */
	public LogAdaper(Context content, List<LogInfoBean> list, App app)
	{
		this.context=content;
		this.mlist=list;
		this.gds = app.getDb();
		init();
	}
	
	@SuppressLint("UseSparseArrays")
	private void init()
	{
		// Keys 0 to size-1 all start as false. For example, three logs give {0=false, 1=false,
		// 2=false}.
		map=new HashMap<Integer, Boolean>();
		for(int i=0;i<mlist.size();i++)
		{
			map.put(i, false);
		}
	}
	public int getCount() {
		return mlist.size();
	}

	public Object getItem(int position) {
		return mlist.get(position);
	}

	
	public long getItemId(int arg0) {
		return 0;
	}

	
	public View getView(final int position, View view, ViewGroup arg2) {
		Holder holder=null;
         if(view!=null){
        	 holder=(Holder) view.getTag();
         }else{
        	 holder=new Holder();
        	 view= LayoutInflater.from(context).inflate(R.layout.log_adapter, null);
        	 holder.tvDevName=(TextView) view.findViewById(R.id.tv_dev_name_log);
        	 holder.btnDel=(Button) view.findViewById(R.id.btn_dele_log);
        	 holder.cbChiose=(CheckBox) view.findViewById(R.id.cb_log);
        	 view.setTag(holder);
         }
        	 holder.tvDevName.setText(mlist.get(position).getLog());
        	 // The new listener is attached before setChecked. Restoring the state then writes
        	 // this row's own value back, rather than firing a recycled view's old listener that
        	 // would overwrite another position's flag.
        	 holder.cbChiose.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
					 map.put(position, isChecked);
				}
			});
        	 holder.cbChiose.setChecked(map.get(position));
        	 holder.btnDel.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					AlertDialog.Builder builder=new AlertDialog.Builder(context);
					builder.setIcon(android.R.drawable.ic_delete);
					builder.setTitle(R.string.tishi);
					builder.setMessage("确定删除吗");
					
					builder.setNegativeButton(R.string.canel, null);
					builder.setPositiveButton(R.string.del, new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							// Deletes the database row first, while mlist.get(position) still
							// refers to the entry shown.
							gds.execSql("delete from log where log_id="+mlist.get(position).getLog_id());
							mlist.remove(position);
							// Shifts the flags down one slot to follow the list. Example: with 4
							// rows, deleting position 1 leaves 3 rows. Then map[1] takes map[2],
							// map[2] takes map[3], and key 3 is removed.
							for (int i = position; i < mlist.size(); i++)
							{
								map.put(i, map.get(i + 1));
							}
							map.remove(mlist.size());
							h.sendEmptyMessage(0);
						}
					});
					builder.show();
				}
			});
        	 
		return view;
	}
	
	/**
	 * Joins the log_id of each checked row into a comma list. For example, checked ids 5 and 9
	 * give "5,9,", which is trimmed to "5,9" on confirmation. If nothing is checked, no dialog
	 * opens and a message asks the user to select logs.
	 */
	public void delLog()
	{
		final StringBuilder sb=new StringBuilder();
		final List<LogInfoBean> delList=new ArrayList<LogInfoBean>();
		for (int i = 0; i < mlist.size(); i++) 
		{
			if(map.get(i))
			{
				sb.append(mlist.get(i).getLog_id()+",");
			}
		}
		if(sb.length()>0)
		{
			AlertDialog.Builder builder1=new AlertDialog.Builder(context);
			builder1.setIcon(android.R.drawable.ic_delete);
			builder1.setTitle(context.getResources().getString(R.string.tishi));
			builder1.setMessage(context.getResources().getString(R.string.sure_del));
			builder1.setPositiveButton(context.getResources().getString(R.string.del), new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					String str=sb.substring(0, sb.length()-1);//去掉最后个","
					gds.execSql("delete from log where log_id in ("+str+")");
					// The checked beans are collected in a second pass so the list is not changed
					// while indexing it. Each removed row's flag is reset to false. Because every
					// checked row goes, the flags left behind are all false, so the index shift
					// from removeAll does not move any checked state onto a wrong row.
					for (int i = 0; i < mlist.size(); i++) 
					{
						if(map.get(i))
						{
							delList.add(mlist.get(i));
							map.put(i, false);
						}
					}
					mlist.removeAll(delList);
					h.sendEmptyMessage(0);
				}
			});
			builder1.setNegativeButton(context.getResources().getString(R.string.canel), null);
			builder1.show();
		}else{
			ShowMsg.show(context, R.string.select_log);
		}
		
	}

	
	private class Holder
	{
		TextView tvDevName;//设备命名
		Button btnDel;//删除按钮
		CheckBox cbChiose;//多选
	}
	
}
