/*
 * Serializable room row holding an id, a name and an ordering text; toString returns the name.
 */
package com.galdaro.gateway.bean;

import java.io.Serializable;

public class RoomBean implements Serializable {

	private static final long serialVersionUID = 6120453218762409934L;
	private int room_id;// 房间id
	private String roomName;// 房间名称
	/**
	 * roomOrder is text, not a number; the seeded default room stores "1".
	 */
	private String roomOrder;// 房间排序

	public int getRoom_id() {
		return room_id;
	}

	public void setRoom_id(int room_id) {
		this.room_id = room_id;
	}

	public String getRoomName() {
		return roomName;
	}

	public void setRoomName(String roomName) {
		this.roomName = roomName;
	}

	public String getRoomOrder() {
		return roomOrder;
	}

	public void setRoomOrder(String roomOrder) {
		this.roomOrder = roomOrder;
	}

	/**
	 * The name, so spinners and ArrayAdapters show it.
	 */
	@Override
	public String toString() {
		// Returns null when roomName was never set.
		return roomName;
	}
}
