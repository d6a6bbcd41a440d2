/*
 * Login screen that pre-fills the phone number and AES-decrypted password from the "account"
 * config entry. Pressing login starts a background thread that checks the inputs, stores the
 * credentials AES-encrypted, checks the network and calls HttpWebService.login. Each outcome
 * reaches the UI-thread handler as a message whose what is an AddState ordinal. On success it
 * marks the device as able to log in, sets NetworkSetActivity.getinfo_state, restarts the MQTT
 * thread and opens AutoBackup. The register and forgot-password buttons open portal pages in a
 * browser.
 */
package com.galdaro.smarthome.anypad;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galdaro.gateway.Http.EncryptUtil;
import com.galdaro.gateway.Http.HttpWebService;
import com.galdaro.gateway.sdcardWR.Sdcardrw;
import com.galdaro.gateway.tcp.ZTMQTT_Thread;
import com.galdaro.gateway.util.NetworkTool;

import org.json.JSONException;
import org.json.JSONObject;

public class Login_Auto_Backup extends Activity implements View.OnClickListener {
	/**
	 * Static, so it outlives this activity; when false the password field starts empty. Only a
	 * successful login sets it here, to true.
	 */
	public static boolean password_show=true;
	private Sdcardrw file_data;
	private String themeID;
	private String data=null;
	private String account="";
	private String password="";
	private App app;
	private HttpWebService hws;
	/**
	 * Set by the login thread before each message and reset to ADD_HOLD by the handler after each
	 * one is handled.
	 */
	private AddState addState=AddState.ADD_HOLD;
	private ProgressDialog pd;
	private Button btn_login,btn_reg,btn_forget;
	private EditText et_user_name,et_password;
	private TextView text_hint;
	private Handler handler;
	private SharedPreferences sharedPreferences_canlogin;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		file_data = new Sdcardrw();
		file_data.init(this);
		themeID = file_data.readSDFile("Mythemefile");
		if (themeID == null) {
			setTheme(R.style.mystyle);
			setContentView(R.layout.activity_login_autobackup);
		} else if (themeID.equals("green")) {
			setTheme(R.style.mystyle);
			setContentView(R.layout.activity_login_autobackup);
		} else if (themeID.equals("blue")) {
			setTheme(R.style.mystyleBlue);
			setContentView(R.layout.activity_login_autobackup_blue);
		}
		app=(App)getApplication();
		// Mode 0 is MODE_PRIVATE; the "can_login" flag in this file is set after a successful
		// login.
		sharedPreferences_canlogin=app.getSharedPreferences("canlogin", 0);
		hws=new HttpWebService(app.getApplicationContext());			
		data=app.getDb().getConfiger("account");	
		// The stored value is JSON with Phone_number and an encrypted password. A parse or decrypt
		// failure is only printed, and whatever fields were read before it stay filled.
		if(data!=null&&!data.equals("")){
			try {
				JSONObject jsonbject = new JSONObject(data);
				account = jsonbject.getString("Phone_number");
				password = EncryptUtil
						.aesDecrypt(jsonbject.getString("password"),
								"YOUR_AES_KEY_16B");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		pd=new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage("正在登陆，请稍后……");
		// Not cancelable, so only the handler's success, failure and no-network cases close the
		// spinner.
		pd.setCancelable(false);
		this.findViewById(R.id.btn_dev_info_exit).setOnClickListener(this);
		text_hint=(TextView) findViewById(R.id.text_hint);
		et_user_name=(EditText) findViewById(R.id.et_user_name);
		et_password=(EditText) findViewById(R.id.et_password);
		btn_login=(Button) findViewById(R.id.btn_login);
		btn_reg=(Button) findViewById(R.id.btn_reg);
		btn_forget=(Button) findViewById(R.id.forget_pw);
		btn_login.setOnClickListener(this);
		btn_reg.setOnClickListener(this);
		btn_forget.setOnClickListener(this);
		et_user_name.setText(account);
		
		if (password_show) {
			et_password.setText(password);
		}else{
			et_password.setText("");
		}
		// Created on the UI thread in onCreate so the login thread can hand results back here,
		// since views and dialogs may only be touched on the main thread.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				// Converts what back to the enum. This works because every message is sent as some
				// AddState's ordinal().
				AddState a=AddState.values()[msg.what];
				switch (a) {
				case ADD_SUCCESS:
					pd.dismiss();
					Toast.makeText(app, "登陆成功",
							Toast.LENGTH_SHORT).show();
					
					break;
				case ADD_FAILURE:
					pd.dismiss();
					Toast.makeText(app, "登陆失败,请检查账号密码是否正确",
							Toast.LENGTH_LONG).show();
					et_password.setText("");
					break;
				case ADD_LOGIN:
					pd.show();
					
					break;
				// Empty-field cases only set the hint text; the spinner was never shown for them,
				// so there is nothing to dismiss.
				case ACCOUNT_NULL:
					text_hint.setText("账户不能为空");
					break;
				case NETWORK_NOT:
					pd.dismiss();
					Toast.makeText(app, "网络未连接",
							Toast.LENGTH_LONG).show();
					break;
				case  PASSWORD_NULL:
					text_hint.setText("密码不能为空");
					break;
				default:
					break;
				}
				addState=AddState.ADD_HOLD;
			};
		};
		
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_dev_info_exit:
			finish();
			break;
		case R.id.btn_reg:
			// The portal host comes from HttpWebService.getHost("MyPortalIPfile"), and the page
			// opens through a VIEW intent.
			Uri uri=Uri.parse("http://" + HttpWebService.getHost("MyPortalIPfile") + "/Portal/Pages/User_register.aspx");
			Intent i=new Intent("android.intent.action.VIEW",uri);
			startActivity(i);
			
			break;
		case R.id.forget_pw:
			Uri uri1=Uri.parse("http://" + HttpWebService.getHost("MyPortalIPfile") + "/Portal/Pages/Forget_Password.aspx");
			Intent i1=new Intent("android.intent.action.VIEW", uri1);
			startActivity(i1);
			break;
		case R.id.btn_login:
			new Thread(new Runnable() {
				@Override
				public void run() {
					// These locals shadow the fields, so the values typed now are the ones used,
					// not the pre-filled ones.
					final String account=et_user_name.getText().toString();
					final String password=et_password.getText().toString();
					if (account.equals("")) {
						addState=AddState.ACCOUNT_NULL;
						handler.sendEmptyMessage(AddState.ACCOUNT_NULL.ordinal());
					}else if (password.equals("")) {
						addState=AddState.PASSWORD_NULL;
						handler.sendEmptyMessage(AddState.PASSWORD_NULL.ordinal());
					}
					else {
						try {
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("account",account);
							jsonObject.put("Phone_number",account);
							jsonObject.put("password", EncryptUtil.aesEncrypt(password, "YOUR_AES_KEY_16B"));
							// Credentials are saved before the network check, so the next visit
							// pre-fills them even if this login fails.
							app.getDb().setConfiger("account", jsonObject);
						    addState=AddState.ADD_LOGIN;
							// Shows the spinner before the blocking network call below.
							handler.sendEmptyMessage(AddState.ADD_LOGIN.ordinal());
							
							if (NetworkTool.isNetworkConnected( app
									.getApplicationContext())) {
								// login runs synchronously on this background thread; a false
								// return is reported as ADD_FAILURE, which also clears the
								// password field.
								if (hws.login(account, password)) {
									addState=AddState.ADD_SUCCESS;
									handler.sendEmptyMessage(AddState.ADD_SUCCESS.ordinal());
									password_show=true;
									SharedPreferences.Editor editor=sharedPreferences_canlogin.edit();
									editor.putBoolean("can_login", true);
									// commit writes the flag synchronously before the screen
									// changes.
									editor.commit();
									NetworkSetActivity.getinfo_state=true;
									ZTMQTT_Thread.Restart_the_Thread();
									// Finishes this screen, then opens AutoBackup with slide_up_in
									// as both the enter and exit animation.
									Login_Auto_Backup.this.finish();								
									Intent intent=new Intent(Login_Auto_Backup.this, AutoBackup.class);
									startActivity(intent);
									overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_in);
								} else {
									addState=AddState.ADD_FAILURE;
									handler.sendEmptyMessage(AddState.ADD_FAILURE.ordinal());
								} 
							} else {
								addState=AddState.NETWORK_NOT;
								handler.sendEmptyMessage(AddState.NETWORK_NOT.ordinal());
							}
						} catch (JSONException e1) {
							e1.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}).start();
			break;
		default:
			break;
		}
	}
	 /**
	  * The ordinals double as handler message codes; ADD_HOLD is the idle value that every handled
	  * message restores.
	  */
	 private enum AddState{
	    	ADD_HOLD,ADD_SUCCESS,ADD_FAILURE,ADD_LOGIN,ACCOUNT_NULL,PASSWORD_NULL,NETWORK_NOT
	    }
}
