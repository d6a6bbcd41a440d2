/*
 * Builds the centre panel. It picks one of four layouts from the theme and focus values saved in
 * files, then hosts a child page in the cll_main container and swaps that page whenever a button
 * in rg_center is checked. onCreateView reads the two settings, inflates a layout and calls
 * initView, which wires the radio listener and shows the curtain page first. onCheckedChanged
 * sends each button to its page through showFragment, and every selection also sends message 338
 * to the main activity's handler. onDestroyView removes the child page, so the next view creation
 * starts with a fresh replace.
 */
package com.galdaro.smarthome.anypad;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.galdaro.gateway.sdcardWR.Sdcardrw;
import com.galdaro.gateway.util.ShowMsg;

public class FragmentOfCenter extends Fragment implements
		RadioGroup.OnCheckedChangeListener {
	public static Context mContext = null;
	private View contentView = null;
	private App app;
	private Sdcardrw file_data;
	private String themeID;
	private String FocuseID;
	@Override//fragment回调方法
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Detaches a view kept from an earlier pass from its old parent. The branches below
		// reassign contentView only when the saved theme and focus strings match one of the listed
		// cases; otherwise the old view is kept.
		if (contentView != null) {
			ViewGroup parent = (ViewGroup) contentView.getParent();
			if (parent != null) {
				parent.removeView(contentView);
			}
		}
		
		app=(App) getActivity().getApplication();
		file_data=new Sdcardrw();
		file_data.init(getActivity());
		themeID=file_data.readSDFile("Mythemefile");
		FocuseID=file_data.readSDFile("MyFocusefile");
		// A null theme behaves like "green": both pick fragment_center, or fragment_center_focuse
		// when focus is "open". "blue" picks the _blue layouts. A null focus is handled like
		// "close".
		if(themeID==null){
			if(FocuseID==null){
				contentView = inflater.inflate(R.layout.fragment_center,container, false);
			}else if(FocuseID.equals("close")){
				contentView = inflater.inflate(R.layout.fragment_center,container, false);
			}else if(FocuseID.equals("open")){
				contentView = inflater.inflate(R.layout.fragment_center_focuse,container, false);
			}
			
		}else if(themeID.equals("green")){
			if(FocuseID==null){
				contentView = inflater.inflate(R.layout.fragment_center,container, false);
			}else if(FocuseID.equals("close")){
				contentView = inflater.inflate(R.layout.fragment_center,container, false);
			}else if(FocuseID.equals("open")){
				contentView = inflater.inflate(R.layout.fragment_center_focuse,container, false);
			}
		}else if(themeID.equals("blue")){
			if(FocuseID==null){
				contentView = inflater.inflate(R.layout.fragment_center_blue,container, false);
			}else if(FocuseID.equals("close")){
				contentView = inflater.inflate(R.layout.fragment_center_blue,container, false);
			}else if(FocuseID.equals("open")){
				contentView = inflater.inflate(R.layout.fragment_center_blue_focuse,container, false);
			}
		}
		
		initView(contentView);
		return contentView;
	}
	/**
	 * Must run after inflation, because rg_center and cll_main live in the inflated view. The
	 * curtain page is shown by default without checking any radio button, so no change event fires
	 * for it.
	 */
	private void initView(View v) {
		RadioGroup rgCenter = (RadioGroup) v.findViewById(R.id.rg_center);
		rgCenter.setOnCheckedChangeListener(this);
		FragmentCurtain foc = new FragmentCurtain();
		if (v != null) {
			showFragment(foc);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * @param f
	 * @功能:碎片的替换
	 */
	public void showFragment(Fragment f) {
		// replace drops whatever page sits in cll_main. commitAllowingStateLoss lets the swap go
		// ahead even after state was saved. Any exception is only printed, so a failed swap leaves
		// the previous page showing.
		try {
			FragmentManager fm = getChildFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.replace(R.id.cll_main, f);
			ft.commitAllowingStateLoss();
		} catch (Exception e) {
			System.err.println(e.getMessage() + ":error->窗帘");
		}
	}

	/**
	 * 响应按钮的选择，此功能决定fragment_center上的右边布局响应不同的fragment
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// A checked id not listed here leaves the current page as it is, but message 338 is still
		// sent after the switch.
		switch (checkedId) {
		case R.id.btn_curtain:
			FragmentCurtain foc = new FragmentCurtain();
			showFragment(foc);
			break;
		case R.id.btn_light_1:
			FragmentLight fl = new FragmentLight();
			showFragment(fl);
			break;
		case R.id.btn_kt:
			FragmentKT fk = new FragmentKT();
			showFragment(fk);
			break;
		case R.id.btn_valve:
			FragmentValve fv = new FragmentValve();
			showFragment(fv);
			break;
		case R.id.btn_video:
			FragmentVedio fVdeio = new FragmentVedio();
			showFragment(fVdeio);
			break;
		case R.id.btn_other:
			FragmentOther fo = new FragmentOther();
			showFragment(fo);
			break;
		}
		app.getMain().updatahandler.sendEmptyMessage(338);
	}

	@Override
	public void onDestroyView() {
		// Removes the hosted page when the view goes, so a recreated view does not find a stale
		// child attached to cll_main.
		Fragment child = getChildFragmentManager().findFragmentById(R.id.cll_main);
		if (child != null) {
			getChildFragmentManager().beginTransaction().remove(child).commitAllowingStateLoss();
		}
		super.onDestroyView();
	}
	@Override
	public void onStop() {
		ShowMsg.LOGMSG("flight", "FragmentOfCenter  onStop");
		super.onStop();
	}
	/**
	 * Hides the whole root view with GONE whenever menu visibility is turned off. Before the view
	 * exists, getView is null and only the base call runs.
	 */
	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
		if(getView() != null) {
			getView().setVisibility(menuVisible? View.VISIBLE : View.GONE);
		}
	}
}
