/*
 * Registration dialog: on the positive button it checks the entered name and password, starts a
 * WebServiceThread in registration mode, and shows a spinner under a 30-second timeout. The
 * thread's answer goes to a private handler that ends the wait and then forwards a copy to the
 * handler the creator passed in. The timeout sends REGIST_TIME_OUT to that handler instead. A
 * check box toggles whether the password is shown as typed.
 */
package com.galdaro.gateway.register;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.Toast;

import com.galdaro.smarthome.anypad.R;

import java.util.Timer;
import java.util.TimerTask;

public class RegisteDialog extends AlertDialog implements DialogInterface.OnClickListener{

	private View view;
	private EditText etUserName;
	private EditText etPassword;
	private CheckBox ckShowPassword;
	private String password = "";
	private String userName = "";
	private ProgressDialog pd;
	private Context context;
	private TimerTask timeOut;
	private Timer timer;
	/**
	 * The creating screen's handler, which receives every outcome as a LogintState ordinal.
	 */
	private Handler handler;

	protected RegisteDialog(Context context, Handler handler) {
		super(context);
		this.context = context;
		this.handler = handler;
	}

	private void initView(){
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); //始终隐藏软键盘
		// Both buttons route to onClick below; only the positive one does any work.
		setButton(AlertDialog.BUTTON_POSITIVE, "注册", this);
		setButton(AlertDialog.BUTTON_NEGATIVE, "取消", this);
		view = getLayoutInflater().inflate(R.layout.dialog_regist, null);
		setView(view);
		
		pd = new ProgressDialog(context);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage("注册中，请稍后……");
		pd.setCancelable(false);
		
		etUserName = (EditText) view.findViewById(R.id.regist_user_name);
		etPassword = (EditText) view.findViewById(R.id.regist_password);
		ckShowPassword = (CheckBox) view.findViewById(R.id.regist_show_password);
		
		// Checked shows the password as typed; unchecked masks it again.
		ckShowPassword.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					etPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				} else {
					etPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
			}
		});		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The buttons and view must be set before AlertDialog's onCreate installs its content, so
		// initView runs first.
		initView();
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			password = etPassword.getText().toString();
			userName = etUserName.getText().toString();
			// Only code 0 starts registration; any other code just shows a toast.
			switch (Utils.inputValidCheck(userName, password)) {
			case 0:
				//register
				if (handler != null) {
					// the answer ends the wait before it goes on to the screen's handler
					WebServiceThread thread = new WebServiceThread(userName, password, false, new Handler() {
						// Created on the main thread inside onClick, so this handler runs there.
						@Override
						public void handleMessage(Message msg) {
							timeOut.cancel();
							timer.cancel();
							pd.dismiss();
							// A copy is sent because the received message is still in use by its
							// own delivery and cannot be sent again.
							handler.sendMessage(Message.obtain(msg));
						}
					});
					thread.start();
				}
				
				pd.show();
				
				// Clears an earlier attempt's timeout and timer before starting a new one.
				if (timeOut != null) {
					timeOut.cancel();
				}
				if (timer != null) {
					timer.cancel();
				}
				timeOut = null;
				timeOut = new TimerTask() {
					@Override
					public void run() {
						timeOut.cancel();
						// Cancelling the timer ends its background thread after this single run.
						timer.cancel();
						pd.dismiss();
						if (handler != null) {
							handler.sendEmptyMessage(LoginActivity.LogintState.REGIST_TIME_OUT.ordinal());
						}
					}
				};
				
				timer = new Timer();
				// Fires once after 30000 ms unless the server's answer cancels it first.
				timer.schedule(timeOut, 30000);
				
				break;
			case 1:
				//user name is empty
				Toast.makeText(context, "用户名不能为空", Toast.LENGTH_SHORT).show();
				break;
			case 2:
				//user name is invalid
				Toast.makeText(context, "用户名错误，确保有字母和数字组成，限制在6-20个字符", Toast.LENGTH_SHORT).show();
				break;
			case 3:
				//password is empty
				Toast.makeText(context, "密码不能为空", Toast.LENGTH_SHORT).show();
				break;
			case 4:
				//password is invalid
				Toast.makeText(context, "密码中有非法字符,,请重新输入。", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
			break;
			
		default:
			break;
		}
	}
}
