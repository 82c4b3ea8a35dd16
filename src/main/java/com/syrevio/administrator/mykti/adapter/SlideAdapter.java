/*
 * Lists devices like DeviceAdapter, but each row is a SlideItem holding the device content view
 * next to a menu view with a to-top item and a no-read item. Clicking the to-top item reports the
 * row's position through the ModifyImpl set by setModify. Clicking the no-read item shows a toast
 * through this class's onClick. setData must be called before any list access, and setModify
 * before the first to-top click.
 */
package com.syrevio.administrator.mykti.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syrevio.administrator.mykti.R;
import com.syrevio.administrator.mykti.bean.DeviceBean;
import com.syrevio.administrator.mykti.bean.SlideItem;
import com.syrevio.administrator.mykti.impl.ModifyImpl;

import java.util.List;

public class SlideAdapter extends BaseAdapter implements View.OnClickListener {

    private Context context;
    private List<DeviceBean> list;
    private LayoutInflater inflater;
    private int count = 0;

    /**
     * Receives to-top clicks; it stays null until setModify is called, and a click while it is
     * null throws NullPointerException.
     */
    public ModifyImpl impl;

    private int[] rssi_image = { R.drawable.home_icon_1, R.drawable.home_icon_2,
            R.drawable.home_icon_3, R.drawable.home_icon_4 };

    public SlideAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    public void setData(List<DeviceBean> list) {
        this.list = list;
    }

    /**
     * 添加设备，列表中已有同地址的设备时用新的替换旧的
     */
    public void addDevice(DeviceBean deviceBean) {
        if(deviceBean != null) {

            // The new bean is inserted right after the match and the old one is then removed, so
            // the device keeps its index.
            for(int i = 0; i < list.size(); i++) {
                if(list.get(i).getAddr().equals(deviceBean.getAddr())) {
                    list.add(i + 1, deviceBean);
                    list.remove(i);
                    return;
                }
            }
            list.add(deviceBean);
        }
    }

    @Override
    public int getCount() {
        return list.size();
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
        ViewHolder holder = null;
        DeviceBean bean = list.get(position);


        // A new row needs both layouts inflated and wrapped in a SlideItem; the holder is tagged
        // on the SlideItem, which becomes the returned row.
        if (convertView == null) {
            View content = inflater.inflate(R.layout.blue_adapter_item, null);
            View menu = inflater.inflate(R.layout.adapter_item_menu, null);


            holder = new ViewHolder();
            holder.equip_image = (ImageView) content.findViewById(R.id.equip_image);
            holder.blue_image = (ImageView) content.findViewById(R.id.blue_image);
            holder.equip_rssi = (ImageView) content.findViewById(R.id.equip_rssi);
            holder.equip_name = (TextView) content.findViewById(R.id.equip_name);
            holder.itemTvToTop = (TextView) menu.findViewById(R.id.item_to_top);
            holder.itemTvNoRead = (TextView) menu.findViewById(R.id.item_no_read);
            // The no-read item is handled by this adapter's onClick, registered once per new row.
            holder.itemTvNoRead.setOnClickListener(this);

            SlideItem slideItem = new SlideItem(context);
            slideItem.setContentView(content, menu);
            convertView = slideItem;
            convertView.setTag(holder);

        } else {
            // A recycled row comes back as the SlideItem, so its tag is the holder set when the
            // row was created.
            holder = (ViewHolder) convertView.getTag();
        }
        // 复用的行也要更新为当前位置
        holder.itemTvToTop.setTag(position);
        // 设备的名字
        String deviceName = bean.getName();
        if (deviceName == null || "".equals(deviceName)) {
            deviceName = bean.getAddr();
        }
        holder.equip_name.setText(deviceName);

        int rssi_count;

        // Uses the same buckets as DeviceAdapter: above -50 selects index 3, and -90 or lower
        // selects index 0. For example, -75 selects rssi_image[1].
        if(bean.getRssi() > -50) {
            rssi_count = rssi_image[3];
        }else if(bean.getRssi() <= -50 && bean.getRssi() > -70 ) {
            rssi_count = rssi_image[2];
        }else if(bean.getRssi() <= -70 && bean.getRssi() > -90) {
            rssi_count = rssi_image[1];
        }else{
            rssi_count = rssi_image[0];
        }
        holder.equip_rssi.setImageResource(rssi_count);


        // A new listener is set on every bind. It reads the position from the view's tag instead
        // of capturing it, so a recycled row reports the position it was last bound to.
        holder.itemTvToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = (Integer) v.getTag();
                impl.getPosition(index);
            }
        });

        return convertView;
    }


    class ViewHolder {
        private ImageView equip_image, blue_image, equip_rssi;
        private TextView equip_name;
        TextView itemTvToTop, itemTvNoRead;

    }

    public List<DeviceBean> getList() {
        return list;
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id to show a short toast for that menu item.
        switch (v.getId()) {
            case R.id.item_to_top:
                Toast.makeText(context, "\u7f6e\u9876\u4e86\u71ac", Toast.LENGTH_SHORT).show();
                break;
            case R.id.item_no_read:
                Toast.makeText(context, "标为未读", Toast.LENGTH_SHORT).show();
                break;
        }
    }


    /**
     * 给外部设置回调
     */
    public void setModify(ModifyImpl interf) {
        // Only one receiver is held; each call replaces the previous one.
        this.impl = interf;
    }
}
