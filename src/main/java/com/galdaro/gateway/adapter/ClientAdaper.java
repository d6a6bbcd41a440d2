/*
 * Lists paired clients, one row each with its register key and registration time, a delete button
 * and a checkbox. Checkbox states live in a Boolean list kept parallel to the client list. Both
 * delete paths confirm in a dialog and then go through remove, which deletes the database row,
 * drops the client's session from the OutputThreadMap and takes the entry out of both lists. The
 * redraw after a delete goes through the handler h.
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

import com.galdaro.gateway.bean.ClientBean;
import com.galdaro.gateway.tcp.OutputThreadMap;
import com.galdaro.gateway.util.ShowMsg;
import com.galdaro.gateway.zigbee.service.GatewayDbService;
import com.galdaro.smarthome.anypad.App;
import com.galdaro.smarthome.anypad.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 客户端列表: the paired phones (safe rows of _type_id 5) with a per-row delete and checkbox
 * multi-select. Deleting a client removes its row and drops its session (OutputThreadMap
 * removeByKey on its register key), so it has to pair again.
 */
public class ClientAdaper extends BaseAdapter {
	private Context context;
	private List<ClientBean> mlist;
	/** 选中状态, parallel to mlist. */
	private List<Boolean> checked = new ArrayList<Boolean>();
	private GatewayDbService gds = null;
	private OutputThreadMap otm;

	/**
	 * Built with no looper argument, so it is bound to the thread that constructs the adapter;
	 * remove posts to it, and notifyDataSetChanged runs on that thread.
	 */
	@SuppressLint("HandlerLeak")
	Handler h = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			notifyDataSetChanged();
			super.handleMessage(msg);
		}

	};

	public ClientAdaper(Context context, List<ClientBean> list, App app, OutputThreadMap otm) {
		this.context = context;
		this.mlist = list;
		this.gds = app.getDb();
		this.otm = otm;
		// One false entry per client, so nothing starts checked.
		for (int i = 0; i < mlist.size(); i++) {
			checked.add(false);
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

	/**
	 * Pads checked with false up to mlist's size before reading, so a position of a client added
	 * after construction reads as unchecked.
	 */
	private boolean isChecked(int position) {
		// The list may have grown behind the adapter's back.
		while (checked.size() < mlist.size()) {
			checked.add(false);
		}
		return checked.get(position);
	}

	public View getView(final int position, View view, ViewGroup arg2) {
		Holder holder = null;
		if (view != null) {
			holder = (Holder) view.getTag();
		} else {
			holder = new Holder();
			view = LayoutInflater.from(context).inflate(R.layout.log_adapter, null);
			holder.tvName = (TextView) view.findViewById(R.id.tv_dev_name_log);
			holder.btnDel = (Button) view.findViewById(R.id.btn_dele_log);
			holder.cbChiose = (CheckBox) view.findViewById(R.id.cb_log);
			view.setTag(holder);
		}
		final ClientBean cb = mlist.get(position);
		holder.tvName.setText("客户端:" + cb.getRegister() + "  登记时间:" + cb.getTime());
		// The listener is bound before setChecked, so restoring a recycled box writes into this
		// row's position and not into the row the view showed before.
		holder.cbChiose.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Called for its padding, so the set below cannot go past the end of checked.
				isChecked(position);
				checked.set(position, isChecked);
			}
		});
		holder.cbChiose.setChecked(isChecked(position));
		holder.btnDel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setIcon(android.R.drawable.ic_delete);
				builder.setTitle(R.string.tishi);
				builder.setMessage("确定删除吗");
				builder.setNegativeButton(R.string.canel, null);
				builder.setPositiveButton(R.string.del, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// A single-row delete wraps the client in a one-item list, so it shares
						// remove with the multi-select path.
						List<ClientBean> one = new ArrayList<ClientBean>();
						one.add(cb);
						remove(one);
					}
				});
				builder.show();
			}
		});
		return view;
	}

	/**
	 * 删除选中的客户端, after a confirmation; with none checked it shows select_log.
	 */
	public void delLog() {
		// The checked clients are collected before the dialog opens, so confirming deletes the
		// ones checked when delLog was called.
		final List<ClientBean> delList = new ArrayList<ClientBean>();
		for (int i = 0; i < mlist.size(); i++) {
			if (isChecked(i)) {
				delList.add(mlist.get(i));
			}
		}
		if (delList.size() > 0) {
			AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
			builder1.setIcon(android.R.drawable.ic_delete);
			builder1.setTitle(context.getResources().getString(R.string.tishi));
			builder1.setMessage(context.getResources().getString(R.string.sure_del));
			builder1.setPositiveButton(context.getResources().getString(R.string.del),
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							remove(delList);
						}
					});
			builder1.setNegativeButton(context.getResources().getString(R.string.canel), null);
			builder1.show();
		} else {
			ShowMsg.show(context, R.string.select_log);
		}
	}

	/**
	 * Deletes the clients' rows, drops their sessions and takes them off the list.
	 */
	private void remove(List<ClientBean> delList) {
		for (ClientBean cb : delList) {
			// The id is matched together with _type_id 5, so rows of other types that share the id
			// stay untouched.
			gds.execSql("delete from safe where _id=? and _type_id=5",
					new Object[] { Integer.valueOf(cb.getId()) });
			// A client's session is keyed by its register string.
			otm.removeByKey(cb.getRegister());
			// ClientBean defines no equals, so indexOf finds this exact object. Removing by index
			// lets checked drop the same position, which keeps the two lists aligned.
			int i = mlist.indexOf(cb);
			if (i >= 0) {
				mlist.remove(i);
				if (i < checked.size()) {
					checked.remove(i);
				}
			}
		}
		// Redraws once after all removals rather than once per client.
		h.sendEmptyMessage(0);
	}

	private class Holder {
		TextView tvName;
		Button btnDel;
		CheckBox cbChiose;
	}
}
