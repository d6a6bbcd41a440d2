/*
 * Shows a list of JDBean records, one row each with a name, an edit button and a delete button.
 * The theme is read once from the "Mythemefile" file when the adapter is built, and it picks the
 * row layout. Edit opens AddJdActivity with the row's bean. Delete asks for confirmation, then
 * removes the record and its actions from the database by id, reloads the app's kts list, writes
 * the current time as a change stamp, and drops the row from the shared list before refreshing.
 */
package com.galdaro.gateway.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.galdaro.gateway.bean.JDBean;
import com.galdaro.gateway.sdcardWR.Sdcardrw;
import com.galdaro.gateway.util.StringUtil;
import com.galdaro.gateway.zigbee.service.impl.GatewayDbServiceImpl;
import com.galdaro.smarthome.anypad.AddJdActivity;
import com.galdaro.smarthome.anypad.App;
import com.galdaro.smarthome.anypad.R;

import java.io.Serializable;
import java.util.List;

public class JdAdapter extends BaseAdapter
{
	private List<JDBean> mlist;
	private Context mContext;
	private LayoutInflater mInflater;
	private GatewayDbServiceImpl gd;
	private com.galdaro.smarthome.anypad.App app;
	private Sdcardrw file_data;
	private String themeID;
	/**
	 * The theme is read here only, so a theme change made later shows up only in a new adapter.
	 * The list is kept by reference, and the delete handler removes entries from it directly.
	 */
	public JdAdapter(Context context, List<JDBean> ls, App app)
	{
		super();
		this.mContext=context;
		this.mInflater=LayoutInflater.from(mContext);
		this.mlist=ls;
		this.app = app;
		file_data = new Sdcardrw();
		file_data.init(mContext);
		themeID = file_data.readSDFile("Mythemefile");
	}

	public int getCount()
	{
		return mlist.size();
	}

	public Object getItem(int position)
	{
		return mlist.get(position);
	}

	/**
	 * Every row reports id 0, so callers cannot tell rows apart by item id.
	 */
	public long getItemId(int arg0)
	{
		return 0;
	}

	/**
	 * Rows are recycled through the holder in the view's tag. A layout is chosen only when a new
	 * row is inflated: a null theme or "green" uses the default layout and "blue" uses the blue
	 * one.
	 */
	public View getView(final int position, View view, ViewGroup arg2)
	{
		holder h = null;
         if(view!=null){
        	 
        	 h=(holder) view.getTag();
         }else{
        	 h = new holder();
        	 if (themeID == null){
        		 view = mInflater.inflate(R.layout.list_view_item, null);
        	 }else {
        		 if(themeID.equals("green")){
        			 view = mInflater.inflate(R.layout.list_view_item, null);
        		 }else if(themeID.equals("blue")){
        			 view = mInflater.inflate(R.layout.list_view_item_blue, null);
        		 }
        	 }
        	 h.ibEdit=(ImageButton) view.findViewById(R.id.ib_edit);
        	 h.ibDel=(ImageButton) view.findViewById(R.id.ib_del);
        	 h.tvJdName=(TextView) view.findViewById(R.id.tv_name);
        	 view.setTag(h);
         }
         h.tvJdName.setText(mlist.get(position).getJdName());
         // The listeners are set again on every bind, so a recycled row acts on the position it
         // now shows and not on the one it was created for.
         h.ibEdit.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				app.getMain().updatahandler.sendEmptyMessage(338);
				Intent intent = new Intent(mContext, AddJdActivity.class);
				// The cast needs the JDBean at runtime to implement Serializable; otherwise it
				// throws ClassCastException.
				intent.putExtra("jd", (Serializable) mlist.get(position));
				mContext.startActivity(intent);
				((Activity) mContext).overridePendingTransition(R.anim.slide_up_in,
						R.anim.slide_up_in);
			}
		});
         h.ibDel.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				app.getMain().updatahandler.sendEmptyMessage(338);
				AlertDialog.Builder builder=new AlertDialog.Builder(mContext);
				builder.setIcon(android.R.drawable.ic_delete);
				builder.setTitle("删除家电");
				builder.setMessage("确定删除吗?");
				// In this dialog the negative button is the one that deletes, and the positive
				// button only closes it.
				builder.setNegativeButton("删除", new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						
					   // The id is read before the list entry is removed, so position still points
					   // at the record being deleted. Both statements use that id: the first
					   // removes the record and the second removes its actions.
					   int id= mlist.get(position).getJd_id();
					   app.getDb().execSql(mContext.getResources().getString(R.string.SQL_DELETEJD), 
							   new Object[]{ Integer.valueOf(id)});
					   app.getDb().execSql(mContext.getResources().getString(R.string.SQL_DELETEACTIONBYID), 
							   new Object[]{ Integer.valueOf(id)});
					   // Reloads the app's kts list from the rows with type_id 0, so a deleted
					   // record of that type drops out of it.
					   app.setKts(app.getDb().getKts("select * from jd where type_id=0"));
					   // Removed only after the database work, because the steps above still read
					   // the bean through mlist.get(position).
					   mlist.remove(position);
					   // One timestamp goes both into the safe row with _type_id 2 and into the
					   // app's version, so the two values stay equal.
					   long now = StringUtil.getTimeNow();
					   app.getDb().execSql("update safe set delay="+now+" where _type_id=2");
					   app.setVer(now);
					   notifyDataSetChanged();
					}
				});
				builder.setPositiveButton("取消", null);
				builder.show();
			}
		});
		return view;
	}
	private class holder{
		
		private TextView tvJdName;
		private ImageButton ibEdit,ibDel;
	}
}
