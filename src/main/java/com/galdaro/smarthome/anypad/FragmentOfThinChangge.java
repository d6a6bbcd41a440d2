/*
 * Lets the user choose which other thin gateway takes the place of one given by id, and performs
 * the swap. onCreateView loads the gateway being replaced and lists every other gateway as a
 * candidate. A tap records the choice by position; confirm runs exchange() and then close(), and
 * cancel only closes. After the database swap, the app's cached gateway and device lists are
 * reloaded and a broadcast tells other screens to reload.
 */
package com.galdaro.smarthome.anypad;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.galdaro.gateway.bean.ThinGatewayBean;
import com.galdaro.gateway.zigbee.dao.CtrlZigbeeDao;
import com.galdaro.gateway.zigbee.dao.impl.CtrlZigbeeDaoImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * 更换瘦网关：在 ManageThinGateway 右侧列出其余瘦网关，选中的一个接替参数 "key"（旧 thin_id）的位置。
 * 旧记录保留 thin_id 和名称、换成新网关的 MAC/IP，原有设备因此继续挂在原 thin_id 下；新网关自己的
 * 记录和设备行被删除，两个网关的连接断开重连，按新的 MAC 重新绑定。
 */
public class FragmentOfThinChangge extends Fragment implements View.OnClickListener {

	private View v;
	private App app;
	/**
	 * -1 when no arguments were given; the lookup then finds no gateway and the warning path is
	 * taken.
	 */
	private int oldThinId = -1;
	private ThinGatewayBean oldThin;
	/**
	 * candidates and names are filled in the same order, so a list position indexes candidates
	 * directly.
	 */
	private List<ThinGatewayBean> candidates = new ArrayList<ThinGatewayBean>();
	private int selected = -1;
	private View selectedView = null;
	private ListView lv;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.thin_gw_pop_layout, container, false);
		app = (App) getActivity().getApplication();
		if (getArguments() != null) {
			oldThinId = getArguments().getInt("key", -1);
		}
		oldThin = app.getDb().getThinGatewayByid(oldThinId);

		List<String> names = new ArrayList<String>();
		for (ThinGatewayBean thin : app.getDb().getListThinGateway(null, 0)) {
			if (thin.getThin_id() != oldThinId) {
				candidates.add(thin);
				names.add(thin.getThin_name() + "  " + thin.getMac_addr()
						+ (thin.getStatus() == 0 ? "（离线）" : ""));
			}
		}
		lv = (ListView) v.findViewById(R.id.thin_gw_pop_listv);
		lv.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.thin_gw_pop_item,
				R.id.thin_gw_pop_item_tv, names));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				app.getMain().updatahandler.sendEmptyMessage(338);
				// Only one row is highlighted: the previously tapped view is cleared first.
				if (selectedView != null) {
					selectedView.setBackgroundColor(Color.TRANSPARENT);
				}
				selectedView = view;
				selected = position;
				view.setBackgroundColor(Color.LTGRAY);
			}
		});
		v.findViewById(R.id.thin_gw_pop_confirm).setOnClickListener(this);
		v.findViewById(R.id.thin_gw_pop_cancle).setOnClickListener(this);
		// These are warnings only; the page still opens, and confirm checks again.
		if (oldThin == null) {
			Toast.makeText(getActivity(), "请先选中要更换的瘦网关！", Toast.LENGTH_LONG).show();
		} else if (candidates.size() == 0) {
			Toast.makeText(getActivity(), "没有可用于替换的瘦网关，请先添加新的瘦网关", Toast.LENGTH_LONG).show();
		}
		return v;
	}

	@Override
	public void onClick(View view) {
		app.getMain().updatahandler.sendEmptyMessage(338);
		switch (view.getId()) {
		case R.id.thin_gw_pop_confirm:
			if (oldThin == null) {
				Toast.makeText(getActivity(), "请先选中要更换的瘦网关！", Toast.LENGTH_LONG).show();
				return;
			}
			// selected stays -1 until a row is tapped.
			if (selected < 0 || selected >= candidates.size()) {
				Toast.makeText(getActivity(), "请选择用于替换的瘦网关", Toast.LENGTH_SHORT).show();
				return;
			}
			exchange(candidates.get(selected));
			close();
			break;
		case R.id.thin_gw_pop_cancle:
		default:
			close();
			break;
		}
	}

	private void exchange(ThinGatewayBean newThin) {
		int newThinId = newThin.getThin_id();
		app.getDb().ExchangeThinGateway(oldThin, newThin);
		// The new gateway's own rows (its '7f' row and anything joined under it) would be left
		// under a thin_id that no longer exists.
		app.getDb().execSql("delete from device where thin_id=?", new Object[] { newThinId });
		// Both links are dropped; the gateway that now owns the old row binds to it again by MAC.
		CtrlZigbeeDao czd = CtrlZigbeeDaoImpl.GetInstance(app);
		// Without a DAO nothing reconnects, but the database change stands.
		if (czd != null) {
			czd.thinGwChangeReconnect(oldThinId);
			czd.thinGwChangeReconnect(newThinId);
		}
		// Reloaded after the delete, so the cached device list no longer holds the removed rows.
		app.setList_thin_gateway(app.getDb().getListThinGateway(null, 0));
		app.setListDevs(app.getDb().getListDev(null, 0));
		Toast.makeText(getActivity(), oldThin.getThin_name() + " 已更换为 " + newThin.getMac_addr(),
				Toast.LENGTH_LONG).show();
		// ManageThinGateway reloads its list on "thin_statechangge".
		Intent pushIntent = new Intent("com.galdaro.ComMessagePush.action");
		pushIntent.putExtra("message", "thin_statechangge");
		app.sendBroadcast(pushIntent);
	}

	/** 右侧恢复为小提示 */
	private void close() {
		// Inside ManageThinGateway the right side returns to the note; anywhere else this fragment
		// just removes itself, allowing state loss.
		Fragment parent = getParentFragment();
		if (parent instanceof ManageThinGateway) {
			((ManageThinGateway) parent).ShowFragment(new FragmentOfNote(), -1);
		} else {
			getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
		}
	}
}
