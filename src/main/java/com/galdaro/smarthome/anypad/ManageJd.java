/*
 * Fragment that lists the rows of the jd table and offers buttons to add an action, add an entry
 * or go back. onCreateView inflates the view by the theme name in Mythemefile. The list is
 * reloaded from the database in each onResume and stored on the App, so changes made while the
 * fragment was paused show up on return. Every button click, and every finger-up on the list,
 * first sends message 338 to the main screen's updatahandler.
 */
package com.galdaro.smarthome.anypad;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ListView;

import com.galdaro.gateway.adapter.JdAdapter;
import com.galdaro.gateway.bean.JDBean;
import com.galdaro.gateway.sdcardWR.Sdcardrw;

import java.util.List;

public class ManageJd extends Fragment implements OnClickListener {
	private App app;
	private List<JDBean> ls;
	/**
	 * Found in initView and given a new adapter on every onResume.
	 */
	ListView lvjd;
	private Sdcardrw file_data;
    private String themeID;
	private android.view.View v;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		file_data=new Sdcardrw();
	    file_data.init(getActivity().getApplicationContext());	   
	    themeID=file_data.readSDFile("Mythemefile");
	    if(themeID==null)
	    {
	    	v = inflater.inflate(R.layout.manage_jd, container, false);
	    }
	else	    
	    {
	   	if(themeID.equals("green"))
	   	{
	   		v = inflater.inflate(R.layout.manage_jd, container, false);
	    }
	      if(themeID.equals("blue"))
	   	{
	   		v = inflater.inflate(R.layout.manage_jd_blue, container, false);
	      }
	    }
	    v.findViewById(R.id.btn_add_action_jd).setOnClickListener(this);
		v.findViewById(R.id.btn_add_jd).setOnClickListener(this);
		app=(App) getActivity().getApplication();
		// initView runs after app is set, and it only wires the back button and finds the list.
		initView(v);
		return v;
	}

	private void initView(View v) {
		lvjd=(ListView) v.findViewById(R.id.lv_show);
		v.findViewById(R.id.ib_jd_manage_back).setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
	    // Reading here rather than in onCreateView refreshes the rows each time the fragment comes
	    // back to the front.
	    ls=app.getDb().getJds("select * from jd");
	    // Keeps the App's copy of the list the same as the one shown here.
	    app.setListJds(ls);
		JdAdapter ja=new JdAdapter(getActivity(),ls,app);
		lvjd.setAdapter(ja);
		// Returning false leaves the event to the list, so scrolling and item taps still work
		// after the message is sent.
		lvjd.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_UP)
				{
					app.getMain().updatahandler.sendEmptyMessage(338);
				}
				return false;
			}
		});

	}

	public void onClick(View v) {
		app.getMain().updatahandler.sendEmptyMessage(338);
		switch (v.getId()) {		
		case R.id.ib_jd_manage_back:
			FragmentManager fm=getFragmentManager();
			// popBackStack is asynchronous, so the fragment is removed after this handler returns.
			fm.popBackStack();
			fm.beginTransaction().commit();
			getActivity().overridePendingTransition(R.anim.slide_up_in,R.anim.slide_up_in);
			break;
			case R.id.btn_add_action_jd:
			Intent intent=new Intent(getActivity(), AddActionActivity.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.slide_up_in,R.anim.slide_up_in);
			break;
		case R.id.btn_add_jd:
			Intent i=new Intent(getActivity(),AddJdActivity.class);
			startActivity(i);
			getActivity().overridePendingTransition(R.anim.slide_up_in,R.anim.slide_up_in);
			break;
		default:
			break;
		}
	}
}
