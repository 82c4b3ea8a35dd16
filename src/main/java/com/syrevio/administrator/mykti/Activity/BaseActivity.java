package com.syrevio.administrator.mykti.Activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;

import com.syrevio.administrator.mykti.bean.DeviceBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 界面的基类：保存设置，列表，和标题栏两个图标的点击
 */
public abstract class BaseActivity extends AppCompatActivity {

    public static String DEVICE_NAME;
    public static String DEVICE_ADDRESS;
    /**
     * Key of the stored device password; set to the device's address when the device reports it.
     */
    public static String PAIRE_PASS = "PAIRE_PASS";

    public SharedPreferences sp;
    public List<DeviceBean> list = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sp = getSharedPreferences("mykti", MODE_PRIVATE);
        initView();
    }

    public abstract void initView();

    public abstract void search(View v);

    public abstract void scan(View v);

    public String getSharedString(String key) {
        return sp.getString(key, null);
    }

    public void SaveSharedString(String key, String value) {
        sp.edit().putString(key, value).commit();
    }

    /**
     * Stores the values joined by ","; they are read back with split(",").
     */
    public void setShared(String[] values, String key) {
        SaveSharedString(key, TextUtils.join(",", values));
    }
}
