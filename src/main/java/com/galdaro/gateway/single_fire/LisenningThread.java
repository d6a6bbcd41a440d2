/*
 * Counts down each registered monitor once a second. When a monitor's time_remains has reached
 * zero, it sends a ZigBee command to that monitor's IEEE address and drops the monitor from the
 * shared list. Each tick sleeps outside the List_single_fire_monitor class lock, then does its
 * decrement, collection and removal under that lock, so a tick never overlaps
 * ClearIeeelisennerThread's removal.
 */
package com.galdaro.gateway.single_fire;

import com.galdaro.gateway.single_fire.bean.List_single_fire_monitor;
import com.galdaro.gateway.single_fire.bean.Single_fire_monitor;
import com.galdaro.gateway.zigbee.service.CtrlZigbeeService;

import java.util.ArrayList;
import java.util.List;

public class LisenningThread extends Thread{
	private  static int SINGLE_FIRE_LISENING_SLEEP_TIME=1*1000;
	private  static  int SINGLE_FIRE_FIND_SLEEP_TIME=2*1000;
	private List<Single_fire_monitor> s_fires;
	private List_single_fire_monitor s_fire_list=null;
	private List<Single_fire_monitor> s_fire_tmp;
	private int count=0;
	private CtrlZigbeeService czs;
	// 监听从线程
	public LisenningThread(final List_single_fire_monitor s_fire_list,CtrlZigbeeService czs) {
		super();
		this.s_fire_list=s_fire_list;
		this.czs=czs;
		s_fire_tmp=new ArrayList<Single_fire_monitor>();
	}
	@Override
	public void run() {
		while(true){
			try {
				while(true){				
					Thread.sleep(SINGLE_FIRE_LISENING_SLEEP_TIME);				
					synchronized(List_single_fire_monitor.class){
						count++;	
						s_fires=s_fire_list.getSingle_fire_monitor_list();
						if(s_fires==null){
							// A null list ends run(), and with it the thread, for good.
							return;
						}
						for(Single_fire_monitor Single_fire_monitor:s_fires){			
							// A monitor set to 2 is decremented on ticks one and two and expires
							// on tick three, about three seconds after it was added.
							if(Single_fire_monitor.time_remains>0){
								Single_fire_monitor.time_remains--;	
							}else{
								s_fire_tmp.add(Single_fire_monitor);
								czs.sendOther(-1, "ffff", "93","00",Single_fire_monitor.getAddr_ieee());							
							}
						}
						if(count==30){count=0;}
						if(s_fire_tmp.size()!=0){
							s_fire_list.Remov_Single_fire_monitor(s_fire_tmp);
							s_fire_tmp.clear();
						}
					}	
				}
			} catch (Exception e) {
				// Any exception, including an interrupt during sleep, is only printed, and the
				// outer loop restarts polling. Entries already collected stay in s_fire_tmp and
				// are removed on the next pass.
				e.printStackTrace();
			}
		}
	}

}
