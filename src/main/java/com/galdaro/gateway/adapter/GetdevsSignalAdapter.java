/*
 * Shows a table of devices with their room, addresses, signal strength, status and software
 * version. The caller supplies the list through setdata, which replaces the data and redraws the
 * table. getView reuses recycled rows through the holder tag. Status and version text is coloured
 * with Html.fromHtml markup.
 */
package com.galdaro.gateway.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galdaro.gateway.bean.DevicesignalBean;
import com.galdaro.smarthome.anypad.App;
import com.galdaro.smarthome.anypad.R;

import java.util.List;

public class GetdevsSignalAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    /**
     * This stays null until setdata is called, and getCount treats null as empty.
     */
    List<DevicesignalBean> list;
    private App app;


    public GetdevsSignalAdapter(Context context, App app) {
        mInflater = LayoutInflater.from(context);
        this.app = app;
    }

    /**
     * Stores the caller's list reference and triggers a redraw; it does not copy the list.
     */
    public void setdata(List<DevicesignalBean> devs) {
        list = devs;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {

        return list != null ? list.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // This holder is replaced in both branches below.
        holder h = new holder();

        if (convertView != null) {
            h = (holder) convertView.getTag();
        } else {
            h = new holder();
            convertView = mInflater.inflate(R.layout.item_devices_signal,null);
            h.tv_name= (TextView) convertView.findViewById(R.id.signal_textView0);
            h.tv_room= (TextView) convertView.findViewById(R.id.signal_textView1);
            h.tv_addr= (TextView) convertView.findViewById(R.id.signal_textView2);
            h.tv_ieee= (TextView) convertView.findViewById(R.id.signal_textView3);
            h.tv_signal= (TextView) convertView.findViewById(R.id.signal_textView4);
            h.tv_isuse= (TextView) convertView.findViewById(R.id.signal_textView5);
            h.tv_sver= (TextView) convertView.findViewById(R.id.signal_textView6);
            convertView.setTag(h);
        }
        // Zero intensity means no reading: the strength shows "--" and the status shows 无信号.
        int signal_strength=0;
        if(list.get(position).getSignal_intensity()!=0)
            signal_strength=list.get(position).getSignal_intensity();
        // A null software version is shown as "--" in yellow, while a "0" version is shown as
        // "----" in aqua.
        String softver="--";
        if(list.get(position).getSoftversion()!=null)
            softver=list.get(position).getSoftversion();

        if(list.size()!=0){
            h.tv_name.setText(list.get(position).device.getDeviceName());
            h.tv_room.setText(list.get(position).getRoomname());
            h.tv_addr.setText(list.get(position).device.getDeviceAdress());
            h.tv_ieee.setText(list.get(position).device.getDeviceIEAdress());
            h.tv_signal.setText(signal_strength==0?"--":signal_strength+"");
            // Any non-zero intensity above -92 shows 正常 in yellow, and -92 or lower shows 信号差 in
            // red; for example -80 is 正常 and -92 is 信号差.
            h.tv_isuse.setText(Html.fromHtml(signal_strength==0?"<font color=Aqua>无信号</font>":(list.get(position).getSignal_intensity()>-92?"<font color=yellow>正常</font>":"<font color=red>信号差</font>")));
            h.tv_sver.setText(Html.fromHtml(softver.equals("0")?"<font color=Aqua>----</font>":"<font color=yellow>"+softver+"</font>"));
        }


        return convertView;
    }

    class holder {
        TextView tv_name,tv_room,tv_addr,tv_ieee,tv_signal,tv_isuse,tv_sver;
    }

}
