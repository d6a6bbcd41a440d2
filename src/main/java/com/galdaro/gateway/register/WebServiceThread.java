/*
 * Background worker that sends a login or registration request to a SOAP user service and reports
 * the outcome to a Handler. run picks the call by isLogin and parses the reply with XMLParser. A
 * resultCode of 0 becomes a SUCCESS state and any other code a FAILURE state; the state's
 * LogintState ordinal is sent with the raw reply as obj. Both request methods send the same XML
 * message, holding the user name and Utils.md5 of the password.
 */
package com.galdaro.gateway.register;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.galdaro.gateway.Http.HttpWebService;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class WebServiceThread extends Thread {
	
	private final String TAG = "WebServiceThread";
	private Handler handler;
	/**
	 * true: login to server
	 */
	private boolean isLogin;
	private String userName;
	private String password;
	
	public WebServiceThread(String userName, String password, boolean isLogin, Handler handler) {
		this.userName = userName;
		this.password = password;
		this.isLogin = isLogin;
		this.handler = handler;
	}
	
	@Override
	public void run() {
		String retString = null;
		
		XMLParser xml = new XMLParser();
		WebResultInfo rInfo;
		
		if (isLogin) {
			//登录模式
			retString = loginUserInfo(userName, password);
		} else {
			//注册模式
			retString = registUserInfo(userName, password);
		}
			// No message is sent when there is no handler, when the call returned null, or when
			// parsing failed, so the caller's timeout is then the only outcome.
			if (handler != null) {
				if (retString != null) {
					rInfo = xml.xmlPrase(retString);
					if (rInfo != null) {
						Message message = new Message();
						// Example: a login reply with resultCode 0 sends what 3 (LOGIN_SUCCESS); a
						// registration reply with resultCode 1 sends 2 (REGIST_FAILURE).
						if (rInfo.resultCode == 0) {
							//登录成功
							message.what = (isLogin ? LoginActivity.LogintState.LOGIN_SUCCESS : LoginActivity.LogintState.REGIST_SUCCESS).ordinal();
						} else {
							//登录失败
							message.what = (isLogin ? LoginActivity.LogintState.LOGIN_FAILURE : LoginActivity.LogintState.REGIST_FAILURE).ordinal();
						}
						
						message.obj = retString;
						handler.sendMessage(message);
					}
				}
			}		
	}

	public String registUserInfo(String userName, String password) {
		String nameSpace = "http://service.userservice.example/";
		String methodName = "registUserInfo";
		// Only the host comes from HttpWebService.getHost; the path is fixed.
		String endPoint = "http://" + HttpWebService.getHost("MySoapIPfile") + "/appservice/services/userservice";
		String soapAction = "http://service.userservice.example/registUserInfo";
		String result = null;

		SoapObject rpc = new SoapObject(nameSpace, methodName);
		String parameter = "";
		parameter = "<msg><username>" + userName + "</username><password>" + Utils.md5(password) + "</password></msg>";
		//将参数传递给服务器
		rpc.addProperty("in0", parameter);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER10);
		envelope.bodyOut = rpc;
		envelope.dotNet = true;
		envelope.setOutputSoapObject(rpc);
		HttpTransportSE transport = new HttpTransportSE(endPoint);
		try {
			transport.call(soapAction, envelope);
			SoapObject object = (SoapObject) envelope.bodyIn;
			// The first property of the response body holds the reply text; any exception,
			// including a failed cast, leaves result null.
			result = object.getProperty(0).toString();
			Log.d(TAG, "SOAP result:" + result);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}

	public String loginUserInfo(String userName, String password) {
		String nameSpace = "http://service.userservice.example/";
		String methodName = "loginUserInfo";
		String endPoint = "http://" + HttpWebService.getHost("MySoapIPfile") + "/appservice/services/userservice";
		String result = null;

		SoapObject rpc = new SoapObject(nameSpace, methodName);
		String parameter = "";
		parameter = "<msg><username>" + userName + "</username><password>" + Utils.md5(password) + "</password></msg>";
		//将参数传递给服务器
		rpc.addProperty("in0", parameter);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER10);
		envelope.bodyOut = rpc;
		envelope.dotNet = true;
		envelope.setOutputSoapObject(rpc);
		HttpTransportSE transport = new HttpTransportSE(endPoint);
		try {
			// The SOAP action is the namespace plus the method name, the same form registUserInfo
			// writes out literally.
			transport.call(nameSpace + methodName, envelope);
			SoapObject object = (SoapObject) envelope.bodyIn;
			result = object.getProperty(0).toString();
			Log.d(TAG, "SOAP result:" + result);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
}
