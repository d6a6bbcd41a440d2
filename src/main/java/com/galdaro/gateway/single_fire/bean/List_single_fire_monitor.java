/*
 * Holds the process-wide single-fire monitor list as a lazily created singleton whose accessors
 * are synchronized on the instance. The list stays null until setSingle_fire_monitor_list is
 * called.
 */
package com.galdaro.gateway.single_fire.bean;

import android.util.Log;

import java.util.List;

public class List_single_fire_monitor {

	private List<Single_fire_monitor> Single_fire_monitor_list;

	private static List_single_fire_monitor INSTANCE;
	
	
	
	public static synchronized List_single_fire_monitor GetInstance() {
		if (INSTANCE == null) {
			if (INSTANCE == null) {
				INSTANCE = new List_single_fire_monitor();
			}
		}
		return INSTANCE;
	}

	
	
	/**
	 * Returns the stored list itself, so callers iterate the live list and guard it with the class
	 * lock.
	 */
	public synchronized List<Single_fire_monitor> getSingle_fire_monitor_list() {
		return Single_fire_monitor_list;
	}

	public synchronized void setSingle_fire_monitor_list(
			List<Single_fire_monitor> single_fire_monitor_list) {
		Single_fire_monitor_list = single_fire_monitor_list;
	}

	public synchronized void Remov_Single_fire_monitor(List<Single_fire_monitor> list_sim){
		Log.v("Single_fire_monitor","重表里删除");
		// Single_fire_monitor does not override equals, so this removes entries by identity.
		Single_fire_monitor_list.removeAll(list_sim);
	}
	
	public synchronized void Add_Single_fire_monitor(Single_fire_monitor sim){
		this.Single_fire_monitor_list.add(sim);
	}	
	
}
