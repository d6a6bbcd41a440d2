/*
 * Builds the settings screen and sends each tapped row to its management screen, password prompt
 * or activity. onCreateView reads a theme flag and a focus flag from Sdcardrw to choose one of
 * four layouts, then initView makes every row call onClick. Most rows open a fragment through
 * app.getMain().showFragment or start an activity, and four of them first ask for a password taken
 * from app.getDb().getSafe(). The auto-backup row runs a login on a worker thread and posts
 * AddState ordinals to the handler, which shows or dismisses the shared progress dialog pd and
 * shows toasts.
 */
package com.galdaro.smarthome.anypad;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.galdaro.gateway.Http.EncryptUtil;
import com.galdaro.gateway.Http.HttpWebService;
import com.galdaro.gateway.sdcardWR.Sdcardrw;
import com.galdaro.gateway.simply.mode.AddForThingateway;
import com.galdaro.gateway.util.NetworkTool;
import com.galdaro.gateway.util.ShowMsg;

import org.json.JSONObject;

public class FragmentOfSet extends Fragment implements View.OnClickListener{

	private App app;	
	/**
	 * Constants travel to the handler as their ordinal in Message.what and are turned back with
	 * values(), so ADD_HOLD is 0, ADD_LOGIN is 4 and NETWORK_NOT is 5; any message sent to this
	 * handler must carry one of these ordinals.
	 */
	private enum AddState{ADD_HOLD,ADD_INIT,ADD_SUCCESS,ADD_FAILURE,ADD_LOGIN,NETWORK_NOT};	
	/**
	 * Written by the auto-backup worker thread before each message it posts, and put back to
	 * ADD_HOLD by the handler after every message.
	 */
	private AddState addState = AddState.ADD_HOLD;
	/**
	 * Created in onCreateView; the handler shows it on ADD_LOGIN and dismisses it on success,
	 * failure or no network.
	 */
	private ProgressDialog pd;
	private SharedPreferences sharedPreferences_canlogin;
	private View v;
	/**
	 * Refilled from getSafe() on each password-gated click: index 2 checks the gateway and network
	 * rows, index 0 checks the safe and debug rows.
	 */
	private String[] strs = null;
	private Sdcardrw file_data;
	private String themeID;
	private String FocuseID;
	private ScrollView scrview;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The stored theme and focus flags decide which layout is inflated; a null read is handled
		// like a missing setting.
		file_data = new Sdcardrw();
		file_data.init(this.getActivity().getApplicationContext());
		themeID = file_data.readSDFile("Mythemefile");
		FocuseID = file_data.readSDFile("MyFocusefile");
		// A null or "green" theme uses fragment_set, "blue" uses fragment_set_blue, and a focus
		// value of "open" picks the _focuse variant; for example, theme "blue" with focus "open"
		// inflates fragment_set_blue_focuse.
		if(themeID ==null)    //themeID不存在时
		{
			if(FocuseID ==null )  //FocuseID不存在时
			{
				 v = inflater.inflate(R.layout.fragment_set, container, false);
			}
			else if(FocuseID.equals("close"))
			{
				 v = inflater.inflate(R.layout.fragment_set, container, false);
			}
			else if(FocuseID.equals("open"))
			{
				 v = inflater.inflate(R.layout.fragment_set_focuse, container, false);
			}
		}
		else if(themeID.equals("green"))  //themeID值为绿色时
		{
			if(FocuseID == null)
			{
				v = inflater.inflate(R.layout.fragment_set, container, false);
			}
			else if(FocuseID.equals("close"))
			{
				v = inflater.inflate(R.layout.fragment_set, container, false);
			}
			else if(FocuseID.equals("open"))
			{
				v = inflater.inflate(R.layout.fragment_set_focuse, container, false);
			}
			
		}
		else if(themeID.equals("blue"))  //themeID值为蓝色时
		{
			if(FocuseID ==null)
			{
				v = inflater.inflate(R.layout.fragment_set_blue, container, false);
			}
			else if(FocuseID.equals("close"))
			{
				v = inflater.inflate(R.layout.fragment_set_blue, container, false);
			}
			else if(FocuseID.equals("open"))
			{
				v = inflater.inflate(R.layout.fragment_set_blue_focuse, container, false);
			}
		}
		
		app = (App)getActivity().getApplication();		
		// Mode 0 is Context.MODE_PRIVATE; the auto-backup thread writes can_login into this file
		// after a successful login.
		sharedPreferences_canlogin = app.getSharedPreferences("canlogin", 0);
		// Must run after inflation, because initView looks up every row inside v.
		initView(v);		
		// Built here but shown only by the handler; because it cannot be cancelled, it stays on
		// screen until a later state message dismisses it.
		pd = new ProgressDialog(getActivity());
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage("正在登陆，请稍后……");
		pd.setCancelable(false);	
		return v;
	}
	/**
	 * Each layout variant must contain all of these ids, since every findViewById result is used
	 * without a null check; each row is routed to this fragment's onClick.
	 */
	private void initView(View v) {
		RelativeLayout rlDev = (RelativeLayout)v.findViewById(R.id.rl_dev);
		rlDev.setClickable(true);
		rlDev.setOnClickListener(this);
		//manage jd	
		RelativeLayout rlJd = (RelativeLayout)v.findViewById(R.id.rl_jd);
		rlJd.setClickable(true);
		rlJd.setOnClickListener(this);
		//manage scene
		RelativeLayout rlScene = (RelativeLayout)v.findViewById(R.id.rl_scene);
		rlScene.setClickable(true);
		rlScene.setOnClickListener(this);
		//manage room
		RelativeLayout rlRoom = (RelativeLayout)v.findViewById(R.id.rl_room);
		rlRoom.setClickable(true);
		rlRoom.setOnClickListener(this);
		//设置子网关
		RelativeLayout rlThinGatway = (RelativeLayout)v.findViewById(R.id.rl_thin_gateway);
		rlThinGatway.setClickable(true);
		rlThinGatway.setOnClickListener(this);		
		//添加子网关
		RelativeLayout rlAddThinGatway = (RelativeLayout)v.findViewById(R.id.rl_add_thin_gateway);
		rlAddThinGatway.setClickable(true);
		rlAddThinGatway.setOnClickListener(this);
		//manage gateway
		RelativeLayout rlGatway = (RelativeLayout)v.findViewById(R.id.rl_gateway);
		rlGatway.setClickable(true);
		rlGatway.setOnClickListener(this);
		//netsetting
		RelativeLayout rlNetset = (RelativeLayout)v.findViewById(R.id.rl_netsetting);
		rlNetset.setClickable(true);
		rlNetset.setOnClickListener(this);
		//safe
		RelativeLayout rlSafe = (RelativeLayout)v.findViewById(R.id.rl_safe);
		rlSafe.setClickable(true);
		rlSafe.setOnClickListener(this);
		//factory debug
		RelativeLayout rlDebug = (RelativeLayout)v.findViewById(R.id.rl_debug);
		rlDebug.setClickable(true);
		rlDebug.setOnClickListener(this);		
		//about		
		RelativeLayout rlAbout = (RelativeLayout)v.findViewById(R.id.rl_about);
		rlAbout.setClickable(true);
		rlAbout.setOnClickListener(this);		
		//数据备份	
		RelativeLayout rlData = (RelativeLayout)v.findViewById(R.id.rl_data);
		rlData.setClickable(true);
		rlData.setOnClickListener(this);
		//客户端下载
		RelativeLayout rlClenit = (RelativeLayout)v.findViewById(R.id.rl_client);
		rlClenit.setClickable(true);
		rlClenit.setOnClickListener(this);
		//网关信息反馈
		RelativeLayout rlSuggest = (RelativeLayout)v.findViewById(R.id.info_gateway_tiaoshi);
		rlSuggest.setClickable(true);
		rlSuggest.setOnClickListener(this);
		//网关更换主题
		RelativeLayout rlTheme = (RelativeLayout)v.findViewById(R.id.info_gateway_zhuti);
		rlTheme.setClickable(true);
		rlTheme.setOnClickListener(this);
		//自动备份
		RelativeLayout rlAutoBackup = (RelativeLayout)v.findViewById(R.id.info_auto_backup);
		rlAutoBackup.setClickable(true);
		rlAutoBackup.setOnClickListener(this);	
		//在线下载
		RelativeLayout rlClenitdown = (RelativeLayout)v.findViewById(R.id.rl_clientdownload);
		rlClenitdown.setClickable(true);
		rlClenitdown.setOnClickListener(this);	
		
		// Lifting a finger on the scroll view sends message 338 to the main activity's
		// updatahandler, the same message every row click sends; returning false lets the
		// ScrollView still handle the scroll.
		scrview = (ScrollView)v.findViewById(R.id.f_set_scrollview);
		scrview.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP)
				{
					app.getMain().updatahandler.sendEmptyMessage(338);
				}
				return false;
			}
		});
		
	}
	@Override
	public void onClick(View v) {
		// Sent before the switch, so every tap on a row posts 338 whether or not a case below
		// matches.
		app.getMain().updatahandler.sendEmptyMessage(338);
		switch(v.getId()){			
		case R.id.rl_dev:
			ManageDev md = new ManageDev();
			app.getMain().showFragment(md);
			break;	
		case R.id.rl_jd:
			ManageJd mj = new ManageJd();
			app.getMain().showFragment(mj);
			break;	
		case R.id.rl_scene:
			ManageScene ms =new ManageScene(); 
			app.getMain().showFragment(ms);
			break;	
		case R.id.rl_room:
			ManageRoom mr =new ManageRoom(); 
			app.getMain().showFragment(mr);
			break;	
		case R.id.rl_data:
			// This intent variable is declared in this case; switch cases share one scope, so the
			// client, theme and about cases assign to it without declaring it again.
			Intent intent = new Intent(getActivity(),BackUpDataActivity.class);
			startActivity(intent);
			// The same slide_up_in animation is passed for both enter and exit.
			getActivity().overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_in);
			break;
		case R.id.rl_thin_gateway:
			ManageThinGateway mtg =new ManageThinGateway(); 
			app.getMain().showFragment(mtg);
			break;
		case R.id.rl_add_thin_gateway:
			Intent add_thin_gateway = new Intent(getActivity(),AddForThingateway.class);
			getActivity().startActivity(add_thin_gateway);
			break;
		case R.id.rl_gateway:
			// The expected password is read once, when the row is tapped, and captured as final;
			// the dialog compares the typed text with it by exact equals, so a match opens
			// ManageGateway and anything else shows password_error.
			strs = app.getDb().getSafe();
	 		final String pw = strs[2];
	 		final View layout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_input, null);
	 		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	 		builder.setView(layout);
			builder.setTitle("输入密码");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {			
				@Override
				public void onClick(DialogInterface dialog, int which) {
					EditText etUp = (EditText) layout.findViewById(R.id.et_input_password);
					String up = etUp.getText().toString();
					if(up != null){
						if(up.equals(pw)){	
						    ManageGateway mg = new ManageGateway();
						    app.getMain().showFragment(mg);
			            }
	    				else{
	    					ShowMsg.show(app, R.string.password_error);
	    				}
					}
				}
			});
			builder.setNegativeButton("取消", null);
			builder.show();			
			break;	
		case R.id.rl_netsetting:
			// Same prompt as the gateway row, also checked against index 2, but a match shows
			// NetworkSetActivity through showFragment.
			strs = app.getDb().getSafe();
	 		final String pwd = strs[2];	 		
	 		final View layoutnet = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_input, null);
	 		AlertDialog.Builder netbuilder = new AlertDialog.Builder(getActivity());
	 		netbuilder.setView(layoutnet);
			netbuilder.setTitle("输入密码");
			netbuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {			
				@Override
				public void onClick(DialogInterface dialog, int which) {
					EditText etUp = (EditText) layoutnet.findViewById(R.id.et_input_password);
					String up = etUp.getText().toString();
					if(up != null){
						if(up.equals(pwd)){
							NetworkSetActivity mg = new NetworkSetActivity();
						    app.getMain().showFragment(mg);
							
			            }
	    				else{
	    					ShowMsg.show(app, R.string.password_error);
	    				}
					}
				}
			});
			netbuilder.setNegativeButton("取消", null);
			netbuilder.show();		
			break;
		case R.id.rl_safe:
			// Checked against index 0; a match starts SafeActivity with the slide-up transition.
			strs = app.getDb().getSafe();
	 		final String safePwd = strs[0];
	 		final View layoutSafe = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_input, null);
	 		AlertDialog.Builder safeBuilder = new AlertDialog.Builder(getActivity());
	 		safeBuilder.setView(layoutSafe);
	 		safeBuilder.setTitle("输入密码");
	 		safeBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {			
	 						@Override
            public void onClick(DialogInterface dialog, int which) {
	 		    final	EditText etUp = (EditText) layoutSafe.findViewById(R.id.et_input_password);
		 		final String up = etUp.getText().toString();	
	    			if(up != null){
	    				if(up.equals(safePwd)){	 		
	 	    				Intent i =new Intent(getActivity(),SafeActivity.class);
	 		    			startActivity(i);	 		    		
	 		    			getActivity().overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_in);
	    				}
	    				else{
	    					ShowMsg.show(app, R.string.password_error);
	    				}
	    			}
		 		
		 	}
		});
		safeBuilder.setNegativeButton("取消", null);
		safeBuilder.show();		
		break;	
		case R.id.rl_debug:
			// Also checked against index 0; a match shows the FactoryDebug fragment.
			strs = app.getDb().getSafe();
	 		final String password = strs[0];	 		
	 		final View debugView =  LayoutInflater.from(getActivity()).inflate(R.layout.dialog_input, null);
	 		AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
	 		ab.setView(debugView);
	 		ab.setTitle("请输入密码");
	 		ab.setPositiveButton("确定", new DialogInterface.OnClickListener() {			
	 			@Override
	 			public void onClick(DialogInterface dialog, int which) {
	 				EditText etUp = (EditText) debugView.findViewById(R.id.et_input_password);
	 		    	String up = etUp.getText().toString();
	 		    	if(up.equals(password)){
	 		    		FactoryDebug fda =new FactoryDebug(); 
	 		    		app.getMain().showFragment(fda);
	 		    	}else{
						ShowMsg.show(app, R.string.password_error);
					}	 		
			    }
	 			
	 		});
	 		ab.setNegativeButton("取消", null);
	 		ab.show();				
			break;				
		case R.id.rl_client:
			intent = new Intent(getActivity(),ClientActivity.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_in);
			break;
		case R.id.rl_clientdownload:
			FragmentApk mg = new FragmentApk();
		    app.getMain().showFragment(mg);
			break;						
		case R.id.info_gateway_tiaoshi:
			FragmentBackingInfo suggestinfo = new FragmentBackingInfo();
			app.getMain().showFragment(suggestinfo);
			break;
		case R.id.info_gateway_zhuti:
			intent = new Intent(getActivity(),ThemeActivity.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_in);
			break;
		case R.id.info_auto_backup:
			// Set on the UI thread before the worker starts, so it is already true whichever
			// activity the thread goes on to open.
			Login_Auto_Backup.password_show = true;
			new Thread(){
				@Override
				public void run() {
					super.run();
					String account = null;
					String passwd = null;
	    			// The "account" configuration holds JSON with account and password fields; a
	    			// null value or a single space means no saved account, which sends the user
	    			// straight to Login_Auto_Backup.
	    			String data = app.getDb().getConfiger("account");
	    			if(data != null && !data.equals(" "))
	    			{
	    				// If the JSON cannot be parsed or decrypted, the exception is printed,
	    				// account and passwd stay null, and the login below still runs with those
	    				// values.
	    				try { 
					        JSONObject jsonbject = new JSONObject(data); //account password
					         account = jsonbject.getString("account");
					         passwd = EncryptUtil.aesDecrypt(jsonbject.getString("password"),"YOUR_AES_KEY_16B");
					    } catch (Exception e) {
					    	e.printStackTrace();
					    }
	    				HttpWebService hws = new HttpWebService(app.getApplicationContext());
						// ADD_LOGIN is posted before the network check, so the spinner appears
						// first and is then dismissed by whichever state follows.
						addState = AddState.ADD_LOGIN;
						handler.sendEmptyMessage(AddState.ADD_LOGIN.ordinal());
						// With no connection, no login is tried and the handler dismisses the
						// spinner and shows a toast.
						if(NetworkTool.isNetworkConnected(app.getApplicationContext())){
						
							if(hws.login(account, passwd)){	
								addState = AddState.ADD_SUCCESS;
								handler.sendEmptyMessage(AddState.ADD_SUCCESS.ordinal());
								// commit() writes can_login synchronously on this worker thread
								// before AutoBackup is started.
								SharedPreferences.Editor editor = sharedPreferences_canlogin.edit();
								editor.putBoolean("can_login", true);
								editor.commit();
																	
					    		Intent intent = new Intent(getActivity(),AutoBackup.class);
			    	    		startActivity(intent);
			    	    		getActivity().overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_in);
							}
							else{
								// A rejected login dismisses the spinner and then opens
								// Login_Auto_Backup, so the user can enter credentials again.
								addState = AddState.ADD_FAILURE;
								handler.sendEmptyMessage(AddState.ADD_FAILURE.ordinal());
								Intent intent = new Intent(getActivity(),Login_Auto_Backup.class);
			    	    		startActivity(intent);
			    	    		getActivity().overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_in);
							}	
			    		}else{    				
			    			addState = AddState.NETWORK_NOT;
			    			handler.sendEmptyMessage(AddState.NETWORK_NOT.ordinal());
			    		}
	    			}
	    			else
	    			{
	    				Intent intent = new Intent(getActivity(),Login_Auto_Backup.class);
	    	    		startActivity(intent);
	    	    		getActivity().overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_in);
	    			}	       			
				}
				
			}.start();
			break;
		case R.id.rl_about:
			intent = new Intent(getActivity(),AboutActivity.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_in);				
			break;			
		}				
	}
	/**
	 * Posts from the auto-backup worker run here, on the looper of the thread that constructs the
	 * fragment, so the dialog and toasts are touched only from that thread.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// A what value outside 0 to 5 would throw ArrayIndexOutOfBoundsException here.
			AddState as= AddState.values()[msg.what];
			switch (as) {
			case ADD_SUCCESS:
				pd.dismiss();
				Toast.makeText(app, "登陆成功", Toast.LENGTH_SHORT).show();
				break;
			case ADD_FAILURE:
				pd.dismiss();
				Toast.makeText(app, "登陆失败，请重试", Toast.LENGTH_LONG).show();
				break;
			case ADD_LOGIN:
				// Only shows the spinner; it stays up until a later ADD_SUCCESS, ADD_FAILURE or
				// NETWORK_NOT message dismisses it.
				pd.show();		
				break;
			case NETWORK_NOT:
				pd.dismiss();
				Toast.makeText(app, "网络未连接", Toast.LENGTH_LONG).show();
				break;
			// ADD_HOLD and ADD_INIT change nothing on screen.
			default:
				break;
			}
			// Runs for every message, so addState returns to ADD_HOLD after each state is handled.
			addState =  AddState.ADD_HOLD;
		};
	};
}
