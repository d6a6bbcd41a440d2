/*
 * Lists saved appliance-control plans by name, with a delete button on each row. The theme is read
 * once when the adapter is built and decides which row layout is inflated. Rows reuse their views
 * through a holder kept in the view's tag. Deleting a plan asks for confirmation, then removes the
 * jd_action row from the database and from the shown list.
 */
package com.galdaro.gateway.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.galdaro.gateway.bean.JDActionBean;
import com.galdaro.gateway.sdcardWR.Sdcardrw;
import com.galdaro.smarthome.anypad.App;
import com.galdaro.smarthome.anypad.R;

import java.util.List;

/**
 * 家电控制方案列表 (jd_action rows): one row per plan name with a delete button. The row layout
 * follows the theme read from "Mythemefile" when the adapter is built.
 */
public class ActionAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	private List<JDActionBean> mlist;
	private App app;
	private Sdcardrw file_data;
	private String themeID;

	public ActionAdapter(Context context, App app, List<JDActionBean> ls) {
		this.mContext = context;
		this.mInflater = LayoutInflater.from(context);
		this.app = app;
		this.mlist = ls;
		file_data = new Sdcardrw();
		file_data.init(context);
		// The theme is read only here, so a theme change takes effect only with a new adapter.
		themeID = file_data.readSDFile("Mythemefile");
	}

	/**
	 * 刷新列表 with a newly loaded list.
	 */
	public void handlerData(List<JDActionBean> ls) {
		this.mlist = ls;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list shows as empty instead of failing.
		return mlist == null ? 0 : mlist.size();
	}

	@Override
	public Object getItem(int position) {
		return mlist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		holder h = null;
		// A recycled view brings its holder in its tag, so each row view is inflated and looked up
		// only once. It keeps the layout it was first inflated with.
		if (view != null) {
			h = (holder) view.getTag();
		} else {
			h = new holder();
			if (themeID != null && themeID.equals("blue")) {
				view = mInflater.inflate(R.layout.list_view_item_blue, null);
			} else {
				view = mInflater.inflate(R.layout.list_view_item, null);
			}
			h.ibEdit = (ImageButton) view.findViewById(R.id.ib_edit);
			h.ibDel = (ImageButton) view.findViewById(R.id.ib_del);
			h.tvName = (TextView) view.findViewById(R.id.tv_name);
			// A plan is only a name: nothing to edit.
			h.ibEdit.setVisibility(View.GONE);
			view.setTag(h);
		}
		h.tvName.setText(mlist.get(position).getActionName());
		// The listener is set again on every bind so that it captures the row's current position.
		h.ibDel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				app.getMain().updatahandler.sendEmptyMessage(338);
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setIcon(android.R.drawable.ic_delete);
				builder.setTitle(R.string.tishi);
				builder.setMessage("确定删除控制方案\"" + mlist.get(position).getActionName() + "\"吗?");
				builder.setNegativeButton(R.string.canel, null);
				builder.setPositiveButton(R.string.del, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// The database row is removed by its jd_action_id before the list entry.
						// notifyDataSetChanged then rebinds the remaining rows so their listeners
						// pick up the shifted positions.
						app.getDb().execSql("delete from jd_action where jd_action_id=?",
								new Object[] { Integer.valueOf(mlist.get(position).getJdActionId()) });
						mlist.remove(position);
						notifyDataSetChanged();
					}
				});
				builder.show();
			}
		});
		return view;
	}

	private class holder {
		private TextView tvName;
		private ImageButton ibEdit, ibDel;
	}
}
