/*
 * Shows the keepalive layout after applying the theme named in the stored theme file: blue selects
 * the blue style, green or no file the default, set before super.onCreate so the layout uses it.
 */
package com.galdaro.smarthome.anypad;

import android.app.Activity;
import android.os.Bundle;

import com.galdaro.gateway.sdcardWR.Sdcardrw;

public class KeepaliveActivity extends Activity {

	private Sdcardrw file_data;
	private String themeID;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		file_data = new Sdcardrw();
		file_data.init(KeepaliveActivity.this);
		themeID = file_data.readSDFile("Mythemefile");
		if(themeID == null)
		{
			setTheme(R.style.mystyle);
		}
		else if(themeID.equals("green"))
		{
			setTheme(R.style.mystyle);
		}
		else if(themeID.equals("blue"))
		{
			setTheme(R.style.mystyleBlue);
		}
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_keepalive);
	}

}
