/*
 * Lets the user pick an LED brightness with a seek bar and two daily times with hour and minute
 * wheels, and turn daily alarms on or off with a checkbox. Touching the seek bar sends one Zigbee
 * command, and releasing it sends the progress as a two-digit hex payload. When a wheel stops
 * scrolling, the handler writes HH:MM into whichever time field last reported a focus change
 * (foucs 1 or 2) and stores that field's time through DateUtil.getTimes. The confirm button
 * schedules or cancels two alarms tagged "$" and "$$", sends a command chosen by where the current
 * time falls, and saves all values. getData restores those values when the screen is created.
 */
package com.galdaro.smarthome.anypad;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;

import com.galdaro.gateway.alarm.service.AlarmService;
import com.galdaro.gateway.sdcardWR.Sdcardrw;
import com.galdaro.gateway.sqlite.SharedPreferencesData;
import com.galdaro.gateway.util.DateUtil;
import com.galdaro.gateway.util.ShowMsg;
import com.galdaro.gateway.util.StringUtil;
import com.galdaro.gateway.view.NumericWheelAdapter;
import com.galdaro.gateway.view.OnWheelChangedListener;
import com.galdaro.gateway.view.OnWheelScrollListener;
import com.galdaro.gateway.view.WheelView;
import com.galdaro.gateway.zigbee.service.CtrlZigbeeService;
import com.galdaro.gateway.zigbee.service.impl.CtrlZigbeeServiceImpl;

public class LedActivity extends Activity implements View.OnFocusChangeListener, View.OnClickListener{

	 // -----------------------ID------------------
	private SeekBar sb;
	private CheckBox cb;
	private Button btnSure, btnCancel;
	private EditText tvLedIn, tvLedOut;

	// ---------------------变量----------------
	private int value=0;
	private AlarmService alarm = new AlarmService();
	/**
	 * True while either wheel is being scrolled, so the change listener skips step-by-step reads
	 * and the scroll listener reads the final values instead.
	 */
	private boolean timeScrolled = false;
	private String themeID;
	private Sdcardrw file_data;

	/**
	 * 1 means the first time field is targeted and 2 the second, both set by onFocusChange; any
	 * other value makes the handler write nothing.
	 */
	private int foucs=0;
 

	private App app;

	private InputMethodManager imm;
 

     private CtrlZigbeeService czs = null;

    /**
     * Last hour (0..23) and minute (0..59) read from the wheels, consumed by the handler.
     */
    private int h,m;

	private SharedPreferencesData sp;

	/**
	 * The theme is applied before super.onCreate and before any layout is inflated, so the views
	 * pick up the chosen style.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		file_data = new Sdcardrw();
		file_data.init(LedActivity.this);
		themeID = file_data.readSDFile("Mythemefile");

		if (themeID == null)
			setTheme(R.style.mystyle);
		else if (themeID.equals("green")) {
			setTheme(R.style.mystyle);
		} else if (themeID.equals("blue")) {
			setTheme(R.style.mystyleBlue);
		}
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		if (themeID == null)
			setContentView(R.layout.led);
		else if (themeID.equals("green")) {
			setContentView(R.layout.led);
		} else if (themeID.equals("blue")) {
			setContentView(R.layout.led_blue);
		}
		
		czs = new CtrlZigbeeServiceImpl((App)getApplication());

		sp =  SharedPreferencesData.getInstance(this);

		app = (App)getApplication();

		imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  

		tvLedIn = (EditText) findViewById(R.id.et_led);
		tvLedOut = (EditText) findViewById(R.id.et_led_);

		btnSure = (Button) findViewById(R.id.btn_led_sure);
		btnCancel = (Button) findViewById(R.id.btn_led_canel);
		sb = (SeekBar) findViewById(R.id.sb_led);
		cb = (CheckBox) findViewById(R.id.cb);

		// TYPE_NULL stops the keyboard from editing these fields; their text only comes from the
		// wheels through the handler or from getData.
		tvLedIn.setInputType(InputType.TYPE_NULL);
		tvLedOut.setInputType(InputType.TYPE_NULL);

		// Restores saved times, checkbox and brightness before the listeners are attached.
		getData();

		btnSure.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		tvLedIn.setOnFocusChangeListener(this);
		tvLedOut.setOnFocusChangeListener(this);
		this.findViewById(R.id.btn_exit).setOnClickListener(this);
		
	 
		// led亮度调节
		sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The progress is kept in value so saveData can store it. Example: progress 10
				// gives "a", padded to "0a"; progress 200 gives "c8" unchanged.
				value = seekBar.getProgress();
				String str = Integer.toHexString(value);
				if(str.length()<2) str = "0"+str;
				czs.sendOther(-1, "ffff", "b4", "00", str);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			    // Sent as soon as a drag begins, ahead of the brightness command sent on release.
			    czs.sendOther(-1, "ffff", "b3", "00", "");
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				 
			}
		});

		final WheelView hours = (WheelView) findViewById(R.id.led_hour);
		// Both wheels are cyclic, so scrolling past 23 or 59 wraps to 0; minutes are shown with
		// two digits through "%02d".
		hours.setAdapter(new NumericWheelAdapter(0, 23));
		hours.setLabel("时");
		hours.setCyclic(true);

		final WheelView mins = (WheelView) findViewById(R.id.led_mins);
		mins.setAdapter(new NumericWheelAdapter(0, 59, "%02d"));
		mins.setLabel("分");
		mins.setCyclic(true);
		
		// add listeners
		addChangingListener(mins, "分");
		addChangingListener(hours, "时");


		OnWheelChangedListener wheelListener = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// Skipped mid-scroll; onScrollingFinished does the final read and also triggers
				// the field update, which this listener does not.
				if (!timeScrolled) {
					h = hours.getCurrentItem();
					m = mins.getCurrentItem();
				}
			}
		};
		hours.addChangingListener(wheelListener);
		mins.addChangingListener(wheelListener);

		OnWheelScrollListener scrollListener = new OnWheelScrollListener() {
			public void onScrollingStarted(WheelView wheel) {
				timeScrolled = true;
			}

			public void onScrollingFinished(WheelView wheel) {
				timeScrolled = false;

				h = hours.getCurrentItem();
				m = mins.getCurrentItem();
				
				// The message's what value is ignored by handleMessage; any message refreshes the
				// focused field.
				handler.sendEmptyMessage(0);
		 
			}
		};
		hours.addScrollingListener(scrollListener);
		mins.addScrollingListener(scrollListener);
	}

	private void addChangingListener(final WheelView wheel, final String label) {
		wheel.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				wheel.setLabel(label);
			}
		});
	}

	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Pads single digits, for example h=7 and m=5 become "07:05".
			String str1=h+"";
			String str2=m+"";
			if(h<10)str1="0"+h;
			if(m<10)str2="0"+m;
			if(foucs==1){
				tvLedIn.setText(str1+":"+str2);
				timeInMillis=DateUtil.getTimes(h, m);
			}else if(foucs==2){
				tvLedOut.setText(str1+":"+str2);
				timeInMillis1=DateUtil.getTimes(h, m);
			}
		}
		
	};
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch down hides the soft keyboard only when some view has focus and is attached to a
		// window; a touch up sends message 338 to the main activity's updatahandler.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {

			if (LedActivity.this.getCurrentFocus() != null) {

				if (LedActivity.this.getCurrentFocus().getWindowToken() != null) {

					imm.hideSoftInputFromWindow(LedActivity.this
							.getCurrentFocus().getWindowToken(),

					InputMethodManager.HIDE_NOT_ALWAYS);

				}

			}

		}

		else if (event.getAction() == MotionEvent.ACTION_UP) {
			app.getMain().updatahandler.sendEmptyMessage(338);
		}

		return super.onTouchEvent(event);
	}
 
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// hasFocus is not checked, so a field losing focus still sets its own number; focus moving
		// to any other view resets foucs to 0.
		switch (v.getId()) {
		case R.id.et_led:
			foucs=1;
			break;
		case R.id.et_led_:
			foucs=2;
			break;
		default:
			foucs=0;
			break;	
		}
 	}
	/**
	 * Time for the first field (alarm "$") and the second field (alarm "$$"); loaded by getData,
	 * set by the handler, persisted by saveData.
	 */
	long timeInMillis,timeInMillis1;
	@Override
	public void onClick(View v) {
	 
		switch (v.getId()) {
		case R.id.btn_led_sure:

			
			// With the box unchecked both daily alarms are cancelled and no Zigbee command is
			// sent.
			if (!cb.isChecked()) {
				alarm.cancelAlarm(this, "每天", "$");
				alarm.cancelAlarm(this, "每天", "$$");
			} else {

				alarm.enabledAlarm(timeInMillis,"每天",
						this,
						true,"$");
				
				alarm.enabledAlarm(timeInMillis1,"每天",
							this,
							true,"$$");
				long nowTime = StringUtil.getTimeNow();
				
				// Example: with the first time at 08:00, the second at 18:00 and now 12:00, the
				// first test holds and "b3" is sent. If the second time is earlier than the first,
				// "b3" is sent once the first time has passed. Every other case sends "b5".
				if(timeInMillis1>timeInMillis && (timeInMillis<=nowTime) && (timeInMillis1>nowTime) ){
					czs.sendOther(-1, "ffff", "b3", "00", "");
				}else if(timeInMillis1<timeInMillis && (timeInMillis<=nowTime)){
					czs.sendOther(-1, "ffff", "b3", "00", "");
				}else{
					czs.sendOther(-1, "ffff", "b5", "00", "");
				}
			}
			// Runs on both paths, so the chosen times are kept even when the alarms are cancelled.
			saveData();
			ShowMsg.show(app, R.string.update);
			break;

		default:
			finish();
			break;
		}

	}
	private void saveData() {
		sp.addByLong("COMETIME", timeInMillis);
		sp.addByLong("OUTTIME", timeInMillis1);
		sp.addByBoolean("BOOLEAN_KEY", cb.isChecked());
		sp.addByInt("LEDVALUE", value);
 	}

	private void getData() {
		timeInMillis=sp.getLong("COMETIME");
		timeInMillis1=sp.getLong("OUTTIME");
		// A stored first time above zero is taken to mean times were saved; otherwise both fields
		// stay empty, even if a second time exists.
		if(timeInMillis>0){
			tvLedIn.setText(DateUtil.getDate(timeInMillis));
			tvLedOut.setText(DateUtil.getDate(timeInMillis1));
		}
		cb.setChecked(sp.getBoolean("BOOLEAN_KEY"));
		value = sp.getInt("LEDVALUE");
 		sb.setProgress(value);
	}

}
