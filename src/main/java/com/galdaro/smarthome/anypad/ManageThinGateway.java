/*
 * Shows the locally stored thin gateways in a list and lets the user rename, re-address, query,
 * swap out or delete them, or wipe every stored device. Tapping a list row makes that gateway the
 * current selection in `db`, fills the right-hand fields and sends it a type-prefixed command.
 * Buttons route through `onClick`, and destructive actions first pass a password dialog, then a
 * confirm dialog, then `clearData`. Those actions send commands over `app.getCtrlZigBee()`, edit
 * tables through `app.getDb()` and reload the list caches held on `App`. Replies that arrive
 * through `onMessagePush` go to `handler`, which updates the list and the version fields.
 */
package com.galdaro.smarthome.anypad;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.Toast;

import com.galdaro.gateway.adapter.ThinDevGatewayAdapter;
import com.galdaro.gateway.bean.DeviceBean;
import com.galdaro.gateway.bean.GangedBean;
import com.galdaro.gateway.bean.JDBean;
import com.galdaro.gateway.bean.SceneBean;
import com.galdaro.gateway.bean.ThinGatewayBean;
import com.galdaro.gateway.crc.CRC16M;
import com.galdaro.gateway.sdcardWR.Sdcardrw;
import com.galdaro.gateway.thinCommunication.CommandDataEncapsulation;
import com.galdaro.gateway.util.ShowMsg;
import com.galdaro.gateway.util.StringUtil;
import com.galdaro.gateway.view.CornerListView;
import com.galdaro.gateway.zigbee.dao.CtrlZigbeeDao;
import com.galdaro.gateway.zigbee.dao.impl.CtrlZigbeeDaoImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 管理瘦网关
 */
public class ManageThinGateway extends MyActivity implements View.OnClickListener{
	/**
	 * Views are bound in `initView`, which must run after `v` is inflated and `clv` is found.
	 */
	private Button btn_reflash,btn_restart,btn_changge_thingw,
	btn_clear_all,btn_clear_thindev,btn_getversion,btn_mac,delete_outcontrl_dev;
	private CornerListView clv;
	
	private View v;
	private LinearLayout Right_views;
	private TableRow table_row_hard,table_row_soft;
	
	/**
	 * Backing list for the adapter; it is cleared and refilled from `app.getList_thin_gateway()`
	 * after every change so the adapter keeps the same list instance.
	 */
	private List<ThinGatewayBean> ls = new ArrayList<ThinGatewayBean>();
	private EditText thin_name,thin_mac_addr,thin_ip_addr ,hard_version,soft_version;
	private ThinDevGatewayAdapter dga ;
	private App app;
	/**
	 * Currently selected gateway, set by a row tap and reset to null after `deleteDev`; most
	 * button actions refuse to run while it is null.
	 */
	private ThinGatewayBean db=null;
	private Sdcardrw file_data;
	private String themeID;
	/**
	 * Shared dialog builder reused by `ShowDialogData` and `clearData`; each call overwrites its
	 * message and both buttons before showing.
	 */
	private AlertDialog.Builder builder = null ;
	
	/**
	 * `what` codes posted to `handler` by `onMessagePush` and handled in `handleMessage`.
	 */
	private final int REFRESH_LISTVIEW_MSG_WHAT = 0;
	private final int REFRESH_SOFT_VER_MSG_WHAT = 1;
	private final int REFRESH_HARD_VER_MSG_WHAT = 2;
	private final int RENAME_THINGATEWAY_DIALOG_CHOISE = 0;
	
	/**
	 * Filled in device-swap mode with every gateway except the selected one.
	 */
	private List<ThinGatewayBean> templist = new ArrayList<ThinGatewayBean>();
	/**
	 * Set by the version and swap buttons; the next row tap or button click then resets the right
	 * pane to a `FragmentOfNote` and clears it.
	 */
	private boolean ifselecedev_changged=false;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		file_data = new Sdcardrw();
		file_data.init(getActivity().getApplicationContext());
		// The theme name chosen elsewhere is read from a file; a null name or "green" selects the
		// default layout and "blue" selects the blue one.
		themeID = file_data.readSDFile("Mythemefile");
		if (themeID == null) {
			v = inflater.inflate(R.layout.manage_thingateway, container, false);
		} else if (themeID.equals("green")) {
			v = inflater.inflate(R.layout.manage_thingateway, container, false);
		} else if (themeID.equals("blue")) {
			v = inflater.inflate(R.layout.manage_thingateway_blue, container,
					false);
		}
		app = (App) getActivity().getApplication();
		// The icon and title are set once here; callers add the message and buttons per use.
		builder = new AlertDialog.Builder(getActivity());
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(R.string.tishi);
		
		clv = (CornerListView) v.findViewById(R.id.thin_lv_dev_gateway);
		clv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// `arg2` is the row position, which indexes `ls` directly because the adapter was
				// given this same list.
				ThinGatewayBean dev = ls.get(arg2);
				db = dev;
				dga.setSelect_id(arg2);
				dga.notifyDataSetInvalidated();
				
				
				SetrightViews(db);
				// The right pane may still hold a version or swap view from the last action, so it
				// goes back to the note fragment.
				if(ifselecedev_changged){
					FragmentOfNote note_f=new FragmentOfNote();
					 ShowFragment(note_f, -1);
					 ifselecedev_changged=false;
				}
				// The command is the gateway type in hex followed by "06", sized by `strLength`
				// and checksummed by `CRC16M`; a gateway of type 0x1b yields "1b06". If building
				// fails, the empty string means nothing is sent.
				String flash_older="";
				try {
					flash_older=CRC16M.getBufHexStr( CommandDataEncapsulation.strLength(String.valueOf(Integer.toHexString(dev.getThin_type()))+"06"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (!flash_older.equals(""))
					app.getCtrlZigBee().sendOtherwithoutcrc(
							dev.getThin_id(), flash_older);
				// Only type 0x1c gateways show the MAC-change button, matching the 0x1c-only
				// branch in `onClick`.
				if(db.getThin_type()==0x1b){
                	btn_mac.setVisibility(View.GONE);
                }else if(db.getThin_type()==0x1c){
                	btn_mac.setVisibility(View.VISIBLE);
                }
			
			}
		});
	
		initView(v);
		// Row 0 is scrolled into view only when the list loaded anything.
		if (ls != null && ls.size() > 0) 
			clv.setSelection(0);
	
    // The right pane starts with the note fragment, with no argument because -1 is not positive.
    FragmentOfNote  note_f=new FragmentOfNote();
    ShowFragment(note_f, -1);
		return v;
	}

	@Override
	public void onStart() {
		super.onStart();

	}
	//右侧属性数据框改变
	private void SetrightViews(ThinGatewayBean tgb) {
		// Fills the right-hand fields from the bean; IP editing stays disabled, and a null bean
		// leaves the fields unchanged.
		if(tgb!=null){
			thin_name.setText(tgb.getThin_name());
			thin_mac_addr.setText(tgb.getMac_addr());
			thin_ip_addr.setText(tgb.getIp_addr());
			thin_ip_addr.setEnabled(false);
		}
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Reloads the `App` gateway cache from the database so other screens see changes made
		// here.
		app.setList_thin_gateway(app.getDb().getListThinGateway(null,0));
	}
	
	

	/**
	 * Binds the views, loads the operation password and fills the list from the database.
	 */
	private void initView(View v) {
		ls.clear();
		// `getSafe()` returns an array whose element 2 is the password that `showPsswddialog`
		// checks; it is read once per view creation.
		strs=app.getDb().getSafe();
		pw=strs[2];
		
		btn_reflash = (Button) v.findViewById(R.id.thin_f5);
		btn_restart = (Button) v.findViewById(R.id.thin_re_gateway);
		btn_changge_thingw = (Button) v.findViewById(R.id.thin_changge);
		btn_clear_all = (Button) v.findViewById(R.id.thin__clear);
		thin_name = (EditText) v.findViewById(R.id.thin_ed_name);
		thin_mac_addr = (EditText) v.findViewById(R.id.thin_ed_mac_addr);
		thin_ip_addr = (EditText) v.findViewById(R.id.thin_et_ip_addr);
		
		btn_clear_thindev = (Button) v.findViewById(R.id.thin_dev_delete);
		Right_views = (LinearLayout) v
				.findViewById(R.id.thin_dev_right_linearlay);
		table_row_hard=(TableRow)v.findViewById(R.id.table_row__hard_version);
		table_row_soft=(TableRow)v.findViewById(R.id.table_row__soft_version);
		btn_getversion=(Button)v.findViewById(R.id.thin_button_get_publish_var);
		hard_version=(EditText)v.findViewById(R.id.thin_et_hard_version);
		soft_version=(EditText)v.findViewById(R.id.thin_et_soft_version);
		btn_mac=(Button)v.findViewById(R.id.mac_addr_change);
		delete_outcontrl_dev=(Button)v.findViewById(R.id.thin__deledev);
		v.findViewById(R.id.thin_btn_gateway_back).setOnClickListener(this);
		v.findViewById(R.id.thin_modify_name).setOnClickListener(this);
		v.findViewById(R.id.mac_addr_change).setOnClickListener(this);
		// The `App` cache is refreshed first and `ls` is copied from it, so the list and the cache
		// match.
		app.setList_thin_gateway(app.getDb().getListThinGateway(null,0));
		ls.addAll(app.getList_thin_gateway());
		dga = new ThinDevGatewayAdapter(app, getActivity());
		dga.setList(ls);	
		clv.setAdapter(dga);
		btn_reflash.setOnClickListener(this);
		btn_restart.setOnClickListener(this);
		btn_changge_thingw.setOnClickListener(this);
		btn_clear_all.setOnClickListener(this);
		btn_clear_thindev.setOnClickListener(this);
		btn_getversion.setOnClickListener(this);
		delete_outcontrl_dev.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		
		// Message 338 is posted to the main activity's handler on every click, before the switch
		// runs.
		app.getMain().updatahandler.sendEmptyMessage(338);
		if(ifselecedev_changged){
			FragmentOfNote note_f=new FragmentOfNote();
			 ShowFragment(note_f, -1);
			 ifselecedev_changged=false;
		}
		app.getMain().updatahandler.sendEmptyMessage(338);
		switch (v.getId()) {
		case R.id.thin_btn_gateway_back:
			// An empty transaction is committed after `popBackStack` is requested.
			FragmentManager fm = getFragmentManager();
			fm.popBackStack();
			fm.beginTransaction().commit();
			break;
		case R.id.thin_modify_name:
			if(db!=null){
				ShowDialogData(RENAME_THINGATEWAY_DIALOG_CHOISE,
					"确认将" + db.getThin_name() + "修改为" + thin_name.getText() + "？");
			}
			else
				Toast.makeText(getActivity(),"请先选中要操作的设备！", Toast.LENGTH_LONG).show();
			break;
		case R.id.mac_addr_change:
			if(db==null){
				Toast.makeText(getActivity(),"请先选中要操作的设备！", Toast.LENGTH_LONG).show();
				break;
			}
			// The MAC is handled as a 12-character hex string; characters 10–12 are its last byte.
			String mac=db.getMac_addr();
			String adr=mac.substring(10, 12);
			String send_data=null ;
			if(db.getThin_type()==0x1c){
				// The new 6-digit tail is MAC characters 6–8, two random hex digits, the old last
				// byte mod 3 as one decimal digit, then one random hex digit. For "0008dc1a2b3c":
				// "1a" + e.g. "f7" + (0x3c=60, 60%3=0) "0" + e.g. "2" gives "1af702", so the new
				// MAC is "0008dc1af702".
				adr=mac.substring(6, 8)+Integer.toHexString((int)(Math.random()*16))+Integer.toHexString((int)(Math.random()*16))+(Integer.parseInt(adr, 16)%3)+Integer.toHexString((int)(Math.random()*16));
				try {
					send_data = CRC16M
							.getBufHexStr(CommandDataEncapsulation
									.strLength(String.valueOf(Integer
											.toHexString(db
													.getThin_type()))
											+ "10"+"0008dc"+adr));
				} catch (Exception e) {
					e.printStackTrace();
				}
				app.getCtrlZigBee().sendOtherwithoutcrc(
						db.getThin_id(), send_data);
				// After sending, the new MAC is written to the database, the edit field and the
				// bean, so all three agree.
				app.getDb().execSql("update thin_gateway set mac_addr ='0008dc"+adr+"' where thin_id ="+db.getThin_id());
				thin_mac_addr.setText("0008dc"+adr);
				db.setMac_addr("0008dc"+adr);
			}
			dga.notifyDataSetChanged();
			break;
		case R.id.thin_button_get_publish_var:
			// Marks the right pane as showing version data so it is reset on the next interaction.
			ifselecedev_changged=true;
			if(db!=null){
				
				// Both version requests go out on a worker thread because `check_version_th`
				// sleeps between them; the replies come back through `onMessagePush`.
				Thread th=new Thread(new check_version_th());
				th.start();
				table_row_hard.setVisibility(View.VISIBLE);
				table_row_soft.setVisibility(View.VISIBLE);
				btn_getversion.setBackgroundResource(R.drawable.button_bg_pressed);
			}
			else
				Toast.makeText(getActivity(),"请先选中要操作的设备！", Toast.LENGTH_LONG).show();
			
			break;
		case R.id.thin__clear:
			// Index 1 makes `clearData` call `deleteDevAll` once the password and confirmation
			// pass.
			showPsswddialog(1,"您将要删除所有设备，请输入操作密码",R.string.del_dev_all);
			
			break;
		case R.id.thin_changge:
			ifselecedev_changged=true;
			if(db!=null){
				showPsswddialog(0,"您将要进行设备更换操作，请输入操作密码",R.string.to_exchange_dev);
			

				}
			else
				Toast.makeText(getActivity(),"请先选中要操作的设备！", Toast.LENGTH_LONG).show();
			
			break;
		case R.id.thin_dev_delete:
			if(db!=null){
				showPsswddialog(2,"您将要删除制定的瘦网关设备，请输入操作密码",R.string.del_dev_);
				
			}
			else
				Toast.makeText(getActivity(),"请先选中要操作的设备！", Toast.LENGTH_LONG).show();
			break;
		case R.id.thin__deledev:


			strs=app.getDb().getSafe();
			 String pw=strs[2];
			 
			  // This path checks against a password re-read into a local `pw`, not the field, and
			  // on success opens `ManageGateway` in the main activity.
			  final  View layout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_input, null);
			  AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			  builder.setView(layout);
			  builder.setTitle("请输入密码，谨慎操作");
			  builder.setMessage("通过此处可以查看所有设备，也可以点击‘删除单个设备’删除不在网关控制下的设备");
			  builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {                           
			            @Override
			            public void onClick(DialogInterface dialog, int which) {
			    			EditText etUp = (EditText) layout.findViewById(R.id.et_input_password);
			    			String up = etUp.getText().toString();
			    			if(up!=null){
			    				if (up.equals(pw)) {
									
			    					ManageGateway mg=new ManageGateway();
									app.getMain().showFragment(mg);
			    					
								} else {
									ShowMsg.show(app,R.string.password_error);
								}
			    			}
			    			
						}
					});
			  builder.setNegativeButton("取消", null);
			  builder.show(); break;
		default:
			break;
		}

	}
	
	/**
	 * `strs` and `pw` are filled in `initView` and are also refreshed from the `thin__deledev`
	 * case.
	 */
	private AlertDialog.Builder pswd_builder= null;
	private String[] strs=null;
	private String pw=null;
	/**
	 * Shows a password prompt; on a match it calls `clearData` with the same index (0 swap, 1 wipe
	 * all, 2 delete one) and message, and on a mismatch it shows an error. Cancel does nothing.
	 */
	private void showPsswddialog(final int cleardata_index,String dialog_Title,final int messageId) {
			  final  View layout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_input, null);
			  pswd_builder = new AlertDialog.Builder(getActivity());
			  pswd_builder.setView(layout);
			  pswd_builder.setTitle(dialog_Title);
			  pswd_builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {                           
			            @Override
			            public void onClick(DialogInterface dialog, int which) {
			    			EditText etUp = (EditText) layout.findViewById(R.id.et_input_password);
			    			String up = etUp.getText().toString();
			    			if(up!=null){
			    				if (up.equals(pw)) {
									clearData(cleardata_index,messageId);
								} else {
									ShowMsg.show(app,R.string.password_error);
								}
			    			}
			    			
						}
					});
			  pswd_builder.setNegativeButton("取消", null);
			  pswd_builder.show();
	}
	/**
	 * Shows the shared confirm dialog; the negative button carries the "sure" label and runs the
	 * action, while the positive button is cancel.
	 */
	private void ShowDialogData(final int type, String msgobj) {
		builder.setMessage(msgobj);
		builder.setNegativeButton(R.string.sure, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {


				switch (type) {
				case RENAME_THINGATEWAY_DIALOG_CHOISE:
					// 单引号转义，防止名称破坏SQL语句
					String newName = thin_name.getText().toString().replace("'", "''");
					String macAddr = String.valueOf(db.getMac_addr()).replace("'", "''");
					String sql1 = "update thin_gateway set thin_name='"
							+ newName + "' where mac_addr='"
							+ macAddr+"'";
                    // Device rows with `ctrl_id` '7f' under this gateway take the same name.
                    String sql2 = "update device set device_name='"+ newName
                             + "' where thin_id= "+ db.getThin_id()+" and ctrl_id = '7f'";


				app.getDb().execSql(sql1);
				app.getDb().execSql(sql2);
				ls.clear();
				app.setList_thin_gateway(app.getDb().getListThinGateway(null,0));
				app.setListDevs(app.getDb().getListDev(null,0));
				ls.addAll(app.getList_thin_gateway());	
				dga.notifyDataSetChanged();
				// After the reload, the list scrolls to its end.
				clv.setSelection(ls.size());
					break;

				}
			}
		});
		builder.setPositiveButton(R.string.canel, null);
		builder.show();
	}
	/**
	 * Second-stage confirmation after the password; `type` picks the action and `messageId` is the
	 * warning text.
	 */
	private void clearData(final int type,int messageId) {
		builder.setMessage(messageId);
		builder.setNegativeButton(R.string.sure,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						switch (type) {
						case 0://设备更换
							
							
							// Builds the swap candidates from the `App` cache, skipping the
							// selected gateway by id.
							templist.clear();
							for (ThinGatewayBean thin : app.getList_thin_gateway()) {
								if(db.getThin_id()!=thin.getThin_id())
							templist.add(thin);
							}
							
							FragmentOfThinChangge fotc=new  FragmentOfThinChangge();
							 // The selected gateway id goes to the swap fragment as its "key"
							 // argument; `ShowFragment` attaches it only when the id is positive.
							 ShowFragment(fotc, db.getThin_id());
							break;
						case 1:
							deleteDevAll();
							break;
						case 2:
							deleteDev();
							break;
						default:
							break;
						}


					}
				});
		builder.setPositiveButton(R.string.canel, null);
		builder.show();
	}
	
	/*
	 * 删除设备：先密码验证，删除瘦网关与对应子设备数据
	 * 
	 */
	private  void deleteDev(){
		// The reconnect is skipped if no control interface is returned.
		CtrlZigbeeDao czd = CtrlZigbeeDaoImpl.GetInstance(app);//获取网关控制接口
		if (czd != null)
			czd.thinGwChangeReconnect(db.getThin_id());
	
		// Walks the cached device list and acts only on devices whose thin id matches the selected
		// gateway.
		for (DeviceBean devin_thin : app.getListDevs()) {
			if (devin_thin.getThinId() == db.getThin_id()) {
				// Devices of type 8 have their linkage commands and rows removed and the gateway
				// is dropped from `ls`. Any other device is removed from scenes, sent command 90,
				// and has linkage rows deleted for every device on the gateway.
				if (devin_thin.getDevType_Int() == 8) {
					delJDActionByDev(db.getThin_id(), devin_thin);
					ls.remove(db);
				} else {
					// 删除场景中该设备
					app.getDb().execSql("delete from scene_list where device_adress='"
									+ String.valueOf(devin_thin.getDeviceAdress()).replace("'", "''")+ "' and is_jd=0" , null);
					
					app.getCtrlZigBee().sendOther(db.getThin_id(),devin_thin.getDeviceAdress(),"90", "00", "");				
					//删除联动
					for(DeviceBean dev:app.getListDevs()){
						if(dev.getThinId()==db.getThin_id())
							app.getDb().execSql("delete from ganged where device_id="+ dev.getDevice_id() , null);
					}
					// 删除该设备
			}
				// The '7f' device rows for this gateway are deleted once per matching device;
				// later passes find nothing left to delete.
				app.getDb().execSql("DELETE FROM device where ctrl_id = '7f' and thin_id = "+devin_thin.getThinId(), null);	
			}
		}
		// The gateway row goes after its devices, and `db` is cleared so later buttons ask for a
		// new selection.
		app.getDb().deleteThinDev(db, 1);
		db=null;
		// 更新全局数据
		app.setKts(app.getDb().getKts("select * from jd where type_id=0"));
		app.setListJds(app.getDb().getJds(getResources().getString(
				R.string.SQL_GETALLJD)));
		app.setListScenes(app.getDb().getListScene());
		app.setListDevs(app.getDb().getListDev(null,0));
		app.setList_thin_gateway(app.getDb().getListThinGateway(null,0));
       // Passing "1" queues a list refresh through `handler`.
       onMessagePush("1", 0, 0);
	
	}
    //删除联动动作
	private void delJDActionByDev(int thin_id, DeviceBean dev) {
		// Sends command 13/02 for the device, then deletes its jd rows and their action rows.
		app.getCtrlZigBee().sendOther(thin_id,dev.getDeviceAdress(),"13", "02", "");
		List<JDBean> jds = app
				.getDb()
				.getJds("select * from jd where jd_device="
						+ dev.getDevice_id());
		// The jd ids are joined as a comma list: ids 4 and 7 give ",4,7", and stripping the first
		// character gives "4,7".
		String where = "";
		for (JDBean jd : jds) {
			where += "," + jd.getJd_id();
		}
		if (where.length() > 0)
			where = where.substring(1);
		app.getDb().execSql("delete from jd where jd_id in(" + where + ")");
		app.getDb().execSql(
				"delete from action where jd_id in(" + where + ")");
	}
	
	
	/**
	 * Wipes everything: gateway-side rules first, then local tables, then the `App` caches, then
	 * the screen and scene state.
	 */
	private  void deleteDevAll(){
		//先清除网关里的，再清除界面上的，清除数据库数据，清除全局数据，更新界面数据，更新场景执行情况

		app.getCtrlZigBee().sendOther(-1,"ffff","13", "02", "");//删除所有联动动作
		app.getCtrlZigBee().sendOther(-1,"ffff","90", "00", "");//删除所有联动条件
		
		List<SceneBean> sbs=app.getListScenes();
		List<GangedBean> gbs=new ArrayList<GangedBean>();
		gbs=app.getDb().getGanagedByDeviceId("select * from ganged");
		
		for(SceneBean sb:sbs){
			app.getCtrlZigBee().sendOther(-1,"ffff","a6","00",sb.getSceneInfo());//删除所有场景
		}
		for(GangedBean gb:gbs){
		
			app.getCtrlZigBee().sendOther(-1,"ffff","ba","00",gb.getGangedInfo());//删除所有联动
		}
		CtrlZigbeeDao czd = CtrlZigbeeDaoImpl.GetInstance(app);//获取网关控制接口
		// Each known gateway is told to reconnect before its rows are removed from the database.
		for (ThinGatewayBean thin_bean : app.getList_thin_gateway()) {
			czd.thinGwChangeReconnect(thin_bean.getThin_id());
			}
		
		// `sqlite_sequence` is also cleared, which resets autoincrement counters, and `initData`
		// then runs against `MainActivity.mdb`.
		app.getDb().execSql("DELETE   FROM device", null);
		app.getDb().execSql("DELETE   FROM jd", null);
		app.getDb().execSql("DELETE   FROM log", null);
		app.getDb().execSql("DELETE   FROM action", null);
		app.getDb().execSql("DELETE   FROM ganged", null);
		app.getDb().execSql("DELETE   FROM jd_action", null);
		 
		app.getDb().execSql("DELETE   FROM scene", null);
		app.getDb().execSql("DELETE   FROM scene_list", null);
		app.getDb().execSql("DELETE   FROM room", null);
		app.getDb().execSql("DELETE   FROM safe", null);
		app.getDb().execSql("DELETE   FROM sqlite_sequence", null);
		app.getDb().execSql("DELETE   FROM thin_gateway", null);
		MainActivity.mdb.initData(null);
		
		
		// The cached lists are emptied in place and then replaced with fresh database reads.
		app.getListDevs().clear();
		app.getListRooms().clear();
		app.getListJds().clear();
		app.getListScenes().clear();
		app.getKts().clear();
		
		app.setListRooms(app.getDb().getRms());//更新房间列表
		app.setListScenes(app.getDb().getListScene());//更新场景列表
		app.setListRooms(app.getDb().getRms());//更新房间列表
		app.setList_thin_gateway(app.getDb().getListThinGateway(null,0));
		onMessagePush("1", 0, 0);
		//更新场景执行情况
		HashMap<String, String> scenemap = new HashMap<String, String>();    //初始
		for (SceneBean sb : app.getListScenes())
			scenemap.put(sb.getScene_id()+"", "ready");
		app.setSceneState(scenemap);//获取场景状态表并赋值
		
		Toast.makeText(getActivity(), "恢复完成，瘦网关即将重连，请稍后一分钟。。。", Toast.LENGTH_LONG).show();
	
		
	}	
	
	

	/**
	 * Replaces the right-hand pane with `f` using the child fragment manager;
	 * `commitAllowingStateLoss` lets the commit go through after state has been saved.
	 */
	public void ShowFragment(Fragment f, int value) {

		try {
			FragmentManager fm = getChildFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			// Only a positive `value` is passed as the "key" argument, so -1 callers send no
			// bundle.
			if (value > 0) {
				Bundle bundle = new Bundle();
				bundle.putInt("key", value);
				f.setArguments(bundle);
			}
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.replace(R.id.thin_dev_right_linearlay, f);
			ft.commitAllowingStateLoss();
		} catch (Exception e) {
			System.err.println(e.getMessage() + ":error->" + "窗帘");
		}
	}

	/**
	 * Created without a looper, so it runs on the thread that built this object; `onMessagePush`
	 * and the version thread route UI changes here.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case REFRESH_LISTVIEW_MSG_WHAT:
				ls.clear();
				app.setList_thin_gateway(app.getDb().getListThinGateway(null,0));
				ls.addAll(app.getList_thin_gateway());	
				dga.notifyDataSetChanged();
				clv.setSelection(ls.size());

				break;
			case REFRESH_SOFT_VER_MSG_WHAT:
			
				soft_version.setText(StringUtil.toStringHex(msg.obj.toString()));
				soft_version.setFocusable(false);
				btn_getversion.setBackgroundResource(R.drawable.button_bg_normal);
			
			break;
			case REFRESH_HARD_VER_MSG_WHAT:
				hard_version.setText(StringUtil.toStringHex(msg.obj.toString()));
				hard_version.setFocusable(false);
				btn_getversion.setBackgroundResource(R.drawable.button_bg_normal);
				break;

			}

		}
	};
	private final String REFRESH = "1";


	@Override
	public void onMessagePush(String message, int id, int ktId) {
		// "thin_statechangge" and "1" both reload the list. "soft_ver" or "hard_ver" prefixes are
		// stripped, and the rest is hex-decoded into the matching version field.
		Message MSG = new Message();
		if (message.equals("thin_statechangge"))
			handler.sendEmptyMessage(REFRESH_LISTVIEW_MSG_WHAT);
		else if (message.equals("1")) {
			handler.sendEmptyMessage(REFRESH_LISTVIEW_MSG_WHAT);
		}else if (message.startsWith("soft_ver")) {
			
			MSG.what = REFRESH_SOFT_VER_MSG_WHAT;
			MSG.obj = message.substring("soft_ver".length());
			handler.sendMessage(MSG);
		}else if (message.startsWith("hard_ver")) {
			MSG.what = REFRESH_HARD_VER_MSG_WHAT;
			MSG.obj = message.substring("hard_ver".length());
			handler.sendMessage(MSG);
		}
		
	}
	/**
	 * Reads `db` on a background thread, so it assumes the selection is unchanged while it runs.
	 */
	class check_version_th implements Runnable{

		@Override
		public void run() {
			try {
				String actionsoft = CRC16M
						.getBufHexStr(CommandDataEncapsulation
								.strLength(String.valueOf(Integer
										.toHexString(db
												.getThin_type()))
										+ "04"));
				String actionhard = CRC16M
						.getBufHexStr(CommandDataEncapsulation
								.strLength(String.valueOf(Integer
										.toHexString(db
												.getThin_type()))
										+ "05"));
				
				app.getCtrlZigBee().sendOtherwithoutcrc(
						db.getThin_id(), actionsoft);
				// The half-second gap keeps the hardware-version request from following the
				// software one immediately.
				Thread.sleep(500);
				app.getCtrlZigBee().sendOtherwithoutcrc(
						db.getThin_id(), actionhard);
				
			} catch (Exception e) {
				e.printStackTrace();
			}		
			
		}
		
	}

	
}
