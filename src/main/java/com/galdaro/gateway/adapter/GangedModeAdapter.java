/*
 * Builds the scene-style rows for the linkage list. Each row shows a name, an optional schedule,
 * and a button icon that reflects the device's enable state. The constructor reads the theme and
 * focus settings and loads two shared icon drawables once. getView inflates a fresh row for each
 * call, picking the layout from the theme and focus settings. The device record is looked up from
 * the database by device_id, and the row shows or hides its schedule based on that record. Button
 * clicks, long clicks and touches post message 338 to the main handler, and the click and
 * long-click handlers also open an editor screen chosen by device type.
 */
package com.galdaro.gateway.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdaro.gateway.bean.DeviceBean;
import com.galdaro.gateway.bean.GangedBean;
import com.galdaro.gateway.sdcardWR.Sdcardrw;
import com.galdaro.gateway.util.DateUtil;
import com.galdaro.smarthome.anypad.App;
import com.galdaro.smarthome.anypad.GangedDevActivity;
import com.galdaro.smarthome.anypad.GangedEditActivity;
import com.galdaro.smarthome.anypad.R;

import java.util.List;

public class GangedModeAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater lfInflater;
    private List<GangedBean> gdList;
    private App app;
    /**
     * These two drawables are shared by every row; setBounds changes the same instances each time
     * a row is bound.
     */
    private Drawable drawableTopOpen;
    private Drawable drawableTopClose;

    private Sdcardrw file_data;
    private String themeID;
    /**
     * The focus setting is read once alongside the theme, and together they pick one of four row
     * layouts.
     */
    private String FocuseID;

    public GangedModeAdapter(Context context,
                             List<GangedBean> gdList, App app) {
        this.context = context;
        lfInflater = LayoutInflater.from(context);
        this.gdList = gdList;
        this.app = app;
        file_data = new Sdcardrw();
        file_data.init(context.getApplicationContext());
        themeID = file_data.readSDFile("Mythemefile");
        FocuseID = file_data.readSDFile("MyFocusefile");

        drawableTopOpen = context.getResources().getDrawable(R.drawable.c_03);
        drawableTopClose = context.getResources().getDrawable(R.drawable.c_03_02);
    }

    @Override
    public int getCount() {
        // gdList must be non-null here, since this count has no null check.
        return gdList.size();
    }

    @Override
    public Object getItem(int position) {

        return gdList.get(position);
    }

    @Override
    public long getItemId(int position) {

        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new holder is made and a new row inflated on every call; the convertView passed in is
        // replaced, never reused, and the tag set below is not read back in this class.
        holder h = new holder();

        // A null or "green" theme selects adapter_scene, or adapter_scene_focuse when focus is
        // "open"; a "blue" theme selects the blue versions of the same two layouts; focus null and
        // "close" behave the same.
        if (themeID == null) {
            if (FocuseID == null) {
                convertView = lfInflater.inflate(R.layout.adapter_scene, null);
            } else if (FocuseID.equals("close")) {
                convertView = lfInflater.inflate(R.layout.adapter_scene, null);
            } else if (FocuseID.equals("open")) {
                convertView = lfInflater.inflate(R.layout.adapter_scene_focuse, null);
            }
        } else if (themeID.equals("green")) {
            if (FocuseID == null) {
                convertView = lfInflater.inflate(R.layout.adapter_scene, null);
            } else if (FocuseID.equals("close")) {
                convertView = lfInflater.inflate(R.layout.adapter_scene, null);
            } else if (FocuseID.equals("open")) {
                convertView = lfInflater.inflate(R.layout.adapter_scene_focuse, null);
            }
        } else if (themeID.equals("blue")) {
            if (FocuseID == null) {
                convertView = lfInflater.inflate(R.layout.adapter_scene_blue, null);
            } else if (FocuseID.equals("close")) {
                convertView = lfInflater.inflate(R.layout.adapter_scene_blue, null);
            } else if (FocuseID.equals("open")) {
                convertView = lfInflater.inflate(R.layout.adapter_scene_blue_focuse, null);
            }
        }

        h.btnSceneCtrl = (Button) convertView.findViewById(R.id.ib_dev_adapter_open);
        h.tvSceneName = (TextView) convertView.findViewById(R.id.tv_scene_name);
        h.tvComeTime = (TextView) convertView.findViewById(R.id.tv_scene_come_time);
        h.tvOutTime = (TextView) convertView.findViewById(R.id.tv_scene_out_time);
        h.tvRepeatDate = (TextView) convertView.findViewById(R.id.tv_scene_repeat_date);
        h.sceneLayout = (LinearLayout) convertView.findViewById(R.id.ll_scene_);
        convertView.setTag(h);

        //点击场景item 转换到场景编辑界面
        convertView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                DeviceBean bean = app.getDb().getDeviceByID(gdList.get(position).getDevice_id());
                Intent intent;
                switch (bean.getDevType_Int()) {
                    case 1:
                    case 2:
                    case 3:
                    case 7:
                    case 11:
                    case 51:
                    case 64:
                    case 65:
                    case 66:
                        intent = new Intent(context, GangedDevActivity.class);

                        break;
                    default:
                        intent = new Intent(context, GangedEditActivity.class);
                        break;
                }
                intent.putExtra("dev", bean);
                context.startActivity(intent);
                ((Activity) context).overridePendingTransition(R.anim.slide_up_in,
                        R.anim.slide_up_in);
                // Returning false leaves the long click unconsumed.
                return false;
            }
        });

        //取得设备是否使能
        if (app.getDb().getDeviceByID(gdList.get(position).getDevice_id()).isEnable()) {
            if (gdList.get(position).getRepeatDate() != null && gdList.get(position).getComeTime() > 0 && gdList.get(position).getOutTime() > 0) {
                h.tvRepeatDate.setText("重复日期：" + gdList.get(position).getRepeatDate());
                // Come and out times are stored as numbers and formatted through DateUtil.getDate.
                h.tvComeTime.setText("使能联动：" + DateUtil.getDate(gdList.get(position).getComeTime()));
                h.tvOutTime.setText("禁止联动：" + DateUtil.getDate(gdList.get(position).getOutTime()));
            }
            h.sceneLayout.setVisibility(View.VISIBLE);
        } else {
            h.sceneLayout.setVisibility(View.GONE);
        }

        String name = gdList.get(position).getGangedName();

        // With no stored name, the name is built from the matching entry in app.getListDevs(); if
        // several devices share the id the last one wins, and if none match the name stays null or
        // empty.
        if (name == null || name.equals("")) {

            for (DeviceBean devsb : app.getListDevs()) {
                if (devsb.getDevice_id() == gdList.get(position).getDevice_id()) {
                    name = ganged(devsb, gdList.get(position).getIsOpen(), gdList.get(position).getAction_id());
                }
            }

        }
        h.tvSceneName.setText(name);
        // Types 3 and 51 take the special branch below; every other type shows the open icon when
        // getGangedEnableState is true and the closed icon when it is false.
        int type = app.getDb().getDeviceByID(gdList.get(position).getDevice_id()).getDevType_Int();
        if (type != 3 && type != 51) {
            if (app.getDb().getDeviceByID(gdList.get(position).getDevice_id()).getGangedEnableState()) {
                // setCompoundDrawables draws using the drawable's own bounds, so they are set to
                // the minimum size first or the icon would not appear at its size.
                drawableTopOpen.setBounds(0, 0, drawableTopOpen.getMinimumWidth(), drawableTopOpen.getMinimumHeight());
                h.btnSceneCtrl.setCompoundDrawables(null, drawableTopOpen, null, null);
            } else {
                drawableTopClose.setBounds(0, 0, drawableTopClose.getMinimumWidth(), drawableTopClose.getMinimumHeight());
                h.btnSceneCtrl.setCompoundDrawables(null, drawableTopClose, null, null);
            }
        } else {
            // For types 3 and 51, only action "02" follows the enable state; any other action
            // always shows the open icon and hides the schedule.
            if ("02".equals(gdList.get(position).getAction_id())) {
                if (app.getDb().getDeviceByID(gdList.get(position).getDevice_id()).getGangedEnableState()) {
                    drawableTopOpen.setBounds(0, 0, drawableTopOpen.getMinimumWidth(), drawableTopOpen.getMinimumHeight());
                    h.btnSceneCtrl.setCompoundDrawables(null, drawableTopOpen, null, null);
                } else {
                    drawableTopClose.setBounds(0, 0, drawableTopClose.getMinimumWidth(), drawableTopClose.getMinimumHeight());
                    h.btnSceneCtrl.setCompoundDrawables(null, drawableTopClose, null, null);
                }
            } else {
                drawableTopOpen.setBounds(0, 0, drawableTopOpen.getMinimumWidth(), drawableTopOpen.getMinimumHeight());
                h.btnSceneCtrl.setCompoundDrawables(null, drawableTopOpen, null, null);
                // Hides the schedule even when the enabled branch above just made it visible.
                h.sceneLayout.setVisibility(View.GONE);
            }
        }

        //点击item的按钮 转换到场景编辑界面
        h.btnSceneCtrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.getMain().updatahandler.sendEmptyMessage(338);
                DeviceBean bean = app.getDb().getDeviceByID(gdList.get(position).getDevice_id());
                Intent intent;
                switch (bean.getDevType_Int()) {
                    case 1:
                    case 2:
                    case 3:
                    case 7:
                    case 11:
                    case 51:
                    case 64:
                    case 65:
                    case 66:
                        intent = new Intent(context, GangedDevActivity.class);

                        break;
                    default:
                        intent = new Intent(context, GangedEditActivity.class);
                        break;
                }
                intent.putExtra("dev", bean);
                context.startActivity(intent);
                ((Activity) context).overridePendingTransition(R.anim.slide_up_in,
                        R.anim.slide_up_in);
            }
        });

        // On finger release the row posts message 338; returning false lets click and long-click
        // handling run as usual.
        convertView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    app.getMain().updatahandler.sendEmptyMessage(338);
                }
                return false;
            }
        });

        return convertView;
    }

    /**
     * Called with the item's isOpen as deviceid1 and its action_id as deviceid2. Types 3, 12 and
     * 51 combine action "04" or "02" with isOpen "01" or "03" into a two-part suffix, and any
     * other combination falls through to the last branch. For example, type 12 with action "02"
     * and isOpen "01" gives name plus "(温度、进入)". Every other device type looks only at isOpen,
     * where "01" gives "(进入)" and anything else gives "(退出)".
     */
    private String ganged(DeviceBean dev, String deviceid1, String deviceid2) {
        String name;
        switch (dev.getDevType_Int()) {
            case 3:
            {
                if ("04".equals(deviceid2) && "01".equals(deviceid1)) {
                    name = dev.getDeviceName() + "(布防、进入)";
                } else if ("04".equals(deviceid2) && "03".equals(deviceid1)) {
                    name = dev.getDeviceName() + "(布防、退出)";
                } else if ("02".equals(deviceid2) && "01".equals(deviceid1)) {
                    name = dev.getDeviceName() + "(撤防、进入)";
                } else {
                    name = dev.getDeviceName() + "(撤防、退出)";
                }
            }
            break;
            case 12: //温度、湿度
            {
                if ("04".equals(deviceid2) && "01".equals(deviceid1)) {
                    name = dev.getDeviceName() + "(湿度、进入)";
                } else if ("04".equals(deviceid2) && "03".equals(deviceid1)) {
                    name = dev.getDeviceName() + "(湿度、退出)";
                } else if ("02".equals(deviceid2) && "01".equals(deviceid1)) {
                    name = dev.getDeviceName() + "(温度、进入)";
                } else {
                    name = dev.getDeviceName() + "(温度、退出)";
                }
            }
            break;
            case 51:
            {
                if ("04".equals(deviceid2) && "01".equals(deviceid1)) {
                    name = dev.getDeviceName() + "(布防、开门)";
                } else if ("04".equals(deviceid2) && "03".equals(deviceid1)) {
                    name = dev.getDeviceName() + "(布防、关门)";
                } else if ("02".equals(deviceid2) && "01".equals(deviceid1)) {
                    name = dev.getDeviceName() + "(撤防、开门)";
                } else {
                    name = dev.getDeviceName() + "(撤防、关门)";
                }
            }
            break;
            default:
                if ("01".equals(deviceid1)) {
                    name = dev.getDeviceName() + "(进入)";
                } else {
                    name = dev.getDeviceName() + "(退出)";
                }
                break;
        }
        return name;
    }


    /**
     * Holds the row's child views; getView always fills it fresh.
     */
    private class holder {

        TextView tvSceneName;
        TextView tvComeTime;
        TextView tvOutTime;
        TextView tvRepeatDate;
        Button btnSceneCtrl;
        LinearLayout sceneLayout;
    }
}
