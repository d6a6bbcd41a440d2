/*
 * Sends a UID, MAC address and corID as a form POST to a UID management endpoint and parses the
 * JSON reply into a state enum. The constructor may overwrite the shared endpoint address with
 * values read from SD card files. setUidInfo runs the request on a new thread, which stores the
 * reply body in retInfo. If the body is non-empty, that thread sends GET_SUCCESS to the handler;
 * httpGetUID sends GET_FAILURE when an exception occurs. The caller should call getUidInfo only
 * after GET_SUCCESS, because retInfo is written by the worker thread and is unset before that.
 */
package com.galdaro.smarthome.anypad;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.galdaro.gateway.sdcardWR.Sdcardrw;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpUID {
	
	private String retInfo;
	private Handler handler;
	private Sdcardrw file_data;
	/**
	 * Static, so an override made by any constructor applies to every instance and to later calls.
	 */
	public static String HTTP_ADDR = "http://127.0.0.1:8081/UIDAutoManage/UIDAutoManage"; 
	public HttpUID(Handler mhandler,Context context){
		handler = mhandler;
		file_data=new Sdcardrw();
		file_data.init(context);

		// Server address and port may be overridden by files on the SD card
		if(file_data.readSDFile("MyHttpPortfile")==null){
			if(file_data.readSDFile("MyHttpIPfile")!=null){
				HTTP_ADDR ="http://"+file_data.readSDFile("MyHttpIPfile")+"/UIDAutoManage/UIDAutoManage";
				Log.e("HttpUID", HTTP_ADDR);
			}
		}else if(file_data.readSDFile("MyHttpIPfile")!=null){
			HTTP_ADDR ="http://"+file_data.readSDFile("MyHttpIPfile")+file_data.readSDFile("MyHttpPortfile")+"/UIDAutoManage/UIDAutoManage";
			Log.e("HttpUID", HTTP_ADDR);
		}
	}
	
	/**
	 * Matched by exact name against the reply's retState in getUidInfo.
	 */
	public enum GetState{
		ALLOC_SUCCESS,
		ALLOC_EMPTY,
		ALLOC_INVALID_MAC,
		ALLOC_INVALID_CORID,
		ALLOC_SQL_EXCEPTION,
		
		UPDATE_INVALID_MAC,
		UPDATE_INVALID_CORID,
		UPDATE_INVALID_UID,
		UPDATE_SUCCESS,
		UPDATE_USING,
		UPDATE_NOT_EXIST,
		UPDATE_SQL_EXCEPTION
	}
	
	public class GetUIDInfo{
		public GetState retState;
		public String retUID;
		public String errInfo;		
	}
	
	private class HttpThread implements Runnable{
		private String uid;
		private String mac;
		private String cor;
		
		public HttpThread(String uid, String mac, String cor) {
			this.cor = cor;
			this.mac = mac;
			this.uid = uid;
		}
		
		@Override
		public void run() {
			retInfo = httpGetUID(uid, mac, cor);
			// An empty reply means a non-200 status or a caught exception, so no success message
			// is sent. A non-200 status sends no message at all.
			if (!retInfo.equals("")) handler.sendEmptyMessage(NetworkSetActivity.HttpState.GET_SUCCESS.ordinal());
		}	
	}
	
	public void setUidInfo(String uid, String mac, String cor){
		new Thread(new HttpThread(uid, mac, cor)).start();
	}
	
	/**
	 * Returns null when a JSON key is missing or the text is not JSON. An unknown retState name
	 * makes valueOf throw IllegalArgumentException, which this method does not catch.
	 */
	public GetUIDInfo getUidInfo(){
		GetUIDInfo uidInfo;
		try{
			
			uidInfo = new GetUIDInfo();
			
			JSONObject json = new JSONObject(retInfo);
			uidInfo.retUID = json.getString("retUID");
			uidInfo.errInfo = json.getString("errInfo");
			String state = json.getString("retState");
			uidInfo.retState = GetState.valueOf(state);
		}catch (JSONException e) {
			uidInfo=null;
			e.printStackTrace();
		}		
		return uidInfo;
	}
	
	public String httpGetUID(String uid,String macAddr,String corID){
		

		DefaultHttpClient httpClient=new DefaultHttpClient();
		List<org.apache.http.NameValuePair> params=new ArrayList<org.apache.http.NameValuePair>();
		BasicNameValuePair bNameValuePairUID=new BasicNameValuePair("uid", uid);
		BasicNameValuePair bNameValuePairMac=new BasicNameValuePair("macAddr", macAddr);
		BasicNameValuePair bNameValuePairCor=new BasicNameValuePair("corID", corID);
		params.add(bNameValuePairUID);
		params.add(bNameValuePairMac);
		params.add(bNameValuePairCor);
		
		try{
			// The form body is encoded as GB2312, while readString decodes the reply as UTF-8.
			UrlEncodedFormEntity entity= new UrlEncodedFormEntity(params,"GB2312");
			HttpPost httppost=new HttpPost(HTTP_ADDR);
			httppost.setEntity(entity);
			HttpResponse response= httpClient.execute(httppost);
			
			// Only status 200 yields a body. Any other status falls through to the empty-string
			// return below.
			if(response.getStatusLine().getStatusCode()==200){
				InputStream inputStream=response.getEntity().getContent();
				try{
					return readString(inputStream);
				}finally{
					inputStream.close();
				}
			}
			
		}catch(ClientProtocolException e){
			e.printStackTrace();
			if(handler != null){
				handler.sendEmptyMessage(NetworkSetActivity.HttpState.GET_FAILURE.ordinal());
			}
		}catch(IOException e){
			e.printStackTrace();
			if(handler != null){
				handler.sendEmptyMessage(NetworkSetActivity.HttpState.GET_FAILURE.ordinal());
			}
		}catch(IllegalStateException e){
			e.printStackTrace();
			if(handler != null){
				handler.sendEmptyMessage(NetworkSetActivity.HttpState.GET_FAILURE.ordinal());
			}
		}
		catch(Exception e){
			e.printStackTrace();
			if(handler != null){
				handler.sendEmptyMessage(NetworkSetActivity.HttpState.GET_FAILURE.ordinal());
			}
		}
		finally{
			// Runs on every path, including after the successful return inside the try.
			httpClient.getConnectionManager().shutdown();
		}
		return "";
	}

	private static String readString(InputStream inputStream) throws Exception {
		// Copies the stream in chunks of up to 1024 bytes until read returns -1, then decodes all
		// the bytes at once.
		byte[] data = new byte[1024];
		int len;
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		while ((len = inputStream.read(data)) != -1) {
			outputStream.write(data, 0, len);
		}
		return new String(outputStream.toByteArray(), "UTF-8");
	}
}
