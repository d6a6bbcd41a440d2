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
import android.widget.Toast;

import com.galdaro.gateway.bean.ActionBean;
import com.galdaro.gateway.bean.DeviceBean;
import com.galdaro.gateway.bean.JDBean;
import com.galdaro.gateway.sdcardWR.Sdcardrw;
import com.galdaro.smarthome.anypad.App;
import com.galdaro.smarthome.anypad.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 红外家电按键列表: one row per key name with the action learned for it. An action row holds the
 * key index (index_id), the key name, the appliance (jd_id), its type code (is_kt) and the code
 * slot of the IR device (action_order, 4 hex). 学习 picks a free slot on the IR device and sends
 * it frame 13 03 &lt;slot&gt;, so the device stores the next remote code it receives there; the
 * appliance screens play it back with 13 04 &lt;slot&gt;. 删除 forgets the key's action.
 */
public class AddJdAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	private List<ActionBean> mlist;
	private App app;
	private String[] strs;
	private Sdcardrw file_data;
	private String themeID;
	// 红外转发器
	private DeviceBean irDev = null;
	// 家电
	private JDBean jd = null;

	public AddJdAdapter(Context context, List<ActionBean> ls, App app, String[] strs) {
		this.mContext = context;
		this.mInflater = LayoutInflater.from(context);
		this.mlist = ls;
		this.app = app;
		this.strs = strs;
		file_data = new Sdcardrw();
		file_data.init(context);
		themeID = file_data.readSDFile("Mythemefile");
	}

	/**
	 * 设置红外转发器和家电. With jd null (an appliance just saved) the newest appliance on that IR
	 * device is taken.
	 */
	public void setDev(int irDevId, JDBean jd) {
		irDev = app.getDb().getDeviceByID(irDevId);
		if (jd == null) {
			for (JDBean j : app.getDb().getJds("select * from jd")) {
				if (j.getJdDevice_id() == irDevId && (jd == null || j.getJd_id() > jd.getJd_id())) {
					jd = j;
				}
			}
		}
		this.jd = jd;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return strs == null ? 0 : strs.length;
	}

	@Override
	public Object getItem(int position) {
		return strs[position];
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * 按键对应的动作, or null when the key has none yet.
	 */
	private ActionBean getAction(int index) {
		for (ActionBean ab : mlist) {
			if (ab.getJdTypeId() == index) {
				return ab;
			}
		}
		return null;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		holder h = null;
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
			view.setTag(h);
		}
		final String key = strs[position];
		final ActionBean ab = getAction(position);
		h.tvName.setText(ab == null ? key + "  (未学习)" : key + "  (已学习:" + ab.getOrder() + ")");
		h.ibDel.setVisibility(ab == null ? View.INVISIBLE : View.VISIBLE);
		h.ibEdit.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				app.getMain().updatahandler.sendEmptyMessage(338);
				learn(position);
			}
		});
		h.ibDel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				app.getMain().updatahandler.sendEmptyMessage(338);
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setIcon(android.R.drawable.ic_delete);
				builder.setTitle(R.string.tishi);
				builder.setMessage("确定删除\"" + key + "\"的学习码吗?");
				builder.setNegativeButton(R.string.canel, null);
				builder.setPositiveButton(R.string.del, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						ActionBean old = getAction(position);
						if (old != null) {
							app.getDb().delActionByOrder(old.getOrder(), old.getJd_id());
							mlist.remove(old);
							notifyDataSetChanged();
						}
					}
				});
				builder.show();
			}
		});
		return view;
	}

	/**
	 * 学习按键: a new slot for the key, the learn frame to the IR device, and the action row.
	 */
	private void learn(int index) {
		if (irDev == null || jd == null) {
			Toast.makeText(mContext, "请先保存家电", Toast.LENGTH_SHORT).show();
			return;
		}
		String order = String.format("%04x", nextSlot());
		app.getCtrlZigBee().sendOther(irDev.getThinId(), irDev.getDeviceAdress(), "13", "03", order);
		ActionBean old = getAction(index);
		if (old != null) {
			app.getDb().delActionByOrder(old.getOrder(), old.getJd_id());
			mlist.remove(old);
		}
		ActionBean ab = new ActionBean(index, order, jd.getJd_id(), strs[index],
				jd.getDevType_Int(), Integer.parseInt(order, 16));
		app.getDb().addAction(ab);
		mlist.add(ab);
		notifyDataSetChanged();
		Toast.makeText(mContext, "请将遥控器对准红外转发器，按下\"" + strs[index] + "\"键",
				Toast.LENGTH_LONG).show();
	}

	/**
	 * 空闲码位: one past the highest slot used by any appliance on this IR device.
	 */
	private int nextSlot() {
		Set<Integer> jdIds = new HashSet<Integer>();
		for (JDBean j : app.getDb().getJds("select * from jd")) {
			if (j.getJdDevice_id() == irDev.getDevice_id()) {
				jdIds.add(j.getJd_id());
			}
		}
		int max = 0;
		for (ActionBean ab : app.getDb().getListAbs()) {
			if (jdIds.contains(ab.getJd_id())) {
				try {
					max = Math.max(max, Integer.parseInt(ab.getOrder(), 16));
				} catch (Exception e) {
					// Codes not written by learning are not slots.
				}
			}
		}
		return (max + 1) & 0xffff;
	}

	private class holder {
		private TextView tvName;
		private ImageButton ibEdit, ibDel;
	}
}
