/*
 * Shows the vm_home_menu layout as this activity's screen and adds no other behaviour.
 */
package com.galdaro.smarthome.anypad;

import android.app.Activity;
import android.os.Bundle;

public class Vm_home_menu extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vm_home_menu);
	}
	
	
}
