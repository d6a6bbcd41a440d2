package com.ixdavo.uart;

//抽象类
public abstract class OnUartListener {
	/********************抽象方法***********************/
	public abstract void acceptData(String data);
	
}
