/*
 * Keeps one process-wide registry, keyed by OutputThread, of each connection's last-activity time
 * and its paired InputThread. Every method is synchronized on the single instance, so the two maps
 * are always updated together.
 */
package com.galdaro.gateway.tcp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class OutputThreadMap {
	/**
	 * Created lazily by getInstance and never replaced.
	 */
	private static OutputThreadMap inputThreadMap;
	private HashMap<OutputThread, Long> map;
	private HashMap<OutputThread, InputThread> mapInput;

	public static synchronized OutputThreadMap getInstance() {
		if (inputThreadMap == null) {
			inputThreadMap = new OutputThreadMap();
		}
		return inputThreadMap;
	}

	private OutputThreadMap() {
		map = new HashMap<OutputThread, Long>();
		mapInput = new HashMap<OutputThread, InputThread>();
	}

	public synchronized void add(Long value, OutputThread out, InputThread in) {
		map.put(out, value);
		mapInput.put(out, in);
	}

	/**
	 * Stops the paired input loop before dropping both entries.
	 */
	public synchronized void remove(OutputThread out) {
		if (mapInput.get(out) !=null){
			mapInput.get(out).setStart(false);
		}
		map.remove(out);
		mapInput.remove(out);
	}

	/**
	 * Closes only the first connection whose key matches. jujue ends in closeSocket, which calls
	 * remove on this same lock re-entrantly. That changes mapInput, and the break stops the
	 * iterator from going on.
	 */
	public synchronized void removeByKey(String key) {// 删除重号
		Iterator<OutputThread> it = mapInput.keySet().iterator();
		while (it.hasNext()) {
			OutputThread out = it.next();
			if (key.equals(mapInput.get(out).getKey())) {
				mapInput.get(out).jujue();// socket自动关闭
				break;
			}
		}
	}

	public synchronized Long getByOutputThread(OutputThread out) {
		return map.get(out);
	}

	/**
	 * Returns a copy, so callers can iterate without holding this lock.
	 */
	public synchronized List<OutputThread> getAll() {
		List<OutputThread> list = new ArrayList<OutputThread>();
		for (OutputThread value : map.keySet()) {
			list.add(value);
		}
		return list;
	}
}
