/*
 * Removes from the shared single-fire monitor list every entry whose IEEE address equals a given
 * string. All of the work runs in the constructor while it holds the List_single_fire_monitor
 * class lock, which is the same lock the polling thread takes on each tick.
 */
package com.galdaro.gateway.single_fire;

import android.util.Log;

import com.galdaro.gateway.single_fire.bean.List_single_fire_monitor;
import com.galdaro.gateway.single_fire.bean.Single_fire_monitor;

import java.util.ArrayList;
import java.util.List;

public class ClearIeeelisennerThread{
	public ClearIeeelisennerThread(final String Ieee,final List_single_fire_monitor s_fire_list){
		this.Ieee=Ieee;
		this.s_fire_list=s_fire_list;
		s_fire_tmp=new ArrayList<Single_fire_monitor>();
		synchronized(List_single_fire_monitor.class){
			s_fires=s_fire_list.getSingle_fire_monitor_list();
			if(s_fires!=null){
				// Matches are gathered first and removed afterwards, because removing during the
				// for-each would throw ConcurrentModificationException.
				for(Single_fire_monitor Single_fire_monitor:s_fires){			
					if(Single_fire_monitor.getAddr_ieee().equals(Ieee)){
						Log.v("Single_fire_monitor","存在这个对象 删除它");		
						s_fire_tmp.add(Single_fire_monitor);
					}
				}
			}else{
				return;
			}
			s_fire_list.Remov_Single_fire_monitor(s_fire_tmp);
			s_fire_tmp.clear();
			// s_fires is the shared list; only drop the local reference
			s_fire_tmp=null;
			s_fires=null;
		}
		
	}
	private String Ieee=null;
	private List<Single_fire_monitor> s_fires;
	private List_single_fire_monitor s_fire_list=null;
	private List<Single_fire_monitor> s_fire_tmp;

}
