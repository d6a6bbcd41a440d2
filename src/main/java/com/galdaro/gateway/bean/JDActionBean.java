/*
 * Serializable record of one action: an id, a name and the id of the type it belongs to, read and
 * written through plain accessors.
 */
package com.galdaro.gateway.bean;

import java.io.Serializable;

public class JDActionBean implements Serializable{

	private static final long serialVersionUID = -4593318683186783391L;
	private int jdActionId;
	private String actionName;
	private int jdTypeId;

	public int getJdActionId() {
		return jdActionId;
	}

	public void setJdActionId(int jdActionId) {
		this.jdActionId = jdActionId;
	}

	public String getActionName() {
		return actionName;
	}

	public void setActionName(String actionName) {
		this.actionName = actionName;
	}

	public int getJdTypeId() {
		return jdTypeId;
	}

	public void setJdTypeId(int jdTypeId) {
		this.jdTypeId = jdTypeId;
	}

	/**
	 * Shows just the action name, which is null until setActionName is called.
	 */
	@Override
	public String toString() {
		return actionName;
	}

}
