/*
 * Builds the list rows for managing linkage entries and handles deleting a linkage or opening its
 * editor. The constructor stores the caller's list reference and reads the saved theme once, so
 * every row inflated later uses that theme. getView reuses recycled rows through the holder tag,
 * fills in the name, and binds two click listeners per row. Delete sends a ZigBee command, removes
 * the matching database rows, then removes the item from the shared list and refreshes the view.
 * Sync posts message 338 to the main handler, then opens one of two editor screens depending on
 * the device type.
 */
package com.galdaro.gateway.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.galdaro.gateway.bean.DeviceBean;
import com.galdaro.gateway.bean.GangedBean;
import com.galdaro.gateway.sdcardWR.Sdcardrw;
import com.galdaro.smarthome.anypad.App;
import com.galdaro.smarthome.anypad.GangedDevActivity;
import com.galdaro.smarthome.anypad.GangedEditActivity;
import com.galdaro.smarthome.anypad.R;

import java.util.List;

public class GangedManager_Adapter extends BaseAdapter {
    private Context context;
    private LayoutInflater mInflater;
    private List<GangedBean> gdList;
    private App app;

    /**
     * Reads the theme once at construction, so a theme change only shows in adapters created
     * afterwards.
     */
    private Sdcardrw file_data;
    private String themeID;

    public GangedManager_Adapter(Context context, List<GangedBean> gdList, App app) {
        this.context = context;
        mInflater = LayoutInflater.from(context);
        this.gdList = gdList;
        this.app = app;

        file_data = new Sdcardrw();
        file_data.init(context);
        themeID = file_data.readSDFile("Mythemefile");

    }

    @Override
    public int getCount() {

        // A null list is shown as an empty list instead of failing.
        return gdList != null ? gdList.size() : 0;
    }

    @Override
    public Object getItem(int position) {

        return gdList.get(position);
    }

    @Override
    public long getItemId(int position) {

        // The row id is the position, so ids move when an item is deleted.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        holder h;

        // A recycled row already carries its holder in the tag, so its views are not looked up
        // again.
        if (convertView != null) {
            h = (holder) convertView.getTag();
        } else {
            h = new holder();
            // A null or "green" theme uses the default row layout and "blue" uses the blue layout.
            if (themeID == null) {
                convertView = mInflater.inflate(R.layout.adapter_dev_manage, null);

            } else if (themeID.equals("green")) {
                convertView = mInflater.inflate(R.layout.adapter_dev_manage, null);
            } else if (themeID.equals("blue")) {
                convertView = mInflater.inflate(R.layout.adapter_dev_manage_blue, null);
            }
            h.ibEdit = (ImageButton) convertView.findViewById(R.id.ib_edit);
            h.ibDel = (ImageButton) convertView.findViewById(R.id.ib_del);
            h.gangedName = (TextView) convertView.findViewById(R.id.tv_name);
            h.btnSync = (ImageButton) convertView.findViewById(R.id.ib_ganged);
            h.btnRepair = (ImageButton) convertView.findViewById(R.id.ib_repair);
            h.otaUpdate = (ImageButton) convertView.findViewById(R.id.ota_update);
            convertView.setTag(h);

        }

        // With no stored name, the label is built from the device's name plus a suffix chosen by
        // getIsOpen, for example device "Door" with isOpen "01" gives "Door(进入)" and any other
        // value gives "Door（退出）"; this path requires getIsOpen to be non-null.
        h.gangedName.setText(gdList.get(position).getGangedName() == null ? app.getDb().getDeviceByID(gdList.get(position).getDevice_id()
        ).getDeviceName() + (gdList.get(position).getIsOpen().equals("01") ? "(进入)" : "（退出）") : gdList.get(position).getGangedName());

        // Edit, repair and OTA share the row layout with other screens, but here only delete and
        // sync stay visible.
        h.ibEdit.setVisibility(View.GONE);
        h.btnRepair.setVisibility(View.GONE);
        h.otaUpdate.setVisibility(View.GONE);

        // Listeners are set again on every bind so a recycled row acts on its current position,
        // not the one it was first built for.
        h.ibDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setIcon(android.R.drawable.ic_delete);
                builder.setTitle("删除场景");
                builder.setMessage("确定删除吗?");
                // The negative button, labelled delete, does the deletion; the positive one,
                // labelled cancel, has no listener and only closes the dialog.
                builder.setNegativeButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The device-side command goes out first, then scene_list entries for this
                        // linkage id and the ganged row are deleted, and only after that is the
                        // in-memory item removed.
                        app.getCtrlZigBee().sendOther(-1, "ffff", "ba", "00", gdList.get(position).getGangedInfo());
                        app.getDb().execSql("delete from scene_list where is_scene='1' and scene_id=" + gdList.get(position).getGanged_id());
                        // sqlEscapeString wraps the info value in quotes and escapes it for the
                        // SQL text.
                        app.getDb().execSql("delete from ganged where ganged_info= " + DatabaseUtils.sqlEscapeString(String.valueOf(gdList.get(position).getGangedInfo())));

                        // The list is the caller's own instance, so this removal also changes the
                        // caller's data; notifyDataSetChanged makes the ListView re-read getCount
                        // and rebind.
                        gdList.remove(position);
                        notifyDataSetChanged();
                    }
                });
                builder.setPositiveButton("取消", null);
                builder.show();
            }
        });

        h.btnSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posts message 338 to the main handler before leaving this screen.
                app.getMain().updatahandler.sendEmptyMessage(338);
                DeviceBean bean = app.getDb().getDeviceByID(gdList.get(position).getDevice_id());
                Intent intent;
                // Device types 1, 2, 3, 7, 11, 51, 64, 65 and 66 open GangedDevActivity; every
                // other type opens GangedEditActivity. Both receive the device under the "dev"
                // extra.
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

        return convertView;
    }

    /**
     * Caches the row's child views in the row tag so findViewById runs only when the row is first
     * inflated.
     */
    private class holder {
        TextView gangedName;
        ImageButton ibDel;
        ImageButton ibEdit;
        ImageButton btnSync;
        ImageButton btnRepair;
        ImageButton otaUpdate;//OTA 升级
    }
}
