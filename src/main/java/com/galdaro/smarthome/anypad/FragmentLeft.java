/*
 * Inflates the left panel layout chosen by two values read from files: the theme ("blue" gives the
 * blue variants, a missing file or "green" the default ones) and the focus setting ("open" gives
 * the focus variant, a missing file or "close" the plain one).
 */
package com.galdaro.smarthome.anypad;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galdaro.gateway.sdcardWR.Sdcardrw;

public class FragmentLeft extends Fragment {
	private View v;
	private String FocuseID;
	private Sdcardrw file_data;
	private String themeID;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		 // Both settings are read again from their files on every call, so a changed theme or
		 // focus shows the next time the view is built.
		 file_data=new Sdcardrw();
		 file_data.init(getActivity());
		 themeID=file_data.readSDFile("Mythemefile");
		 FocuseID=file_data.readSDFile("MyFocusefile");
		
		if(themeID==null){
	    	if(FocuseID==null){
	    		 v = inflater.inflate(R.layout.fragment_left,
							container, false);
	    	}else if(FocuseID.equals("close")){
	    		v = inflater.inflate(R.layout.fragment_left,
						container, false);
	    	}else if(FocuseID.equals("open")){
	    		v = inflater.inflate(R.layout.fragment_left_focuse,
	    				container, false);
	    	}
	    }else if(themeID.equals("green")){
	    	if(FocuseID==null){
	    		 v = inflater.inflate(R.layout.fragment_left,
							container, false);
	    	}else if(FocuseID.equals("close")){
	    		v = inflater.inflate(R.layout.fragment_left,
						container, false);
	    	}else if(FocuseID.equals("open")){
	    		v = inflater.inflate(R.layout.fragment_left_focuse,
	    				container, false);
	    	}
	    }else if(themeID.equals("blue")){
	    	if(FocuseID==null){
	    		v = inflater.inflate(R.layout.fragment_left_blue,
	    				container, false);
	    	}else if(FocuseID.equals("close")){
	    		v = inflater.inflate(R.layout.fragment_left_blue,
	    				container, false);
			}else if(FocuseID.equals("open")){
				v = inflater.inflate(R.layout.fragment_left_blue_focuse,
						container, false);
			}
	    }  
		
		
		// v is returned as set by the branches above.
		return v;
	}
}
