/*
 * Backs a ListView of scanned devices. setData hands over the list that the adapter reads and
 * changes, and addDevice inserts entries or replaces them by address. getView binds each entry's
 * name and a signal-strength icon into a recycled row. setData must be called before any other
 * method, since every other method reads the list directly.
 */
package com.syrevio.administrator.mykti.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrevio.administrator.mykti.R;
import com.syrevio.administrator.mykti.bean.DeviceBean;

import java.util.List;

public class DeviceAdapter extends BaseAdapter {

    private Context context;
    /**
     * The caller's own list instance is stored, and getList returns that same instance.
     */
    private List<DeviceBean> list;

    /**
     * Indexed by RSSI bucket, with index 0 for the weakest signal and index 3 for the strongest.
     */
    private int[] rssi_image = { R.drawable.home_icon_1, R.drawable.home_icon_2,
            R.drawable.home_icon_3, R.drawable.home_icon_4 };

    public DeviceAdapter(Context context) {
        this.context = context;
    }

    public void setData(List<DeviceBean> list) {
        this.list = list;
    }

    /**
     * 添加设备，列表中已有同地址的设备时用新的替换旧的
     */
    public void addDevice(DeviceBean deviceBean) {
        if(deviceBean != null) {

            // Replacement keeps the old position. With [A, B, C] and a new B', adding at 2 gives
            // [A, B, B', C], and remove(1) then gives [A, B', C].
            for(int i = 0; i < list.size(); i++) {
                if(list.get(i).getAddr().equals(deviceBean.getAddr())) {
                    list.add(i + 1, deviceBean);
                    list.remove(i);
                    return;
                }
            }
            // No address matched, so the device goes at the end.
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
        // Ids are just positions, so they shift when entries are inserted before or removed from
        // the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        DeviceBean bean = list.get(position);
        View view = null;
        // The child views are inflated and cached only for a new row; a recycled row carries its
        // ViewHolder in its tag.
        if (convertView == null) {
            holder = new ViewHolder();
            view = View.inflate(context, R.layout.blue_adapter_item, null);
            holder.equip_image = (ImageView) view.findViewById(R.id.equip_image);
            holder.blue_image = (ImageView) view.findViewById(R.id.blue_image);
            holder.equip_rssi = (ImageView) view.findViewById(R.id.equip_rssi);
            holder.equip_name = (TextView) view.findViewById(R.id.equip_name);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        // 设备的名字
        String deviceName = bean.getName();
        // Devices with a null or empty name show their address instead.
        if (deviceName == null || "".equals(deviceName)) {
            deviceName = bean.getAddr();
        }
        holder.equip_name.setText(deviceName);

        int rssi_count;

        // Above -50 selects index 3, -50 to -69 selects 2, -70 to -89 selects 1, and -90 or lower
        // selects 0. For example, -65 selects rssi_image[2].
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

        return view;
    }

    class ViewHolder {
        private ImageView equip_image, blue_image, equip_rssi;
        private TextView equip_name;
    }

    public List<DeviceBean> getList() {
        return list;
    }
}
