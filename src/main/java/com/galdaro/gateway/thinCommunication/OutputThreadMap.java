/*
 * Process-wide registry pairing each thin gateway id with its current writer and reader threads.
 * InputThread registers both when a gateway identifies itself, and other code sends to one id or
 * to all. All methods lock the same instance, and the lock is reentrant, so reconnectThinGw can
 * reach closeSocket, which calls back into getById and remove.
 */
package com.galdaro.gateway.thinCommunication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OutputThreadMap {

	private HashMap<Integer, OutputThread> outputMap;
	private HashMap<Integer, InputThread> inputMap;
	private OutputThreadMap () {
		outputMap = new HashMap<Integer, OutputThread>();
		inputMap = new HashMap<Integer, InputThread>();
	}
	
	private static OutputThreadMap instance = null;
	public static synchronized OutputThreadMap getInstance() {
		if (instance == null){
			instance = new OutputThreadMap();
		}
		return instance;
	}
	
	/**
	 * Replaces any earlier pair for the id without stopping it.
	 */
	public synchronized void add(Integer id, OutputThread out, InputThread in) {
		outputMap.put(id, out);
		inputMap.put(id, in);
	}
	
	/**
	 * Clearing the reader's start flag lets its run loop end and close the socket itself.
	 */
	public synchronized void remove(Integer id) {
		InputThread in = inputMap.get(id);
		if (in != null) {
			in.setStart(false);
		}
		outputMap.remove(id);
		inputMap.remove(id);
	}
	
	public synchronized OutputThread getById(Integer id) {
		return outputMap.get(id);
	}
	
	/**
	 * Returns a copy, so callers may iterate while the map changes.
	 */
	public synchronized List<OutputThread> getAll() {
		List<OutputThread> list = new ArrayList<OutputThread>();
		for (Map.Entry<Integer, OutputThread> entry : outputMap.entrySet()) {
			list.add(entry.getValue());
		}
		return list;
	}

	/**
	 * An id of -1 sends the message to every registered writer; an unknown id is ignored.
	 */
	public synchronized void sendMsg(Integer id, String msg) {
		if (id == -1) {
			List<OutputThread> list = getAll();
			for (OutputThread o : list) {
				o.setMessage(msg);
			}
		} else {
			OutputThread out = getById(id);
			if (out != null) {
				out.setMessage(msg);
			}
		}
	}

	/**
	 * Closing the reader's socket also stops its writer and drops both entries, so the gateway
	 * must connect and register again.
	 */
	public synchronized void reconnectThinGw(Integer id) {
		if (id != -1) {
			InputThread in = inputMap.get(id);
			if (in != null) {
				in.closeSocket();
			}
		}
	}
}
