/*
 * Edits the linkage settings of one device, which the launching intent passes as "dev". The stored
 * theme picks the style and layout, initView fits the controls to the device type, and onStart
 * asks the device for its current limits through the controller from getCtrlZigBee. Replies reach
 * onMessagePush through the receiver registered in onCreate and fill the limit fields. The save
 * button sends the enable switch and the typed limits to the device and writes them to the device
 * table. The enter and exit buttons go through ganged, which finds or creates a ganged row and
 * opens GangedActionActivity for it.
 */
package com.galdaro.smarthome.anypad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galdaro.gateway.bean.DeviceBean;
import com.galdaro.gateway.bean.GangedBean;
import com.galdaro.gateway.broadcastReceiver.MessagePushReceiver;
import com.galdaro.gateway.sdcardWR.Sdcardrw;
import com.galdaro.gateway.util.ShowMsg;
import com.galdaro.gateway.util.StringUtil;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for all five buttons and as the push callback for its own
 * MessagePushReceiver, so device replies and user actions meet in the same instance.
 */
public class GangedEditActivity extends Activity implements View.OnClickListener,
		MessagePushReceiver.IMessagePushEvent {
	private App app;

	private CheckBox cb;// 联动状态开关

	private EditText etSmlValue, etBigValue;// 温度值
	private EditText etBigValue1, etSmlValue2;// 湿度值

	/**
	 * Set for types 0x03 and 0x0C in initView. When true, the enter and exit buttons take the ctrl
	 * id from the radio buttons, saving sends a second bd command, and ganged names new rows by
	 * channel.
	 */
	private boolean isWendu = false;

	private DeviceBean dev;

	private MessagePushReceiver mpr;

	private InputMethodManager imm;// 用于隐藏软件盘
	private Button btnSave;
	private RadioButton rb1;

	/**
	 * Also read in onCreate to choose the layout, so the stored theme value must be fetched before
	 * super.onCreate.
	 */
	private Sdcardrw file_data ;
	private String themeID;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        // 根据保存的主题选择样式
        file_data = new Sdcardrw();
        file_data.init(this);
        themeID = file_data.readSDFile("Mythemefile");
        if(themeID == null)
       	 setTheme(R.style.mystyle);
        else if(themeID.equals("green"))
        	setTheme(R.style.mystyle);
        else if(themeID.equals("blue"))
   	 setTheme(R.style.mystyleBlue);
		// setTheme above runs before super.onCreate so the style reaches the window, and
		// requestWindowFeature must come before setContentView or the no-title request is
		// rejected.
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A null or "green" theme uses the default layout and "blue" uses the blue layout.
		if(themeID == null)
       	 setContentView(R.layout.ganged_edit);
        else if(themeID.equals("green"))
        	 setContentView(R.layout.ganged_edit);
       else if(themeID.equals("blue"))
       	 setContentView(R.layout.ganged_edit_blue);
		// dev must be set before initView, which reads its enable state, name and type.
		dev = (DeviceBean) getIntent().getSerializableExtra("dev");
		app = (App) getApplication();
		initView();
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// 初始化 设备推送
		this.mpr = new MessagePushReceiver();
		this.mpr.register(this, this);
	}

	/**
	 * 页面销毁的时候关闭广播
	 */
	@Override
	protected void onDestroy() {
		if (mpr != null)
			mpr.unRegister(this);
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A missing device only shows a toast here, so no query is sent.
		if (dev == null) {
			Toast.makeText(this, "你选择的设备不存在!", Toast.LENGTH_LONG).show();
			return;
		}
		// Type 15 also gets the 81 query; for this type onMessagePush first tries to read the
		// reply as a number.
		if (dev.getDevType_Int() == 15) {
			app.getCtrlZigBee().sendOther(dev.getThinId(),
					dev.getDeviceAdress(), "81", "00", "03");
		}
		// 读取设备当前的上下限值
		if (dev.getDevType_Int() != 3) {
			app.getCtrlZigBee().sendOther(dev.getThinId(),
					dev.getDeviceAdress(), dev.getDevice_com(), "05", "");
			// Type 12 has a second channel, so its 06 query fetches the values that fill the
			// humidity fields.
			if (dev.getDevType_Int() == 12) {
				app.getCtrlZigBee().sendOther(dev.getThinId(),
						dev.getDeviceAdress(), dev.getDevice_com(), "06", "");
			}
			// Type 63 limits are saved as floats, so its limit fields accept decimals.
			if (dev.getDevType_Int() == 63) {
				app.getCtrlZigBee().sendOther(dev.getThinId(),
						dev.getDeviceAdress(), dev.getDevice_com(), "03", "");
				
				etBigValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				etSmlValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 如果捕获的事件是down事件 隐藏键盘
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// A touch that reaches the activity rather than a field closes the keyboard, but only
			// when some view holds focus with a window token.
			if (this.getCurrentFocus() != null
					&& this.getCurrentFocus().getWindowToken() != null) {
				// 隐藏软键盘
				imm.hideSoftInputFromWindow(this.getCurrentFocus()
						.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		return super.onTouchEvent(event);
	}

	private void initView() {
		RadioGroup rg = (RadioGroup) findViewById(R.id.myRadioGroup);
		LinearLayout ll = (LinearLayout) findViewById(R.id.ll_shidu);
		rb1 = (RadioButton) findViewById(R.id.myRadioButton1);
		RadioButton rb2 = (RadioButton) findViewById(R.id.myRadioButton2);
		TableLayout table = (TableLayout) findViewById(R.id.tble);// 联动设置表格
		etBigValue = (EditText) findViewById(R.id.et_value1);// 温度上限
		etSmlValue = (EditText) findViewById(R.id.et_value2);// 温度下限
		etBigValue1 = (EditText) findViewById(R.id.et_value3);// 湿度上限
		etSmlValue2 = (EditText) findViewById(R.id.et_value4);// 湿度下限
		btnSave = (Button) findViewById(R.id.ib_edit_dev);
		cb = (CheckBox) findViewById(R.id.cb_gd_);
		cb.setChecked(dev.getGangedEnableState());
		btnSave.setOnClickListener(this);
		findViewById(R.id.ib_dev_come_action).setOnClickListener(this);
		findViewById(R.id.ib_dev_out_action).setOnClickListener(this);
		findViewById(R.id.btn_exit).setOnClickListener(this);
		findViewById(R.id.ib_cal_dev).setOnClickListener(this);
		TextView tv = ((TextView) findViewById(R.id.tv_wendu));
		tv.setText(dev.getDeviceName());// 设置名称
		// Type 0x03 shows the radio buttons and hides the limit table and switch. Type 0x0C shows
		// both radio buttons and the humidity row. Type 0x04 hides the table and keeps the switch.
		// Other types keep the layout defaults.
		switch (dev.getDevType_Int()) {
		case 0x03:
			rg.setVisibility(View.VISIBLE);// 显示处理状态
			table.setVisibility(View.GONE);
			rb1.setText(getResources().getString(R.string.bufang));
			rb2.setText(getResources().getString(R.string.chefang));
			this.isWendu = true;
			cb.setVisibility(View.GONE);
			break;
		case 0x04:
			ShowMsg.showLong(this, R.string.huanxing);
			table.setVisibility(View.GONE);
			break;
		case 0x0C:

			rg.setVisibility(View.VISIBLE);// 显示处理状态
			ll.setVisibility(View.VISIBLE);
			this.isWendu = true;
			tv.setText(getResources().getString(R.string.wd));
			break;

		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_dev_out_action://联动退出状态
			// The ctrl id is "02" unless isWendu is set, in which case the radio button picks it.
			// For example, type 0x0C with rb1 checked gives ganged("03", "02"), and type 0x03 with
			// rb1 checked gives ganged("03", "04").
			if (isWendu)
				if (rb1.isChecked())
					if (dev.getDevType_Int() == 0x0c)
						ganged("03", "02");
					else
						ganged("03", "04");
				else if (dev.getDevType_Int() == 0x0c)
					ganged("03", "04");
				else
					ganged("03", "02");
			else
				ganged("03", "02");
			break;
		case R.id.ib_dev_come_action://联动进入状态
			// Same ctrl id choice as the exit case, with behaviour "01".
			if (isWendu)
				if (rb1.isChecked())
					if (dev.getDevType_Int() == 0x0c)
						ganged("01", "02");
					else
						ganged("01", "04");
				else if (dev.getDevType_Int() == 0x0c)
					ganged("01", "04");
				else
					ganged("01", "02");
			else
				ganged("01", "02");
			break;
		case R.id.ib_edit_dev:
			String uf = etBigValue.getText().toString();
			String lf = etSmlValue.getText().toString();
			int state = 0;
			// The switch state is sent before any limit checks, so it still reaches the device and
			// the database when a later check returns early.
			if (cb.isChecked()) {

				state = 1;
				app.getCtrlZigBee().sendOther(dev.getThinId(),
						dev.getDeviceAdress(), "bd", "00", "0202");// 打开
				if (isWendu)
					app.getCtrlZigBee().sendOther(dev.getThinId(),
							dev.getDeviceAdress(), "bd", "00", "0404");
			} else {
				app.getCtrlZigBee().sendOther(dev.getThinId(),
						dev.getDeviceAdress(), "bd", "00", "0200");// 关闭
				if (isWendu)
					app.getCtrlZigBee().sendOther(dev.getThinId(),
							dev.getDeviceAdress(), "bd", "00", "0400");
			}
			app.getDb().execSql(
					"update device set gangedEnable = " + state
							+ " where device_id= " + dev.getDevice_id());
			// Type 0x04 stops after the switch. Type 0x03 is tested before isWendu because it sets
			// isWendu too, and it only confirms.
			if (dev.getDevType_Int() != 0x04) {
				if (dev.getDevType_Int() == 0x03)
					ShowMsg.show(this, R.string.set_ok);
				else if (isWendu) {
					String uf2 = etBigValue1.getText().toString();
					String lf2 = etSmlValue2.getText().toString();
					// All four fields must be filled before any of them is parsed.
					if ("".equals(uf) || "".equals(lf) || "".equals(uf2)
							|| "".equals(lf2)) {
						ShowMsg.show(this, R.string.ctrl_full);
						return;
					} else {
						// Each value may be at most 100; entering 150 in any field stops the save.
						if (Integer.valueOf(uf) > 100
								|| Integer.valueOf(lf) > 100
								|| Integer.valueOf(uf2) > 100
								|| Integer.valueOf(lf2) > 100) {
							ShowMsg.show(app, R.string.data_xiaoyu);
							return;
						}
						// Each value gets "00" appended, so it is sent times 100 in hex: "25"
						// becomes 2500, which is 9c4 before formatStr. The upper value comes
						// first, followed by the lower one.
						app.getCtrlZigBee().sendOther(
								dev.getThinId(),
								dev.getDeviceAdress(),
								dev.getDevice_com(),
								"02",
								"" + strLen(uf + "00") + strLen(lf + "00"));
						app.getCtrlZigBee().sendOther(
								dev.getThinId(),
								dev.getDeviceAdress(),
								dev.getDevice_com(),
								"03",
								"" + strLen(uf2 + "00") + strLen(lf2 + "00"));
						
						// 设置绑定数据
						try {
							// The bound column holds a JSON object. This branch writes
							// temperature_bound and humidity_bound, and the later branches write
							// other_bound.
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("temperature_bound", ""
									+ strLen(uf + "00") + strLen(lf + "00"));
							jsonObject.put("humidity_bound", ""
									+ strLen(uf2 + "00") + strLen(lf2 + "00"));
							String updateSql = "Update device set bound = '"
									+ jsonObject.toString()
									+ "' where device_id = " + dev.getDevice_id();
							app.getDb().execSql(updateSql);
							Log.e("puyang", strLen(uf + "00") + strLen(lf + "00"));
							Log.e("puyang",  strLen(uf2 + "00") + strLen(lf2 + "00"));
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}

						ShowMsg.show(this, R.string.set_ok);
					}
				} else {
					if ("".equals(uf) || "".equals(lf)) {
						ShowMsg.show(this, R.string.ctrl_full);
						return;
					} else {
						// The typed limits go through the logarithmic formula and are cut to an
						// int. The int is then encoded by strLen.
						if (dev.getDevType_Int() == 15) {
							// 将输入的上下限换算为设备采样值
							String up8 = (int) (((427.7 + (-17.72 * Math.log(Double.valueOf(uf)))) / 0.85) * 7.375 * 4096
									/ 3300) + "";
							String lf8 = (int) (((427.7 + (-17.72 * Math.log(Double.valueOf(lf)))) / 0.85) * 7.375 * 4096
									/ 3300) + "";
							
							// The payload sends the lower sample first and the upper one second,
							// the reverse of the order used for other types.
							app.getCtrlZigBee().sendOther(
									dev.getThinId(),
									dev.getDeviceAdress(),
									dev.getDevice_com(),
									"02",
									"" + strLen(lf8) + strLen(up8));
							
							// 设置绑定数据
							try {
								JSONObject jsonObject = new JSONObject();
								// The stored bound keeps the typed values times 100, not the
								// converted samples.
								jsonObject.put("other_bound", ""
										+ strLen(uf + "00") + strLen(lf + "00"));
								String updateSql = "Update device set bound = '"
										+ jsonObject.toString()
										+ "' where device_id = " + dev.getDevice_id();
								app.getDb().execSql(updateSql);
								Log.e("puyang", strLen(lf8) + strLen(up8));
							} catch (JSONException e) {
								e.printStackTrace();
							} catch (Exception e) {
								e.printStackTrace();
							}
							
						} else {
							if (dev.getDevType_Int() == 63) {
								// The fields accept decimals for this type, so the limits are
								// parsed as floats and checked so the lower one does not exceed
								// the upper one.
								Float upLimit = Float.parseFloat(uf);
								Float lowLimit = Float.parseFloat(lf);
								if (lowLimit > upLimit) {
									Toast.makeText(app, "输入错误：下限值不能大于上限值", Toast.LENGTH_SHORT).show();
									return ;
								}
								// Both limits are encoded by StringUtil.floatToByteString, and the
								// same concatenated string is sent and stored.
								String strUp = StringUtil.floatToByteString(upLimit);
								String strLow = StringUtil.floatToByteString(lowLimit);
								Log.d("GangedEditActivity upLimit&&lowLimit:",strUp+"  "+strLow);
								app.getCtrlZigBee().sendOther(
										dev.getThinId(),
										dev.getDeviceAdress(),
										dev.getDevice_com(),
										"02",
										"" + strUp + strLow);
								// 设置绑定数据
								try {
									JSONObject jsonObject = new JSONObject();
									jsonObject.put("other_bound", "" + strUp
											+ strLow);
									String updateSql = "Update device set bound = '"
											+ jsonObject.toString()
											+ "' where device_id = "
											+ dev.getDevice_id();
									app.getDb().execSql(updateSql);
									Log.e("puyang", strUp + strLow);
								} catch (JSONException e) {
									e.printStackTrace();
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								// Other types send the typed integers in hex without scaling,
								// upper then lower.
								app.getCtrlZigBee().sendOther(
										dev.getThinId(),
										dev.getDeviceAdress(),
										dev.getDevice_com(),
										"02",
										"" + strLen(uf) + strLen(lf));
								// 设置绑定数据
								try {
									JSONObject jsonObject = new JSONObject();
									jsonObject.put("other_bound", ""
											+ strLen(uf) + strLen(lf));
									String updateSql = "Update device set bound = '"
											+ jsonObject.toString()
											+ "' where device_id = "
											+ dev.getDevice_id();
									app.getDb().execSql(updateSql);
									Log.e("puyang", strLen(uf) + strLen(lf));
								} catch (JSONException e) {
									e.printStackTrace();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							
						}
						ShowMsg.show(this, R.string.set_ok);
					}
				}
			}
			break;
		default:
			// Every other button, such as exit and cancel, just closes the screen.
			finish();
			break;
		}
	}

	/**
	 * 联动设置
	 * 
	 * @param behaviour
	 *            进入("01")或退出("03")
	 * @param value
	 *            控制id
	 */
	private void ganged(String behaviour, String value) {
		// At most one row is expected per device, behaviour and ctrl id. The first match supplies
		// the ganged info sent to the device.
		List<GangedBean> gbs = app.getDb().getGanagedByDeviceId(
				"select * from ganged" + " where device_id=" + dev.getDevice_id()
						+ " and isOpen=" + "'" + behaviour + "'"
						+ " and ctrl_id=" + "'" + value + "'");
		String info = "";// 信息
		if (gbs.size() > 0) {
			GangedBean gb1 = gbs.get(0);
			info = gb1.getGangedInfo();
		} else {// 如果联动表里面没有该数据，先存到这个表里面，以方便联动
			String gangedName;
			// Ctrl id "04" names the humidity channel and any other id names the temperature
			// channel; behaviour "01" means enter and any other value means exit.
			if (this.isWendu) {
				if (("04".equals(value)) && ("01".equals(behaviour))) {
					gangedName = this.dev.getDeviceName() + "(湿度、进入)";
				} else {
					if (("04".equals(value)) && ("03".equals(behaviour))) {
						gangedName = this.dev.getDeviceName() + "(湿度、退出)";
					} else {
						if (("02".equals(value)) && ("01".equals(behaviour))) {
							gangedName = this.dev.getDeviceName() + "(温度、进入)";
						} else
							gangedName = this.dev.getDeviceName() + "(温度、退出)";
					}
				}
			} else {
				if ("01".equals(behaviour)) {
					gangedName = this.dev.getDeviceName() + "(进入)";
				} else
					gangedName = this.dev.getDeviceName() + "(退出)";
			}
			// A new row gets fresh info from info(), which also announces that info to the device.
			// Single quotes in the name are doubled so they survive the SQL literal.
			info = info(this.dev.getThinId());
			app.getDb().execSql(
					"insert into ganged(device_id,ctrl_id,ganged_info,isOpen,gangedName)values("
							+ this.dev.getDevice_id() + "," + "'" + value
							+ "','" + info + "','" + behaviour + "'" + ","
							+ "'" + gangedName.replace("'", "''") + "'" + ")");
		}
		// 与防区键联动
		app.getCtrlZigBee()
				.sendOther(
						this.dev.getThinId(),
						this.dev.getDeviceAdress(),
						"b7",
						"00",
						new StringBuilder(String.valueOf(value)).append(
								behaviour).append("02").append(info).toString());
		// The row is queried again, which also picks up the one just inserted, so
		// GangedActionActivity receives the stored bean with its ganged_id.
		GangedBean gb = app
				.getDb()
				.getGanagedByDeviceId(
						"select * from ganged" + " where device_id="
								+ this.dev.getDevice_id() + " and isOpen="
								+ "'" + behaviour + "'" + " and ctrl_id="
								+ "'" + value + "'").get(0);
		Intent toED = new Intent(this, GangedActionActivity.class);
		toED.putExtra("gb", gb);
		startActivity(toED);// 跳转到联动设置界面
		overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_in);// 动画效果
	}

	/**
	 * 函数功能：根据最大的联动id生成新的联动信息，并发送给设备。
	 * 
	 * @param thinid
	 *            设备的thinId
	 * @return 新的联动信息。
	 */
	private String info(int thinid) {
		// The new info is 10 plus the highest ganged_id in the table, in hex. For example, a
		// highest id of 7 gives 17, which is "11" before formatStr, and an empty table gives 10,
		// which is "a". The result is broadcast to address "ffff" with command ba.
		int id = 10;
		String info;
		List<GangedBean> gbs = app.getDb().getGanagedByDeviceId(
				"select * from ganged order by ganged_id desc limit 1");
		if (gbs.size() > 0) {
			id = id + gbs.get(0).getGanged_id();
		}
		info = StringUtil.formatStr(Integer.toHexString(id));
		app.getCtrlZigBee().sendOther(thinid, "ffff", "ba", "00", info);
		return info;
	}

	/**
	 * Parses a decimal string and returns its hex form through StringUtil.formatStr. For example,
	 * "2500" becomes "9c4" before formatting. Non-numeric input throws NumberFormatException.
	 */
	private String strLen(String str) {
		int id = Integer.parseInt(str);
		String info = Integer.toHexString(id);
		return StringUtil.formatStr(info);
	}

	@Override
	public void onMessagePush(String message) {
		Log.v("message1", "GangedEditActivity" + message);

		// For type 15 the message is read as a number. A value between 30000 and 31302, both
		// excluded, ends the screen with a notice. A message that fails to parse leaves ver at 0,
		// so the screen stays.
		if (this.dev.getDevType_Int() == 15) {
			if ((!"".equals(message)) || (message.indexOf(",") == -1)) {
				int ver = 0;
				try {
					ver = Integer.parseInt(message);
				} catch (Exception e) {
				}
				if ((ver < 31302) && (ver > 30000)) {
					ShowMsg.show(this, R.string.dev_buzhichi);
					finish();
					return;
				}
			}
		} else if (this.dev.getDevType_Int() == 63) {
			// Type 63 replies carry upper and lower values separated by "&&", and the method
			// returns here so the comma and "@" parsing below never runs for this type.
			String[] values = message.split("\\&\\&");
			if (values.length == 2) {
				etBigValue.setText(values[0]);
				etSmlValue.setText(values[1]);
			}
			return;
		}
		
		// A comma pair fills the temperature fields and an "@" pair fills the humidity fields, and
		// a message may match either, both or neither.
		String[] strs = message.split(",");

		String[] str = message.split("@");

		if (strs.length >= 2) {
			if(dev.getDevType_Int() == 12){
				// Type 12 reports values times 100, as they were sent, so dividing by 100 restores
				// the typed figure: 2500 becomes 25. Integer division drops any remainder.
				strs[0] = Integer.parseInt(strs[0])/100+"";
				strs[1] = Integer.parseInt(strs[1])/100+"";
			}
			etBigValue.setText(strs[0]);
			etSmlValue.setText(strs[1]);
		}
		if (str.length >= 2) {
			if(dev.getDevType_Int() == 12){
				str[0] = Integer.parseInt(str[0])/100+"";
				str[1] = Integer.parseInt(str[1])/100+"";
			}
			etBigValue1.setText(str[0]);
			etSmlValue2.setText(str[1]);
		}
	}
}
