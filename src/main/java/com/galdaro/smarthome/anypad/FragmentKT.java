/*
 * Drives a control screen for infrared-learned air conditioning units. The same row of radio tabs
 * also covers four kinds of gateway devices, each shown through a list adapter. Picking a unit
 * loads its stored action rows from the database; getActionById sorts them by type id into switch,
 * mode, swing, wind and temperature groups and enables the matching buttons. The show methods then
 * redraw the panel from the unit's KTBean state. Each button click cycles that state through a
 * group and sends the chosen order to the unit's address over the app's ZigBee controller. findIR
 * and a one-shot timer supply that address, and pushed messages for the selected unit are replayed
 * through messageHandler to refresh the images.
 */
package com.galdaro.smarthome.anypad;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.galdaro.gateway.adapter.AirConditionAdapter;
import com.galdaro.gateway.adapter.ElectricHeatAdapter;
import com.galdaro.gateway.adapter.VentilationAdapter;
import com.galdaro.gateway.adapter.WaterHeatAdapter;
import com.galdaro.gateway.bean.ActionBean;
import com.galdaro.gateway.bean.DevTypeEnum;
import com.galdaro.gateway.bean.DeviceBean;
import com.galdaro.gateway.bean.KTBean;
import com.galdaro.gateway.sdcardWR.Sdcardrw;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * kt is the selected unit shared by every handler. The group lists and order arrays hold kt's
 * actions only until getActionById rebuilds them for the next selection. adr and thin_id belong to
 * whatever id findIR was last given. getViewById must bind the buttons before getActionById,
 * setViewFalse or any show method runs, since all of them touch the views.
 */
public class FragmentKT extends MyActivity implements View.OnClickListener {

    /**
     * Source of the device list, the unit list, the database, the ZigBee controller and the main
     * screen's handler; assigned in onCreateView before any of these are read.
     */
    private App app;

    /**
     * Container of the unit controls; shown when a unit tab is checked and hidden when a
     * device-type tab shows lv_show instead.
     */
    private LinearLayout ir_kt;

    // **************************	定义相关变量和控件		***********************
    private KTBean kt;

    /**
     * Units taken from app.getKts(). Radio ids 0 to size minus one index straight into this list,
     * so its order fixes the tab order.
     */
    private List<KTBean> ls;

    /**
     * Tab row built by getRG; each checked id selects either a unit or one of the four device
     * lists.
     */
    private RadioGroup rg;

    private Button btnMode;// 模式

    private Button btnHot;// 制热

    private Button btnCold;// 制冷

    private Button btnzuoyou;// 左右

    private Button btnshangxia;// 上下

    private Button btnWind;

    private TextView tvHot;// 热字

    private TextView tvCold;// 冷字

    private ImageView iv;// 温度十位

    private ImageView iv1;// 温度个位

    private ImageView ivWind;// 风

    private Button btnAdd;// 加

    int lx = 0;

    private Button btnReduce;// 减

    /**
     * Id of the last checked unit tab; onCheckedChanged reads the same unit through it that kt
     * holds.
     */
    int index = 0;

    // 五个模式的图标切换
    private ImageView[] imageViews = new ImageView[5];

    /**
     * Shows the vertical swing state from kt.isBaifeng, drawn by showImgBaifeng.
     */
    private ImageView imgShangxia;

    /**
     * Shows the left-right swing state from kt.isZuoyou.
     */
    private ImageView imgZuoyou;

    private Button btnSwitch;

    /**
     * Open and close pictures for the switch button, chosen by theme in getViewById; showSwitchImg
     * needs both to be set.
     */
    private Drawable drawableTopOpen;

    private Drawable drawableTopClose;

    private LinearLayout linear_ll_kt;

    /**
     * Root view, kept across onCreateView calls so it can be detached from an old parent and
     * replaced.
     */
    private View v = null;

    /**
     * Action rows for kt as read from the database, in index_id order. That order decides which
     * entry each cycling button picks next.
     */
    private List<ActionBean> abs;

    /**
     * Destination address for sendOther. findIR resets it to null, and onClick sends mode, wind,
     * swing and temperature orders only while it is non-empty.
     */
    private String adr;// 物理地址

    /**
     * Id passed with each sendOther call; while it stays zero, findIR keeps scheduling another
     * lookup.
     */
    private int thin_id;// 物理ID

    /**
     * Reader for the theme and focus files, created anew each time onCreateView runs.
     */
    private Sdcardrw file_data;

    /**
     * Theme read from file: null and "green" share the default pictures, and "blue" selects the
     * blue set.
     */
    private String themeID;// 主题ID

    /**
     * Focus setting read from file: "open" selects the focus layouts and tab backgrounds, while
     * null and "close" select the plain ones.
     */
    private String FocuseID;// 选中图标ID

    // 温度分组
    private List<ActionBean> hots = new ArrayList<ActionBean>();

    /**
     * Cooling set points with type ids from 34 up; the cooling branch of wendu steps through them
     * in list order.
     */
    private List<ActionBean> colds = new ArrayList<ActionBean>();

    /**
     * Wind speeds with type ids 15 to 17, cycled by wind() in list order.
     */
    private List<ActionBean> winds = new ArrayList<ActionBean>();

    // 开关指令：[0] 用于打开，[1] 用于关闭
    private String[] switchOrders = { "", "" };

    /**
     * Left-right swing orders used while heating: slot 0 (type 7) is sent when swing turns off and
     * slot 1 (type 8) when it turns on.
     */
    private String[] zuoyou = new String[2];

    /**
     * Vertical swing orders used while heating, types 9 and 10, with the same off and on slots as
     * zuoyou.
     */
    private String[] shangxia = new String[2];

    /**
     * Left-right swing orders used while cooling, types 11 and 12.
     */
    private String[] zuoyou1 = new String[2];

    /**
     * Vertical swing orders used while cooling, types 13 and 14.
     */
    private String[] shangxia1 = new String[2];

    /**
     * Mode entries, types 2 to 6 in list order. A mode number is the type id minus 2, so type 2 is
     * mode 0 (cooling) and type 3 is mode 1 (heating).
     */
    private List<ActionBean> mode = new ArrayList<ActionBean>();

    /**
     * Each of the four adapters is built in getRG only when its device list is non-empty, and is
     * set on lv_show when its tab is checked.
     */
    private AirConditionAdapter aca;

    private ElectricHeatAdapter eha;

    private WaterHeatAdapter wha;

    private VentilationAdapter va;

    /**
     * Delay in milliseconds, 15 seconds, before findIR is retried for a unit whose thin id is
     * still zero.
     */
    private final int timeF5 = 1000 * 15;

    /**
     * List that shows one of the four adapters; hidden while a unit tab is checked.
     */
    private ListView lv_show;

    /**
     * Devices sorted by type in initHlist: lsA air conditioners, lsE electric heat, lsW water
     * heat, lsV ventilation. A non-empty list adds a tab and an adapter, and an adapter removal in
     * onStop.
     */
    private List<DeviceBean> lsA = new ArrayList<DeviceBean>();

    private List<DeviceBean> lsE = new ArrayList<DeviceBean>();

    private List<DeviceBean> lsW = new ArrayList<DeviceBean>();

    private List<DeviceBean> lsV = new ArrayList<DeviceBean>();

    // ************************* 网关发送获取远红外消息并处理	**************************

    /**
     * 获取 远红外
     *
     * @param id
     *            远红外id
     */
    private void findIR(int id) {
        // Fills adr and thin_id from the device with this id; an id that matches no device leaves
        // adr null and thin_id 0, so no command goes to another device. A thin_id of 0 sends two fixed commands, reports the device name as message 339
        // and schedules a retry after timeF5. The retry repeats until a non-zero thin_id arrives
        // or onStop cancels the task. It looks up the currently selected kt, not necessarily this
        // id.
        adr = null;
        thin_id = 0;
        List<DeviceBean> list = app.getListDevs();
        for (DeviceBean dev : list) {
            if (dev.getDevice_id() == id) {
                adr = dev.getDeviceAdress();
                thin_id = dev.getThinId();
                if (thin_id != 0) {
                    break;
                }
                app.getCtrlZigBee().sendOther(-1, "ffff", "81", "00", "01");
                app.getCtrlZigBee().sendOther(-1, "0000", "7f", "7e", "01");
                String Str_dev_name = dev.getDeviceName();
                Message msg = new Message();
                msg.what = 339;
                msg.obj = Str_dev_name;
                // handleMessage is called directly rather than queued, so message 339 is handled
                // at once on the thread running findIR.
                app.getMain().updatahandler.handleMessage(msg);
                setTime();
                break;
            }
        }
    }

    /**
     * At most one retry is pending: setTime cancels the old task and timer before making new ones,
     * and onStop cancels both.
     */
    TimerTask task = null;

    Timer timer = null;

    /**
     * The TimerTask runs on the Timer's own thread, so it only posts message 2 here. findIR then
     * runs on the thread this handler was created on.
     */
    @SuppressLint("HandlerLeak")
    Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 2) {
                findIR(kt.getDevId());
            }
        }
    };

    /**
     * Timer.cancel ends the old timer's thread and drops its scheduled tasks, so a new Timer is
     * made on every call. schedule runs the task once after timeF5 and does not repeat it.
     */
    private void setTime() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        task = new TimerTask() {
            @Override
            public void run() {
                timerHandler.sendEmptyMessage(2);
            }
        };
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        timer = new Timer();
        timer.schedule(task, timeF5);
    }

    /**
     * Binds the panel controls inside v, picks the switch pictures for the theme and routes the
     * clicks of all nine buttons to onClick.
     */
    private void getViewById(View v) {

        ir_kt = (LinearLayout) v.findViewById(R.id.ir_kt);
        lv_show = (ListView) v.findViewById(R.id.lv_show);

        // A themeID other than null, "green" or "blue" assigns neither picture here, so the
        // previous values stay.
        if (themeID == null) {
            drawableTopOpen = getResources().getDrawable(R.drawable.cz_open);
            drawableTopClose = getResources().getDrawable(R.drawable.cz_close);
        } else if (themeID.equals("green")) {
            drawableTopOpen = getResources().getDrawable(R.drawable.cz_open);
            drawableTopClose = getResources().getDrawable(R.drawable.cz_close);
        } else if (themeID.equals("blue")) {
            drawableTopOpen = getResources().getDrawable(
                    R.drawable.cz_open_blue);
            drawableTopClose = getResources().getDrawable(
                    R.drawable.cz_open_1_blue);
        }
        // ************************* 远红外模拟按钮匹配控件	**************************
        btnSwitch = (Button) v.findViewById(R.id.btn_kt_switch);
        btnMode = (Button) v.findViewById(R.id.btn_mode);
        btnHot = (Button) v.findViewById(R.id.btn_hot);
        btnCold = (Button) v.findViewById(R.id.btn_cold);
        btnzuoyou = (Button) v.findViewById(R.id.btn_zuoyou);
        btnshangxia = (Button) v.findViewById(R.id.btn_shangxia);
        btnWind = (Button) v.findViewById(R.id.btn_wind);
        tvCold = (TextView) v.findViewById(R.id.tv_kt_cold);
        tvHot = (TextView) v.findViewById(R.id.tv_kt_hot);
        iv = (ImageView) v.findViewById(R.id.iv_kt);
        iv1 = (ImageView) v.findViewById(R.id.iv_kt_);
        ivWind = (ImageView) v.findViewById(R.id.iv_wind);
        btnAdd = (Button) v.findViewById(R.id.btn_kt_wendu_add);
        btnAdd.setOnClickListener(this);
        btnReduce = (Button) v.findViewById(R.id.btn_kt_wendu_reduce);
        linear_ll_kt = (LinearLayout) v.findViewById(R.id.ll_kt);
        // Slot i shows mode i; showModeImg relies on this when it walks the five slots.
        imageViews[0] = (ImageView) v.findViewById(R.id.iv_c_5);
        imageViews[1] = (ImageView) v.findViewById(R.id.iv_c_6);
        imageViews[2] = (ImageView) v.findViewById(R.id.iv_c_7);
        imageViews[3] = (ImageView) v.findViewById(R.id.iv_c_8);
        imageViews[4] = (ImageView) v.findViewById(R.id.iv_c_9);
        imgZuoyou = (ImageView) v.findViewById(R.id.iv_zuoyou);
        imgShangxia = (ImageView) v.findViewById(R.id.iv_shangxia);

        btnReduce.setOnClickListener(this);
        btnMode.setOnClickListener(this);
        btnHot.setOnClickListener(this);
        btnCold.setOnClickListener(this);
        btnzuoyou.setOnClickListener(this);
        btnshangxia.setOnClickListener(this);
        btnWind.setOnClickListener(this);
        btnSwitch.setOnClickListener(this);

        // Reports a finished touch on the panel to the main screen as message 338, the same
        // message onClick sends. Returning false leaves the event unconsumed for the view's own
        // handling.
        linear_ll_kt.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    app.getMain().updatahandler.sendEmptyMessage(338);
                }
                return false;
            }
        });
    }

    // **************************		远红外模拟相关方法		**************************

    private void showSwitchImg() {
        // setCompoundDrawables draws only within bounds already set on the drawable. Each picture
        // therefore first gets bounds of its own minimum width and height. The open or closed
        // picture follows kt.isOpen.
        if (kt.isOpen()) {
            this.drawableTopOpen.setBounds(0, 0, this.drawableTopOpen
                    .getMinimumWidth(), this.drawableTopOpen
                    .getMinimumHeight());
            btnSwitch.setCompoundDrawables(null, drawableTopOpen, null, null);
        } else {
            this.drawableTopClose.setBounds(0, 0, this.drawableTopClose
                    .getMinimumWidth(), this.drawableTopClose
                    .getMinimumHeight());
            btnSwitch.setCompoundDrawables(null, drawableTopClose, null, null);
        }
    }

    /**
     * Picks the lit or plain picture for each swing direction from kt's two flags.
     */
    private void showImgBaifeng() {
        if (kt.isBaifeng()) {
            imgShangxia.setImageResource(R.drawable.c_3_1);
        } else {
            imgShangxia.setImageResource(R.drawable.c_3);
        }

        if (kt.isZuoyou()) {
            imgZuoyou.setImageResource(R.drawable.c_4_1);
        } else {
            imgZuoyou.setImageResource(R.drawable.c_4);
        }
    }

    /**
     * Turns kt's set point into two digit images. The value drops by 2, and by 16 more when
     * cooling, so heating type 24 shows 22 and cooling type 40 shows 22. A result of zero or less
     * leaves the digits unchanged.
     */
    private void showImg() {
        int wd = kt.getWendu() - 2;
        if (kt.getMode() == 0)
            wd = wd - 16;
        if (wd >= 1) {
            int[] imgs = new int[] { R.drawable.wd_0, R.drawable.wd_1,
                    R.drawable.wd_2, R.drawable.wd_3, R.drawable.wd_4,
                    R.drawable.wd_5, R.drawable.wd_6, R.drawable.wd_7,
                    R.drawable.wd_8, R.drawable.wd_9 };
            int ones = wd % 10;// 个位
            int tens = (wd / 10) % 10;// 十位

            // A heating set point of 15, the reset value, gives 13, which is shown as 00 instead.
            if (ones == 3 && tens == 1)// 1和3特殊情况
            {
                ones = 0;
                tens = 0;
            }
            iv1.setImageResource(imgs[ones]);
            iv.setImageResource(imgs[tens]);
        }
    }

    /**
     * Wind 16 and 17 have their own pictures; 0 (unset), 15 and any other value show the first
     * picture.
     */
    private void showWindImg() {
        int windType = kt.getWind();
        int[] windImgs = new int[] { R.drawable.b_1, R.drawable.d_1,
                R.drawable.d_2 };
        if (windType == 16)
            ivWind.setImageResource(windImgs[1]);
        else if (windType == 17)
            ivWind.setImageResource(windImgs[2]);
        else {
            ivWind.setImageResource(windImgs[0]);
        }
    }

    /**
     * Index i of both arrays pairs with imageViews[i]. Only the slot equal to kt's mode is lit, so
     * mode -1 or any mode above 4 lights none.
     */
    private void showModeImg() {
        int[] selectedImgs = new int[] { R.drawable.c_9, R.drawable.c_6,
                R.drawable.c_7, R.drawable.c_8, R.drawable.c_5 };
        int[] normalImgs = new int[] { R.drawable.c_9_1, R.drawable.c_6_1,
                R.drawable.c_7_1, R.drawable.c_8_1, R.drawable.c_5_1 };
        for (int i = 0; i < normalImgs.length; i++) {
            if (kt.getMode() == i)
                imageViews[i].setImageResource(selectedImgs[i]);
            else {
                imageViews[i].setImageResource(normalImgs[i]);
            }
        }
    }

    // 区别指令集
    private void getActionById(List<ActionBean> ls) {
        // Clears the old unit's orders and disables the buttons before reading the new rows, so a
        // button stays off unless a row for it exists. The two swing buttons are enabled later, by
        // hotOrCold.
        clearArray();
        setViewFalse();
        for (ActionBean ab : ls) {
            int type = ab.getJdTypeId();
            switch (type) {
                case 0:
                    // Types 0 and 1 fill the open and close slots; either one enables the switch
                    // button.
                    this.btnSwitch.setEnabled(true);
                    this.switchOrders[0] = ab.getOrder();
                    break;
                case 1:
                    this.switchOrders[1] = ab.getOrder();
                    this.btnSwitch.setEnabled(true);
                    break;
                // Types 2 and 3 also store their order as the tag of the cooling and heating
                // buttons. onClick sends that tag when no temperature order is chosen.
                case 2:
                    btnCold.setEnabled(true);
                    btnCold.setTag(ab.getOrder());
                    this.mode.add(ab);
                    break;

                case 3:
                    btnHot.setEnabled(true);
                    btnHot.setTag(ab.getOrder());
                    this.mode.add(ab);
                    break;
                // Types 4 to 6 are modes with no button of their own, reached only by cycling with
                // the mode button.
                case 4:
                case 5:
                case 6:
                    this.mode.add(ab);
                    break;
                case 7:
                    this.zuoyou[0] = ab.getOrder();
                    break;
                case 8:
                    this.zuoyou[1] = ab.getOrder();
                    break;
                case 9:
                    this.shangxia[0] = ab.getOrder();
                    break;
                case 10:
                    this.shangxia[1] = ab.getOrder();
                    break;
                case 11:
                    this.zuoyou1[0] = ab.getOrder();
                    break;
                case 12:
                    this.zuoyou1[1] = ab.getOrder();
                    break;
                case 13:
                    this.shangxia1[0] = ab.getOrder();
                    break;
                case 14:
                    this.shangxia1[1] = ab.getOrder();
                    break;
                // Remaining ids split into wind (15 to 17), heating (18 to 33) and cooling (34 and
                // up); negative ids are dropped.
                default:
                    if (type > 14 && type < 18) {
                        this.winds.add(ab);
                    } else if (type > 17 && type < 34) {
                        this.hots.add(ab);
                    } else if (type > 33) {
                        this.colds.add(ab);
                    }
                    break;
            }
        }
        if (mode.size() > 0) {
            this.btnMode.setEnabled(true);
            // For example, a first mode row of type 3 gives mode 1, heating.
            if (kt.getMode() == -1)// -1表示i未初始化
                kt.setMode(this.mode.get(0).getJdTypeId() - 2);
            // Applies the mode's label sizes and enables the swing buttons whose orders exist for
            // that mode.
            hotOrCold(kt.getMode());
        }
        if (winds.size() > 0)
            this.btnWind.setEnabled(true);
        // Add and reduce are enabled if either temperature group has entries, even when the
        // current mode's group is empty.
        if (hots.size() > 0 || colds.size() > 0) {
            btnAdd.setEnabled(true);
            btnReduce.setEnabled(true);
        }
    }

    /**
     * Slots are set to null, not back to the initial empty strings; onClick tests for both before
     * sending.
     */
    private void clearArray() {
        this.switchOrders[0] = null;
        this.switchOrders[1] = null;
        this.zuoyou[0] = null;
        this.zuoyou[1] = null;
        this.shangxia[0] = null;
        this.shangxia[1] = null;
        this.zuoyou1[0] = null;
        this.zuoyou1[1] = null;
        this.shangxia1[0] = null;
        this.shangxia1[1] = null;
        this.mode.clear();
        this.hots.clear();
        this.colds.clear();
        this.winds.clear();
    }

    private void setViewFalse() {
        this.btnSwitch.setEnabled(false);
        this.btnCold.setEnabled(false);
        this.btnHot.setEnabled(false);
        this.btnWind.setEnabled(false);
        this.btnshangxia.setEnabled(false);
        this.btnzuoyou.setEnabled(false);
        this.btnMode.setEnabled(false);
        this.btnAdd.setEnabled(false);
        this.btnReduce.setEnabled(false);
    }

    /**
     * Steps kt's wind to the next entry of winds and returns its order. Wind 0 gives the first
     * entry, or null when winds is empty. From the last entry it wraps: with types 15, 16, 17 and
     * wind 17 the result is 15. A wind value not found in the list returns "" and leaves kt
     * unchanged.
     */
    private String wind() {
        String order = "";
        int wind = kt.getWind();
        if (wind == 0)// 未初始化
        {
            if (winds.size() == 0)
                return null;
            kt.setWind(winds.get(0).getJdTypeId());
            return winds.get(0).getOrder();
        }
        for (int i = 0; i < winds.size(); i++) {
            if (winds.get(i).getJdTypeId() == wind) {
                // 相等时
                if (i + 1 == winds.size()) {
                    kt.setWind(winds.get(0).getJdTypeId());
                    order = winds.get(0).getOrder();
                    break;
                } else if (winds.size() > 1) {
                    kt.setWind(winds.get(i + 1).getJdTypeId());
                    order = winds.get(i + 1).getOrder();
                    break;
                } else {
                    kt.setWind(winds.get(i).getJdTypeId());
                    order = winds.get(i).getOrder();
                }
            }
        }
        return order;
    }

    /**
     * falg true steps up and false steps down, through the heating group in mode 1 or the cooling
     * group in mode 0; any other mode returns null. A set point of 15 jumps to the group's first
     * entry in either direction. Otherwise both ends wrap: with heating types 18 to 33, up from 33
     * gives 18 and down from 18 gives 33. A set point not in the group returns null and changes
     * nothing.
     */
    private String wendu(boolean falg) {
        String order = null;
        int wd = kt.getWendu();
        int hotSize = hots.size();
        int coldSize = colds.size();

        if (kt.getMode() == 1) {
            if (hotSize > 0 && wd == 15) {
                kt.setWendu(hots.get(0).getJdTypeId());
                order = hots.get(0).getOrder();
            } else {
                // 当前温度进行比较
                for (int i = 0; i < hotSize; i++) {
                    if (hots.get(i).getJdTypeId() == wd) {
                        if (falg) {
                            if (i + 1 == hotSize) {
                                kt.setWendu(hots.get(0).getJdTypeId());
                                order = hots.get(0).getOrder();
                                break;
                            } else {
                                kt.setWendu(hots.get(i + 1).getJdTypeId());
                                order = hots.get(i + 1).getOrder();
                                break;
                            }
                        } else {
                            if (i == 0) {
                                kt.setWendu(hots.get(hotSize - 1).getJdTypeId());
                                order = hots.get(hotSize - 1).getOrder();
                                break;
                            } else {
                                kt.setWendu(hots.get(i - 1).getJdTypeId());
                                order = hots.get(i - 1).getOrder();
                                break;
                            }
                        }
                    }
                }
            }// 结束特殊比较
        } else if (kt.getMode() == 0) {
            if (coldSize > 0 && wd == 15) {
                kt.setWendu(colds.get(0).getJdTypeId());
                order = colds.get(0).getOrder();
            }
            // 当前温度进行比较
            else {
                for (int i = 0; i < coldSize; i++) {
                    if (colds.get(i).getJdTypeId() == wd) {
                        if (falg) {
                            if (i + 1 == coldSize) {
                                kt.setWendu(colds.get(0).getJdTypeId());
                                order = colds.get(0).getOrder();
                                break;
                            } else {
                                kt.setWendu(colds.get(i + 1).getJdTypeId());
                                order = colds.get(i + 1).getOrder();
                                break;
                            }
                        } else {
                            if (i == 0) {
                                kt.setWendu(colds.get(coldSize - 1)
                                        .getJdTypeId());
                                order = colds.get(coldSize - 1).getOrder();
                                break;
                            } else {
                                kt.setWendu(colds.get(i - 1).getJdTypeId());
                                order = colds.get(i - 1).getOrder();
                                break;
                            }
                        }
                    }
                }
            }// 结束制冷特殊比较
        }
        return order;
    }

    /**
     * falg true toggles left-right swing and false toggles vertical swing. Turning a direction off
     * returns slot 0 of its array and turning it on returns slot 1. Heating reads zuoyou and
     * shangxia; cooling reads zuoyou1 and shangxia1. Other modes return null and leave both flags
     * unchanged.
     */
    private String baifeng(boolean falg) {
        String s = null;
        if (kt.getMode() == 1) {
            if (falg) {
                if (kt.isZuoyou()) {
                    kt.setZuoyou(false);
                    s = this.zuoyou[0];
                } else {
                    kt.setZuoyou(true);
                    s = this.zuoyou[1];
                }
            } else {
                if (kt.isBaifeng()) {
                    kt.setBaifeng(false);
                    s = this.shangxia[0];
                } else {
                    kt.setBaifeng(true);
                    s = this.shangxia[1];
                }
            }
        } else if (kt.getMode() == 0) {
            if (falg) {
                if (kt.isZuoyou()) {
                    kt.setZuoyou(false);
                    s = this.zuoyou1[0];
                } else {
                    kt.setZuoyou(true);
                    s = this.zuoyou1[1];
                }
            } else {
                if (kt.isBaifeng()) {
                    kt.setBaifeng(false);
                    s = this.shangxia1[0];
                } else {
                    kt.setBaifeng(true);
                    s = this.shangxia1[1];
                }
            }
        }
        return s;
    }

    // 模式：1 制热，0 制冷
    private void hotOrCold(int mode) {
        if (mode == 1) {// 由制冷切换过来时从15显示
            if (kt.getMode() == 0)
                kt.setWendu(15);
            kt.setMode(1);
            this.tvHot.setTextSize(30);
            this.tvCold.setTextSize(15);
            // Each swing button is enabled when either its on or its off order exists for this
            // mode.
            if (zuoyou[0] == null && zuoyou[1] == null)
                btnzuoyou.setEnabled(false);
            else
                btnzuoyou.setEnabled(true);
            if (shangxia[0] == null && shangxia[1] == null)
                btnshangxia.setEnabled(false);
            else
                btnshangxia.setEnabled(true);
        } else if (mode == 0) {// 由制热切换过来时从15显示
            if (kt.getMode() == 1)
                kt.setWendu(15);
            kt.setMode(0);
            this.tvHot.setTextSize(15);
            this.tvCold.setTextSize(30);
            if (zuoyou1[0] == null && zuoyou1[1] == null)
                btnzuoyou.setEnabled(false);
            else
                btnzuoyou.setEnabled(true);
            if (shangxia1[0] == null && shangxia1[1] == null)
                btnshangxia.setEnabled(false);
            else
                btnshangxia.setEnabled(true);
        } else {
            this.tvHot.setTextSize(15);
            this.tvCold.setTextSize(15);
        }
    }

    /**
     * Moves kt to the mode after the current one in list order, wrapping to the first, and returns
     * that row's order. With rows of types 2, 3 and 4 and mode 1, the next row is type 4 and the
     * mode becomes 2. A mode found in no row, such as -1, returns "" and changes nothing. The
     * local index hides the field.
     */
    private String ctrlMode() {
        String order = "";
        int size = this.mode.size();
        int index = kt.getMode();
        for (int i = 0; i < size; i++) {
            if (index == this.mode.get(i).getJdTypeId() - 2) {
                if (i + 1 == size) {
                    kt.setMode(this.mode.get(0).getJdTypeId() - 2);
                    order = this.mode.get(0).getOrder();
                    break;
                } else {
                    kt.setMode(this.mode.get(i + 1).getJdTypeId() - 2);
                    order = this.mode.get(i + 1).getOrder();
                    break;
                }
            }
        }
        return order;
    }

    // ************************* 视图初始化		**************************
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // A view that still has a parent cannot be added to another, so the kept root is detached
        // first.
        if (v != null) {
            ViewGroup parent = (ViewGroup) v.getParent();
            if (parent != null) {
                parent.removeView(v);
            }
        }
        // Theme and focus are read anew on every creation, so a changed file takes effect the next
        // time the view is built.
        file_data = new Sdcardrw();
        file_data.init(getActivity().getApplicationContext());
        // 获取主题文件中的themeID
        themeID = file_data.readSDFile("Mythemefile");
        FocuseID = file_data.readSDFile("MyFocusefile");
        // ---------------------------主题文件中无数据-------------
        if (themeID == null) {
            if (FocuseID == null) {
                v = inflater.inflate(R.layout.fragment_kt, container, false);
            } else if (FocuseID.equals("close")) {
                v = inflater.inflate(R.layout.fragment_kt, container, false);
            } else if (FocuseID.equals("open")) {
                v = inflater.inflate(R.layout.fragment_kt_focuse, container,
                        false);
            }
        } else if (themeID.equals("green")) {
            if (FocuseID == null) {
                v = inflater.inflate(R.layout.fragment_kt, container, false);
            } else if (FocuseID.equals("close")) {
                v = inflater.inflate(R.layout.fragment_kt, container, false);
            } else if (FocuseID.equals("open")) {
                v = inflater.inflate(R.layout.fragment_kt_focuse, container,
                        false);
            }
        } else if (themeID.equals("blue")) {
            if (FocuseID == null) {
                v = inflater.inflate(R.layout.fragment_kt_blue, container,
                        false);
            } else if (FocuseID.equals("close")) {
                v = inflater.inflate(R.layout.fragment_kt_blue, container,
                        false);
            } else if (FocuseID.equals("open")) {
                v = inflater.inflate(R.layout.fragment_kt_blue_focuse,
                        container, false);
            }
        }
        // app has to be set before initHlist and getRG, which read its device and unit lists.
        app = (App) getActivity().getApplication();
        // Fills the device lists that getRG checks when it adds tabs, so it must run before getRG.
        initHlist();

        ls = app.getKts();

        getViewById(v);
        getRG(v);
        // With units present, the first unit tab is checked, kt is set to the first unit for
        // onStart, and the device list is hidden.
        if (ls.size() > 0) {
            RadioButton radioButton = (RadioButton) this.rg.getChildAt(0);
            radioButton.setChecked(true);
            kt = ls.get(0);
            this.lv_show.setVisibility(View.GONE);
        } else {
            // With no units and no devices, a no-data layout is returned in place of the one just
            // built.
            if (lsA.size() <= 0 && lsE.size() <= 0 && lsW.size() <= 0
                    && lsV.size() <= 0) {
                v = inflater.inflate(R.layout.no_data, container, false);
                return v;
            }
            // With devices only, child 0 is the first device tab, so checking it shows that
            // device's list, and the unit panel is hidden.
            RadioButton radioButton = (RadioButton) this.rg.getChildAt(0);
            radioButton.setChecked(true);
            this.ir_kt.setVisibility(View.GONE);
        }
        return v;
    }

    /**
     * Adds one tab per unit, with ids 0 to n-1 where n is ls.size(). Then one tab is added per
     * non-empty device list, with fixed ids: n for air conditioners, n+1 electric heat, n+2 water
     * heat and n+3 ventilation. The ids stay fixed when a list is empty, which lets the listener
     * map an id straight to its adapter.
     */
    private void getRG(View v) {
        rg = (RadioGroup) v.findViewById(R.id.rg_room);
        RadioButton radioButton;
        for (int i = 0; i < ls.size(); i++) {
            radioButton = new RadioButton(getActivity());
            radioButton.setPadding(15, 3, 15, 10);
            radioButton.setId(i);
            radioButton.setTextSize(20);
            radioButton.setText(ls.get(i).getName());
            radioButton.setButtonDrawable(getResources().getDrawable(
                    R.color.transparent));
            // This first choice is overwritten by the focus-aware block below; it stays only when
            // FocuseID is none of null, "close" and "open".
            if (themeID == null) {
                radioButton.setBackgroundResource(R.drawable.top_foucs);
            } else if (themeID.equals("green")) {
                radioButton.setBackgroundResource(R.drawable.top_foucs);
            } else if (themeID.equals("blue")) {
                radioButton.setBackgroundResource(R.drawable.top_foucs_blue);
            }
            if (themeID == null) {
                if (FocuseID == null) {
                    radioButton.setBackgroundResource(R.drawable.top_foucs);
                } else if (FocuseID.equals("close")) {
                    radioButton.setBackgroundResource(R.drawable.top_foucs);
                } else if (FocuseID.equals("open")) {
                    radioButton
                            .setBackgroundResource(R.drawable.top_foucs_focuse);
                }

            } else if (themeID.equals("green")) {
                if (FocuseID == null) {
                    radioButton.setBackgroundResource(R.drawable.top_foucs);
                } else if (FocuseID.equals("close")) {
                    radioButton.setBackgroundResource(R.drawable.top_foucs);
                } else if (FocuseID.equals("open")) {
                    radioButton
                            .setBackgroundResource(R.drawable.top_foucs_focuse);
                }

            } else if (themeID.equals("blue")) {
                if (FocuseID == null) {
                    radioButton.setBackgroundResource(R.drawable.top_foucs_blue);
                } else if (FocuseID.equals("close")) {
                    radioButton.setBackgroundResource(R.drawable.top_foucs_blue);
                } else if (FocuseID.equals("open")) {
                    radioButton
                            .setBackgroundResource(R.drawable.top_foucs_blue_focuse);
                }
            }

            rg.addView(radioButton);
        }
        if (lsA.size() > 0) {
            radioButton = new RadioButton(getActivity());
            radioButton.setPadding(15, 3, 15, 10);
            radioButton.setId(ls.size());
            radioButton.setTextSize(20);
            radioButton.setText("中央空调");
            radioButton.setButtonDrawable(getResources().getDrawable(
                    R.color.transparent));
            if (themeID == null) {
                radioButton.setBackgroundResource(R.drawable.top_foucs);
            } else if (themeID.equals("green")) {
                radioButton.setBackgroundResource(R.drawable.top_foucs);
            } else if (themeID.equals("blue")) {
                radioButton.setBackgroundResource(R.drawable.top_foucs_blue);
            }
            if (themeID == null) {
                if (FocuseID == null) {
                    radioButton.setBackgroundResource(R.drawable.top_foucs);
                } else if (FocuseID.equals("close")) {
                    radioButton.setBackgroundResource(R.drawable.top_foucs);
                } else if (FocuseID.equals("open")) {
                    radioButton
                            .setBackgroundResource(R.drawable.top_foucs_focuse);
                }

            } else if (themeID.equals("green")) {
                if (FocuseID == null) {
                    radioButton.setBackgroundResource(R.drawable.top_foucs);
                } else if (FocuseID.equals("close")) {
                    radioButton.setBackgroundResource(R.drawable.top_foucs);
                } else if (FocuseID.equals("open")) {
                    radioButton
                            .setBackgroundResource(R.drawable.top_foucs_focuse);
                }

            } else if (themeID.equals("blue")) {
                if (FocuseID == null) {
                    radioButton.setBackgroundResource(R.drawable.top_foucs_blue);
                } else if (FocuseID.equals("close")) {
                    radioButton.setBackgroundResource(R.drawable.top_foucs_blue);
                } else if (FocuseID.equals("open")) {
                    radioButton
                            .setBackgroundResource(R.drawable.top_foucs_blue_focuse);
                }
            }

            rg.addView(radioButton);
            // The adapter is built only when its tab exists, and the checked-id listener hands it
            // to lv_show.
            aca = new AirConditionAdapter(getActivity(), app);

        }
        if (lsE.size() > 0) {
            radioButton = new RadioButton(getActivity());
            radioButton.setPadding(15, 3, 15, 10);
            radioButton.setId(ls.size() + 1);
            radioButton.setTextSize(20);
            radioButton.setText("地    暖");
            radioButton.setButtonDrawable(getResources().getDrawable(
                    R.color.transparent));
            if (themeID == null) {
                radioButton.setBackgroundResource(R.drawable.top_foucs);
            } else if (themeID.equals("green")) {
                radioButton.setBackgroundResource(R.drawable.top_foucs);
            } else if (themeID.equals("blue")) {
                radioButton.setBackgroundResource(R.drawable.top_foucs_blue);
            }
            if (themeID == null) {
                if (FocuseID == null) {
                    radioButton.setBackgroundResource(R.drawable.top_foucs);
                } else if (FocuseID.equals("close")) {
                    radioButton.setBackgroundResource(R.drawable.top_foucs);
                } else if (FocuseID.equals("open")) {
                    radioButton
                            .setBackgroundResource(R.drawable.top_foucs_focuse);
                }

            } else if (themeID.equals("green")) {
                if (FocuseID == null) {
                    radioButton.setBackgroundResource(R.drawable.top_foucs);
                } else if (FocuseID.equals("close")) {
                    radioButton.setBackgroundResource(R.drawable.top_foucs);
                } else if (FocuseID.equals("open")) {
                    radioButton
                            .setBackgroundResource(R.drawable.top_foucs_focuse);
                }

            } else if (themeID.equals("blue")) {
                if (FocuseID == null) {
                    radioButton.setBackgroundResource(R.drawable.top_foucs_blue);
                } else if (FocuseID.equals("close")) {
                    radioButton.setBackgroundResource(R.drawable.top_foucs_blue);
                } else if (FocuseID.equals("open")) {
                    radioButton
                            .setBackgroundResource(R.drawable.top_foucs_blue_focuse);
                }
            }

            rg.addView(radioButton);
            eha = new ElectricHeatAdapter(getActivity(), app);
        }
        if (lsW.size() > 0) {
            radioButton = new RadioButton(getActivity());
            radioButton.setPadding(15, 3, 15, 10);
            radioButton.setId(ls.size() + 2);
            radioButton.setTextSize(20);
            radioButton.setText("水    暖");
            radioButton.setButtonDrawable(getResources().getDrawable(
                    R.color.transparent));
            if (themeID == null) {
                radioButton.setBackgroundResource(R.drawable.top_foucs);
            } else if (themeID.equals("green")) {
                radioButton.setBackgroundResource(R.drawable.top_foucs);
            } else if (themeID.equals("blue")) {
                radioButton.setBackgroundResource(R.drawable.top_foucs_blue);
            }
            if (themeID == null) {
                if (FocuseID == null) {
                    radioButton.setBackgroundResource(R.drawable.top_foucs);
                } else if (FocuseID.equals("close")) {
                    radioButton.setBackgroundResource(R.drawable.top_foucs);
                } else if (FocuseID.equals("open")) {
                    radioButton
                            .setBackgroundResource(R.drawable.top_foucs_focuse);
                }

            } else if (themeID.equals("green")) {
                if (FocuseID == null) {
                    radioButton.setBackgroundResource(R.drawable.top_foucs);
                } else if (FocuseID.equals("close")) {
                    radioButton.setBackgroundResource(R.drawable.top_foucs);
                } else if (FocuseID.equals("open")) {
                    radioButton
                            .setBackgroundResource(R.drawable.top_foucs_focuse);
                }

            } else if (themeID.equals("blue")) {
                if (FocuseID == null) {
                    radioButton.setBackgroundResource(R.drawable.top_foucs_blue);
                } else if (FocuseID.equals("close")) {
                    radioButton.setBackgroundResource(R.drawable.top_foucs_blue);
                } else if (FocuseID.equals("open")) {
                    radioButton
                            .setBackgroundResource(R.drawable.top_foucs_blue_focuse);
                }
            }

            rg.addView(radioButton);
            wha = new WaterHeatAdapter(getActivity(), app);
        }
        if (lsV.size() > 0) {
            radioButton = new RadioButton(getActivity());
            radioButton.setPadding(15, 3, 15, 10);
            radioButton.setId(ls.size() + 3);
            radioButton.setTextSize(20);
            radioButton.setText("新   风");
            radioButton.setButtonDrawable(getResources().getDrawable(
                    R.color.transparent));
            if (themeID == null) {
                radioButton.setBackgroundResource(R.drawable.top_foucs);
            } else if (themeID.equals("green")) {
                radioButton.setBackgroundResource(R.drawable.top_foucs);
            } else if (themeID.equals("blue")) {
                radioButton.setBackgroundResource(R.drawable.top_foucs_blue);
            }
            if (themeID == null) {
                if (FocuseID == null) {
                    radioButton.setBackgroundResource(R.drawable.top_foucs);
                } else if (FocuseID.equals("close")) {
                    radioButton.setBackgroundResource(R.drawable.top_foucs);
                } else if (FocuseID.equals("open")) {
                    radioButton
                            .setBackgroundResource(R.drawable.top_foucs_focuse);
                }

            } else if (themeID.equals("green")) {
                if (FocuseID == null) {
                    radioButton.setBackgroundResource(R.drawable.top_foucs);
                } else if (FocuseID.equals("close")) {
                    radioButton.setBackgroundResource(R.drawable.top_foucs);
                } else if (FocuseID.equals("open")) {
                    radioButton
                            .setBackgroundResource(R.drawable.top_foucs_focuse);
                }

            } else if (themeID.equals("blue")) {
                if (FocuseID == null) {
                    radioButton.setBackgroundResource(R.drawable.top_foucs_blue);
                } else if (FocuseID.equals("close")) {
                    radioButton.setBackgroundResource(R.drawable.top_foucs_blue);
                } else if (FocuseID.equals("open")) {
                    radioButton
                            .setBackgroundResource(R.drawable.top_foucs_blue_focuse);
                }
            }

            rg.addView(radioButton);
            va = new VentilationAdapter(getActivity(), app);
        }

        // Ids below n select a unit, the next three map to aca, eha and wha, and every higher id,
        // in practice n+3, maps to va.
        this.rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                lv_show.setItemsCanFocus(true);
                if (checkedId < ls.size()) {
                    index = checkedId;
                    kt = ls.get(checkedId);
                    v.invalidate();
                    // Loads the rows for this unit by jd_id and is_kt=19, ordered by index_id, so
                    // cycling follows that order.
                    abs = app
                            .getDb()
                            .getListAbs(
                                    "select * from action where jd_id="
                                            + kt.getId()
                                            + " and is_kt=19 order by index_id ");
                    // ls.get(index) is the same unit as kt; the address lookup starts before the
                    // buttons are rebuilt from its rows.
                    findIR(ls.get(index).getDevId());
                    getActionById(abs);
                    showSwitchImg();
                    showImgBaifeng();
                    showImg();
                    showWindImg();
                    showModeImg();
                    lv_show.setVisibility(View.GONE);
                    ir_kt.setVisibility(View.VISIBLE);
                } else if (checkedId == ls.size()) {
                    // Tab n shows the air conditioner list in lv_show.
                    lv_show.setVisibility(View.VISIBLE);
                    ir_kt.setVisibility(View.GONE);
                    lv_show.setAdapter(aca);
                } else if (checkedId == ls.size() + 1) {
                    lv_show.setVisibility(View.VISIBLE);
                    ir_kt.setVisibility(View.GONE);
                    lv_show.setAdapter(eha);
                } else if (checkedId == ls.size() + 2) {
                    lv_show.setVisibility(View.VISIBLE);
                    ir_kt.setVisibility(View.GONE);
                    lv_show.setAdapter(wha);
                } else {
                    lv_show.setVisibility(View.VISIBLE);
                    ir_kt.setVisibility(View.GONE);
                    lv_show.setAdapter(va);
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs only when ls has units. It reloads kt's actions and restarts the address lookup for
        // the selected unit. getActionById comes first because it may set kt's mode, which the show
        // methods read.
        if(ls.size()>0){
            abs = app
                    .getDb()
                    .getListAbs(
                            "select * from action where jd_id="
                                    + kt.getId()
                                    + " and is_kt=19 order by index_id ");
            getActionById(abs);
            findIR(kt.getDevId());
            showImg();
            showWindImg();
            showSwitchImg();
            showModeImg();
            showImgBaifeng();
        }

    }

    @Override
    public void onStop() {
        // Cancelling here keeps a pending retry from running findIR after the screen stops.
        if (task != null) {
            task.cancel();
            task = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onStop();
        // Asks the device group singleton to drop the adapter for each type that got a tab,
        // matching the tabs added in getRG.
        DeviceGroup dg = DeviceGroup.getSingle(app);
        if (lsA.size() > 0)
            dg.reMoveAdapter(DevTypeEnum.AirConditioner);
        if (lsE.size() > 0)
            dg.reMoveAdapter(DevTypeEnum.ElectricHeat);
        if (lsW.size() > 0)
            dg.reMoveAdapter(DevTypeEnum.WaterHeat);
        if (lsV.size() > 0)
            dg.reMoveAdapter(DevTypeEnum.Ventilation);
    }

    // **************************		界面事件相关方法		**************************
    @Override
    public void onClick(View v) {
        // Every click first sends message 338 to the main screen, whatever the button.
        app.getMain().updatahandler.sendEmptyMessage(338);
        String data = null;
        // The switch works whether or not the unit is open. It flips kt's open flag and sends the
        // open or close order when that slot is non-empty. It calls ctrlKt even when nothing was
        // sent.
        if (v.getId() == R.id.btn_kt_switch) {
            if (!kt.isOpen()) {
                data = this.switchOrders[0];
                kt.setOpen(true);
            } else {
                kt.setOpen(false);
                data = this.switchOrders[1];
            }
            if (data != null && !"".equals(data))
                app.getCtrlZigBee().sendOther(thin_id, adr, "13", "04", data);
            showSwitchImg();
            app.getCtrlZigBee().ctrlKt(-1,kt.getId(), kt);
            showImg();
        } else if (kt.isOpen()) {
            switch (v.getId()) {
                case R.id.btn_kt_wendu_add:
                    // Modes above 1 return at once without sending anything.
                    if (kt.getMode() <= 1) {
                        data = wendu(true);
                        showImg();
                    } else
                        return;
                    break;
                case R.id.btn_kt_wendu_reduce:
                    if (kt.getMode() <= 1) {
                        data = wendu(false);
                        showImg();
                    } else
                        return;
                    break;
                // The first cooling press, and the first after each heating press, also picks a
                // temperature. Coming from heating, hotOrCold sets the point to 15, so
                // wendu(false) gives the first cooling entry. Later presses, or a press where no
                // temperature is found, send the cooling button's stored order.
                case R.id.btn_cold:
                    hotOrCold(0);
                    wendu_hot_flag = 1;
                    if (wendu_cold_flag == 1) {
                        data = wendu(false);
                        wendu_cold_flag--;
                    }
                    if (data == null) {
                        data = (String) this.btnCold.getTag();
                    }
                    showImg();
                    showModeImg();
                    // These three are enabled whether or not the cooling or wind groups have
                    // entries.
                    btnAdd.setEnabled(true);
                    btnReduce.setEnabled(true);
                    btnWind.setEnabled(true);
                    break;
                case R.id.btn_zuoyou:
                    if (kt.getMode() <= 1) {
                        data = baifeng(true);
                        showImg();
                        showImgBaifeng();
                    } else
                        return;
                    break;
                // Mirrors cooling with the flags swapped; from 15, wendu(true) gives the first
                // heating entry.
                case R.id.btn_hot:
                    hotOrCold(1);
                    wendu_cold_flag = 1;
                    if (wendu_hot_flag == 1) {
                        data = wendu(true);
                        wendu_hot_flag--;
                    }
                    if (data == null) {
                        data = (String) this.btnHot.getTag();
                    }
                    showImg();
                    showModeImg();
                    btnAdd.setEnabled(true);
                    btnReduce.setEnabled(true);
                    btnWind.setEnabled(true);
                    break;
                case R.id.btn_shangxia:
                    if (kt.getMode() <= 1) {
                        data = baifeng(false);
                        showImg();
                        showImgBaifeng();
                    } else
                        return;
                    break;
                // ctrlMode picks the next mode and its order, then the set point goes to 15. In
                // heating or cooling, wendu replaces the mode order with the order of that group's
                // first entry, or with null if the group is empty, so only a temperature order is
                // sent. Other modes send the mode order and disable add, reduce and wind.
                case R.id.btn_mode:
                    data = ctrlMode();
                    kt.setWendu(15);
                    hotOrCold(kt.getMode());
                    if (kt.getMode() == 1) {
                        data = wendu(true);
                        btnAdd.setEnabled(true);
                        btnReduce.setEnabled(true);
                        btnWind.setEnabled(true);
                    } else if (kt.getMode() == 0) {
                        data = wendu(false);
                        btnAdd.setEnabled(true);
                        btnReduce.setEnabled(true);
                        btnWind.setEnabled(true);
                    } else {
                        btnAdd.setEnabled(false);
                        btnReduce.setEnabled(false);
                        btnWind.setEnabled(false);
                    }

                    showModeImg();
                    showImg();
                    break;
                // Wind also runs in mode -1, since the guard turns away only modes above 1.
                case R.id.btn_wind:
                    if (kt.getMode() <= 1) {
                        data = wind();
                        showWindImg();
                        showImg();
                    } else
                        return;
                    break;
            }
            // These orders need both an order and a known address, and ctrlKt is called only when
            // one was sent.
            if (data != null && !"".equals(data) && adr != null && !"".equals(adr)) {
                app.getCtrlZigBee().sendOther(thin_id, adr, "13", "04", data);
                app.getCtrlZigBee().ctrlKt(-1,kt.getId(), kt);
            }
        }
    }

    // 切换到制热/制冷后第一次是否需要同时调整温度
    private int wendu_hot_flag = 1;

    /**
     * Both flags start at 1. A heating press clears wendu_hot_flag and sets wendu_cold_flag, and a
     * cooling press does the reverse. So a set point order goes with only the first press after
     * each switch between them.
     */
    private int wendu_cold_flag = 1;

    // **************************		service通信监听相关方法		**************************
    @Override
    public void onMessagePush(String msg, int id, int ktId) {
        // Pushes about other units are dropped. A matching one goes to messageHandler with the
        // push id as its what code, so view updates run on the handler's thread.
        Log.w("message", "fragmentkt" + msg);
        if (kt != null && kt.getId() == ktId) {
            messageHandler.sendEmptyMessage(id);
        }
    }

    @SuppressLint("HandlerLeak")
    Handler messageHandler = new Handler() {
        @Override
        @SuppressLint("NewApi")
        public void handleMessage(Message msg) {
            // Sends no order. It redraws from kt's current fields and, for some codes, sets kt's
            // mode and button states. Codes 0, 1 and 8 force heating, 9 forces cooling, 5 rereads
            // the mode, and 6 and 7 redraw swing. Every code, unknown ones included, ends by
            // redrawing the switch.
            switch (msg.what) {
                case 0:
                case 1:
                    hotOrCold(1);
                    showImg();
                    break;
                case 2:
                case 3:
                    showImg();
                    break;
                case 4:
                    showWindImg();
                    showImg();
                    break;
                case 5:
                    System.out.println(kt.getMode());
                    // Add and reduce follow the mode: off above 1, on for 1, 0 or -1.
                    if (kt.getMode() > 1) {
                        btnAdd.setEnabled(false);
                        btnReduce.setEnabled(false);
                    } else {
                        btnAdd.setEnabled(true);
                        btnReduce.setEnabled(true);
                    }
                    showModeImg();
                    hotOrCold(kt.getMode());
                    showImg();
                    break;
                case 6:
                case 7:
                    showImgBaifeng();
                    break;
                case 8:
                    hotOrCold(1);
                    showModeImg();
                    showImg();
                    btnAdd.setEnabled(true);
                    btnReduce.setEnabled(true);
                    break;
                case 9:
                    hotOrCold(0);
                    showModeImg();
                    showImg();
                    btnAdd.setEnabled(true);
                    btnReduce.setEnabled(true);
                    break;
            }
            showSwitchImg();
            super.handleMessage(msg);
        }
    };

    /**
     * Sorts each device by type into the four lists and skips other types. Each call appends to
     * lists kept as fields.
     */
    private void initHlist() {
        List<DeviceBean> dbs = app.getListDevs();
        for (DeviceBean dev : dbs) {
            switch (dev.getDevType()) {
                case AirConditioner:
                    lsA.add(dev);
                    break;
                case WaterHeat:
                    lsW.add(dev);
                    break;
                case ElectricHeat:
                    lsE.add(dev);
                    break;
                case Ventilation:
                    lsV.add(dev);
                    break;
            }
        }
    }
}
