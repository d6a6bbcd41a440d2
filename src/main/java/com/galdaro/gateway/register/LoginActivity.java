/*
 * Sign-in screen: it fills the name, password and check boxes from the userInfo preferences,
 * checks input on the login button, and starts a WebServiceThread in login mode while a spinner
 * and a 30-second timeout run. The thread, the timer and RegisteDialog all report back through
 * webHandler, each sending a LogintState ordinal in Message.what. The handler either shows a toast
 * or, on login success, saves the preferences and opens MainActivity. If auto-run was saved as
 * checked, login starts as soon as the screen is created.
 */
package com.galdaro.gateway.register;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.galdaro.smarthome.anypad.MainActivity;
import com.galdaro.smarthome.anypad.R;

import java.util.Timer;
import java.util.TimerTask;

public class LoginActivity extends Activity implements OnClickListener{
	/**
	 * 注册与登录的结果状态，以Message.what的形式发送给登录界面
	 */
	public enum LogintState {
		REGIST_SUCCESS, REGIST_TIME_OUT, REGIST_FAILURE,LOGIN_SUCCESS, LOGIN_TIME_OUT, LOGIN_FAILURE
	}
	
	private static final String TAG = "MainActivity";
	
	private Button btnLogin;
	private Button btnRegist;
	private CheckBox ckAutoRun;
	private CheckBox ckRemember;
	private EditText etUserName;
	private EditText etPassword;
	
	/**
	 * Both are read from the fields on each login press and reused by webHandler when it saves
	 * preferences on success.
	 */
	private String password = "";
	private String userName = "";
	
	/**
	 * Opened in initData; holds the keys isRemember, isAutoRun, userName and password.
	 */
	private SharedPreferences userInfo;
	
	//登录进度提示对话框
	private ProgressDialog pd;
	/**
	 * The pending login timeout, replaced on each login press and cancelled when a login answer
	 * arrives.
	 */
	private TimerTask timeOut;
	private Timer timer;
	
	/**
	 * Built with no Looper on the thread constructing the activity, so its messages run on the
	 * main thread.
	 */
	private Handler webHandler = new Handler() {
		@SuppressLint("HandlerLeak")
		@Override
		public void handleMessage(Message msg) {
			// what must be a LogintState ordinal; for example, 4 selects LOGIN_TIME_OUT, and a
			// value outside 0 to 5 throws.
			LogintState state = LogintState.values()[msg.what];
			switch (state) {

			case REGIST_TIME_OUT:
				Toast.makeText(getApplication(), "注册超时", Toast.LENGTH_SHORT).show();
				break;

			case REGIST_SUCCESS:
				Toast.makeText(getApplication(), "注册成功", Toast.LENGTH_SHORT).show();
				break;
				
			// Falls through, so a registration failure also cancels the login timeout, dismisses
			// the login spinner and shows the reply.
			case REGIST_FAILURE:

			case LOGIN_FAILURE:
				if (timeOut != null) {
					timeOut.cancel();
				}
				pd.dismiss();
				// obj is the raw XML reply string that WebServiceThread attached.
				Toast.makeText(getApplication(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;

			case LOGIN_SUCCESS:
				
				if (timeOut != null) {
					timeOut.cancel();
				}
				
				pd.dismiss();
				
				//登录成功
				Editor mEditor = userInfo.edit();
				mEditor.putBoolean("isRemember", ckRemember.isChecked());
				mEditor.putBoolean("isAutoRun", ckAutoRun.isChecked());
				mEditor.putString("userName", userName);
				// Kept only for the remembered or automatic sign-in that reads it back.
				mEditor.putString("password", ckRemember.isChecked() || ckAutoRun.isChecked() ? password : "");
				// commit writes synchronously, so the values are stored before this screen
				// finishes.
				mEditor.commit();
				
				startMainAcitivity();
				
				break;
			case LOGIN_TIME_OUT:
				//登录超时
				Toast.makeText(getApplication(), "登录超时", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); //去掉标题栏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_login);
		
		initView();
		initData();
	}

	private void initView() {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); //始终隐藏软键盘
		
		btnLogin = (Button) findViewById(R.id.btn_login);
		btnRegist = (Button) findViewById(R.id.btn_reg);
		btnLogin.setOnClickListener(this);
		btnRegist.setOnClickListener(this);
		
		etUserName = (EditText) findViewById(R.id.et_user_name);
		etUserName.setInputType(InputType.TYPE_CLASS_PHONE);  //measure input number.
		etPassword = (EditText) findViewById(R.id.et_password);
		etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);  //enter password.
		ckAutoRun = (CheckBox) findViewById(R.id.ck_auto_run);
		ckRemember = (CheckBox) findViewById(R.id.ck_remember);
		
		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage("连接服务器，请稍后……");
		pd.setCancelable(false);
	}

	@SuppressLint("NewApi")
	private void initData() {
		/*
		 * load user's info from configure file store.
		 */
		userInfo = getSharedPreferences("userInfo", MODE_PRIVATE);
		// The check boxes are restored first because the steps below branch on them.
		ckAutoRun.setChecked(userInfo.getBoolean("isAutoRun", false));
		ckRemember.setChecked(userInfo.getBoolean("isRemember", false));
		etUserName.setText(userInfo.getString("userName", ""));
		etPassword.setText(userInfo.getString("password", ""));
		
		// Auto login runs before the password may be cleared below, so it uses the stored password
		// even when remember is off.
		if (ckAutoRun.isChecked()) {
			btnLogin.callOnClick();
		}
		
		if (!ckRemember.isChecked()) {
			etPassword.setText("");
		}
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_login:			
			password = etPassword.getText().toString();
			userName = etUserName.getText().toString();
			// Only code 0 starts a login; each other code just shows its own toast.
			switch (Utils.inputValidCheck(userName, password)) {
			case 0:
				// true selects login mode; the answer comes back through webHandler.
				WebServiceThread loginThread = new WebServiceThread(userName, password, true, webHandler);
				loginThread.start();
				
				pd.show();
				
				// Drops the timeout from an earlier press so that only the newest attempt can time
				// out.
				if (timeOut != null) {
					timeOut.cancel();
				}
				timeOut = null;
				timeOut = new TimerTask() {
					@Override
					public void run() {
						timeOut.cancel();
						pd.dismiss();
						if (webHandler != null) {
							// Runs on the timer thread, so the timeout is posted to be shown on
							// the main thread.
							webHandler.sendEmptyMessage(LogintState.LOGIN_TIME_OUT.ordinal());
						}
					}
				};
				
				// Each Timer owns a background thread, so the old one is stopped before a new one
				// is made.
				if (timer != null) {
					timer.cancel();
				}
				timer = new Timer();
				// Fires once, 30000 ms (30 s) after the press, unless a login answer cancels it
				// first.
				timer.schedule(timeOut, 30000);

				break;
			case 1:
				//user name is empty
				Toast.makeText(this, "用户名不能为空", Toast.LENGTH_SHORT).show();
				break;
			case 2:
				//user name is invalid
				Toast.makeText(this, "用户名错误，确保有字母和数字组成，限制在6-20个字符", Toast.LENGTH_SHORT).show();
				break;
			case 3:
				//password is empty
				Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
				break;
			case 4:
				//password is invalid
				Toast.makeText(this, "密码中有非法字符,,请重新输入。", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
			break;

		case R.id.btn_reg:
			// The dialog gets this screen's handler, so its results reach the same switch.
			RegisteDialog regDialog = new RegisteDialog(this, webHandler);
			regDialog.show();		
			break;
		
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Stops a pending timeout from firing after the screen is gone.
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
    private void startMainAcitivity() {
        // finish removes this screen, so Back from the main screen does not return to login.
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
        
       Toast.makeText(this, "我成功登陆了", Toast.LENGTH_SHORT).show();        
    }
	
}
