/*
 * Lists nearby BLE devices whose addresses the user has stored, lets the user rename them or add
 * new ones from a QR code scan, and connects to a chosen one. Stored names and addresses are
 * comma-joined strings in shared storage, split in onResume into parallel arrays. Each scan hit
 * named "KTI" is kept only if its address is in that array and is shown under its stored name.
 * Connecting and every GATT call go through the bound BluetoothLeClass service held in static
 * mBLE, so the service must be bound first. Results come back as broadcasts to MyReceiver, which
 * opens OperationThreeActivity for a bonded device once its characteristics are found.
 */
package com.syrevio.administrator.mykti.Activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrevio.administrator.mykti.R;
import com.syrevio.administrator.mykti.adapter.SlideAdapter;
import com.syrevio.administrator.mykti.adapter.SlideListView;
import com.syrevio.administrator.mykti.bean.DeviceBean;
import com.syrevio.administrator.mykti.impl.ModifyImpl;
import com.syrevio.administrator.mykti.service.BluetoothLeClass;
import com.syrevio.administrator.mykti.utils.AppUtils;
import com.syrevio.administrator.mykti.utils.Constant;
import com.syrevio.administrator.mykti.utils.SystemUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainThreeActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private final static String TAG = "MainThreeActivity";
    /**
     * Address of the device being connected; set in dealConnect and on a bond change, then passed
     * to OperationThreeActivity.
     */
    public static String bluetoothAddress;
    /**
     * Shared by all the static helpers below; it is assigned only in onServiceConnected and set
     * back to null in onServiceDisconnected.
     */
    private static BluetoothLeClass mBLE;
    public static String UUID_KEY_DATA = "0000fff9-0000-1000-8000-00805f9b34fb";
    public static String UUID_CHAR1 = "0000fff1-0000-1000-8000-00805f9b34fb";
    public static String UUID_CHAR9 = "0000fff9-0000-1000-8000-00805f9b34fb";
    public static final int REFRESH = 0x001;
    /**
     * These characteristics are filled by MyReceiver after a successful service discovery;
     * IntentToOperation needs char1 and char9 to be non-null before it opens the next screen.
     */
    static BluetoothGattCharacteristic gattCharacteristic_keydata = null;
    static BluetoothGattCharacteristic gattCharacteristic_char1 = null;
    static BluetoothGattCharacteristic gattCharacteristic_char9 = null;
    static BluetoothGattCharacteristic gattCharacteristic_char6 = null;
    public String deviceName;
    private static boolean setConnect;
    private BluetoothManager bluetoothManager;
    /**
     * True while an LE scan is running; search() flips it to choose between starting and stopping
     * a scan.
     */
    private boolean mScanning;
    private Handler ConnectHandler = new Handler();
    private Handler mHandler = new Handler();
    private BluetoothAdapter mBluetoothAdapter;
    private SlideAdapter adapter;
    private Intent intent;
    private Boolean isSearch = false;
    private Boolean openNewActivity = false;
    private String scanResult;
    private IntentFilter filter;
    /**
     * 0 normally; 1 while the search overlay started by a QR result is shown, in which case
     * search() only hides the overlay.
     */
    private int flag = 0;
    private ImageView blue_scan;
    private TextView connect_text;
    private LinearLayout linear_layout;
    private ProgressBar progressBar;
    /**
     * Parallel to splits_addr: index i of both arrays describes the same stored device, which
     * dealResult and resetDeviceName rely on.
     */
    private String[] splits_name;
    private String[] splits_addr;
    private View view;
    private View childContentView;
    private RelativeLayout contentView;
    private SlideListView listView;
    private String CurrentAddr = null;
    private int state = 0;
    private int rssi = 0;
    private Boolean isNewDevice = true;
    private boolean nextTo;
    private final String ACTION_NAME_RSSI = "AMOMCU_RSSI";
    /**
     * Matched in MyReceiver; registerIntentInflater adds the same literal to the filter.
     */
    private final String ACTION_CONNECT = "AMOMCU_CONNECT";
    private MyReceiver receiver;
    private ImageView blue_search;
    private final int REQUEST_CODE_ACCESS_COARSE_LOCATION = 102;
    private int list_position;
    private List<DeviceBean> deviceList = new ArrayList<>();
    /**
     * Index into splits_name of the device being renamed; findSplitsPosition keeps its previous
     * value when the address is not found.
     */
    private int splits_position;
    /**
     * True from the start of a connect attempt until it succeeds or fails; dealConnect ignores
     * taps while it is set.
     */
    private boolean connecting = false;
    private Toast mToast;
    private boolean isPair = false;
    /**
     * Set once OperationThreeActivity has been started, so later connect-state broadcasts no
     * longer hide the overlay or report failure.
     */
    private boolean isOpenNewActivity = false;

    /**
     * Posted 6 s after each scan start: it stops a running scan, and if the adapter has no rows it
     * reports that nothing was found and closes the service's connection.
     */
    private Runnable ScanRun = new Runnable() {
        @Override
        public void run() {
            if (mScanning) {
                mScanning = false;
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
            if (adapter.getCount() == 0) {
                ToastShow(MainThreeActivity.this, "No device found");
                close();
            }
        }
    };

    /**
     * Builds the views and the list adapter, checks for BLE support and a Bluetooth adapter, and
     * then binds BluetoothLeClass. Binding is asynchronous, so mBLE stays null until
     * onServiceConnected runs.
     */
    @Override
    public void initView() {
        setContentView(R.layout.activity_main_four);
        blue_scan = (ImageView) findViewById(R.id.blue_scan);
        blue_search = (ImageView) findViewById(R.id.blue_search);
        blue_scan.setImageResource(R.drawable.home_icon_plus);
        blue_search.setImageResource(R.drawable.home_icon_search);
        listView = (SlideListView) findViewById(R.id.listView);
        linear_layout = (LinearLayout) findViewById(R.id.linear_layout);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        connect_text = (TextView) findViewById(R.id.connect_text);
        adapter = new SlideAdapter(this);

        if (!getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, "不支持ble设备", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            Log.i(TAG, "initialize Bluetooth, has BLE system");
        }

        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, "不支持蓝牙设备", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            Log.i(TAG, "mBluetoothAdapter = " + mBluetoothAdapter);

            list.clear();
            adapter.setData(list);
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            listView.setOnItemClickListener(this);
            // The adapter calls back with a row position when the user asks to rename that row.
            adapter.setModify(new ModifyImpl() {
                @Override
                public void getPosition(int position) {
                    ShowDialogModify(position);
                }
            });
            Intent gattServiceIntent = new Intent(this, BluetoothLeClass.class);
            bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
            showSystemParameter();
        }
    }


    /**
     * Logs the phone brand, model, language and OS version; the local TAG hides the class field.
     */
    private void showSystemParameter() {
        String TAG = "系统参数：";
        Log.e(TAG, "手机厂商：" + SystemUtil.getDeviceBrand());
        Log.e(TAG, "手机型号：" + SystemUtil.getSystemModel());
        Log.e(TAG, "手机当前系统语言：" + SystemUtil.getSystemLanguage());
        Log.e(TAG, "Android系统版本号：" + SystemUtil.getSystemVersion());
    }


    /**
     * Turns Bluetooth on if needed, then reloads the stored devices before search(null). The order
     * matters: search checks DEVICE_NAME and dealResult reads the split arrays. Because search
     * toggles mScanning, a stopped scan is started here (false becomes true, so scanLeDevice(true)
     * runs).
     */
    @Override
    protected void onResume() {
        if (!mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.enable();
        }
        onResumePrepare();
        search(null);
        super.onResume();
    }

    /**
     * Example: a stored name "A,B" with address "x,y" gives splits_name {A,B} and splits_addr
     * {x,y}. If no name is stored, both arrays keep whatever they held before.
     */
    private void onResumePrepare() {
        setConnect = false;
        openNewActivity = true;
        long startTime = System.currentTimeMillis();
        DEVICE_NAME = getSharedString("deviceName");
        Log.i(TAG, "getSharedString Name Time=" + (System.currentTimeMillis() - startTime));
        DEVICE_ADDRESS = getSharedString("deviceAddress");
        Log.i(TAG, "getSharedString Name Time two=" + (System.currentTimeMillis() - startTime));
        startTime = System.currentTimeMillis();
        if (DEVICE_NAME != null) {
            splits_name = DEVICE_NAME.split(",");
            splits_addr = DEVICE_ADDRESS.split(",");
        }
        long useTime = System.currentTimeMillis() - startTime;
        Log.i(TAG, "split  Time =" + useTime);
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause");
        super.onPause();
    }

    /**
     * Creates and registers a new receiver on each start; onStop unregisters it and nulls it, so
     * each start/stop pair is balanced. The "blue" preference is then reset to false, with its
     * value logged before and after.
     */
    @Override
    protected void onStart() {
        super.onStart();
        //注册广播
        registerIntentInflater();
        registerReceiver(receiver, filter);
        Log.e("qqq", "honor ===========1==========");
        SharedPreferences sp = getApplicationContext().getSharedPreferences("blue", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        boolean blue = sp.getBoolean("blue", false);
        Log.e("qqq", "onStart ===========blue==========" + blue);
        edit.putBoolean("blue", false);
        edit.commit();
        boolean blue1 = sp.getBoolean("blue", false);
        Log.e("qqq", "onStart ===========blue1==========" + blue1);
    }

    /**
     * Only for HUAWEI phones whose version parses to 6 or more: if Bluetooth is off, it asks the
     * user to enable it; otherwise it turns Bluetooth off and asks again after 1 s. Request code
     * 33 is handled in onActivityResult.
     */
    private void honor() {
        String systemVersion = SystemUtil.getSystemVersion();
        float version = Float.parseFloat(systemVersion);
        boolean versionCode = version >= 6;
        if ("HUAWEI".equals(SystemUtil.getDeviceBrand()) && versionCode) {
            Log.e("qqq", "honor ===========1==========" + systemVersion);
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                this.startActivityForResult(enableBtIntent, 33);
            } else {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        MainThreeActivity.this.startActivityForResult(enableBtIntent, 33);
                    }
                }, 1000);
                mBluetoothAdapter.disable();
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Unregisters and drops the receiver so that onStart can register a fresh one.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Log.e(TAG, "onStop");
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
    }


    /**
     * Reuses one Toast, so a new message replaces the one showing instead of queueing behind it. A
     * new view is inflated on every call, but gravity and duration are set only when the Toast is
     * first created.
     */
    @SuppressLint("WrongConstant")
    public void ToastShow(Context context, String msg) {
        View view = View.inflate(context, R.layout.toast_item, null);
        TextView text = (TextView) view.findViewById(R.id.text);
        text.setText(msg);
        if (mToast == null) {
            mToast = new Toast(context);
            mToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            mToast.setDuration(Toast.LENGTH_SHORT);
        }
        mToast.setView(view);
        mToast.show();
    }


    /**
     * With flag 0 and no stored device, it prompts for a QR scan; otherwise each call toggles
     * scanning on or off. With flag 1 it only clears the flag and hides the overlay.
     */
    @Override
    public void search(View v) {
        if (flag == 0) {
            if (DEVICE_NAME == null || TextUtils.isEmpty(DEVICE_NAME)) {
                ToastShow(this, "Please add the device through the  QR Code");
            } else {
                mScanning = !mScanning;
                if (mScanning) {
                    scanLeDevice(true);
                } else {
                    scanLeDevice(false);
                }
            }
        } else if (flag == 1) {
            flag = 0;
            linear_layout.setVisibility(View.GONE);
        }
    }

    private void setImageSearch(Boolean flag) {
        if (flag) {
            blue_search.setImageResource(R.drawable.home_icon_search1);
        } else {
            blue_search.setImageResource(R.drawable.home_icon_search);
        }
    }


    /**
     * Stops any scan and abandons a connect in progress before the permission check that leads to
     * the QR scanner.
     */
    @Override
    public void scan(View v) {
        if (mScanning) {
            scanLeDevice(false);
        }
        if (connecting) {
            close();
            connecting = false;
            linear_layout.setVisibility(View.GONE);
        }
        requestPermissions();
    }

    /**
     * Request code 2; onActivityResult recognises the scanner's answer by resultCode 0x2 rather
     * than by this code.
     */
    private void intentToScan() {
        intent = new Intent(this, CommonScanActivity.class);
        intent.putExtra(Constant.REQUEST_SCAN_MODE, Constant.REQUEST_SCAN_MODE_ALL_MODE);
        this.startActivityForResult(intent, 2);
    }

    //startLeScan scanLeDevice
    private void scanLeDevice(final boolean enable) {
        if (enable) {
            list.clear();
            adapter.notifyDataSetChanged();
            mScanning = true;
            mBluetoothAdapter.startLeScan(mLeScanCallback);
            mHandler.removeCallbacks(ScanRun);
            mHandler.postDelayed(ScanRun, 6 * 1000);
        } else {
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
        invalidateOptionsMenu();
    }

    /**
     * Keeps a scanned device only if its address is one of the stored ones; a match takes the
     * stored name and is inserted or replaced through upDate. Devices that do not match are
     * dropped.
     */
    private void dealResult(DeviceBean deviceBean) {
        for (int i = 0; i < splits_addr.length; i++) {
            if (splits_addr[i].equals(deviceBean.getAddr())) {
                deviceBean.setName(splits_name[i]);
                upDate(deviceBean);
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Runs on a Bluetooth callback thread, so the bean is built here but list and adapter changes
     * are posted to the UI thread.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            String name = device.getName();
            Log.i(TAG, "device_name=" + name);
            if (AppUtils.equalsTo(name, "KTI")) {
                final DeviceBean deviceBean = DeviceBean.fromScanData(device, rssi, scanRecord);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dealResult(deviceBean);
                    }
                });
            }
        }
    };
    private int bondState = BluetoothDevice.BOND_NONE;

    private DeviceBean mItemBean;
    private int delayedTime = 3000;
    private long connect_time = 0;

    /**
     * Shows the message, then hides the overlay after 1 s; the sleep runs on a background thread
     * and the view change is posted back to the UI thread.
     */
    private void cancelProgressBar(String showMsg) {
        connect_text.setText(showMsg);
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        linear_layout.setVisibility(View.GONE);
                    }
                });
            }
        }.start();
    }

    //rssi
    public void upDate(DeviceBean bean) {
        if (bean != null) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getAddr().equals(bean.getAddr())) {
                    list.add(i + 1, bean);
                    list.remove(i);
                    return;
                }
            }
            list.add(bean);
        }
    }

    /**
     * Records both the list row and the matching stored index before the dialog opens, because the
     * OK handler writes to both.
     */
    private void ShowDialogModify(int position) {
        list_position = position;
        DeviceBean deviceBean = list.get(position);
        String name = deviceBean.getName();
        findSplitsPosition(deviceBean.getAddr());
        resetDeviceName(this, "Modify device name", name);
    }

    private void findSplitsPosition(String addr) {
        if (addr != null) {
            for (int i = 0; i < splits_addr.length; i++) {
                if (addr.equals(splits_addr[i])) {
                    splits_position = i;
                    break;
                }
            }
        }
    }

    /**
     * On OK, a non-empty name replaces the stored entry at splits_position, the whole name array
     * is saved again, and the visible row is renamed. An empty name shows an error and leaves the
     * dialog open. Each button's background is switched to mark which one was pressed.
     */
    public void resetDeviceName(Context context, String title, String editText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = View.inflate(context, R.layout.reset_file_dialog_item, null);
        final TextView btn_ok = (TextView) view.findViewById(R.id.btn_ok);
        final TextView btn_no = (TextView) view.findViewById(R.id.btn_no);
        final EditText dialog_text = (EditText) view.findViewById(R.id.dialog_text);
        final TextView dialog_title = (TextView) view.findViewById(R.id.dialog_title);
        dialog_title.setText(title);
        dialog_text.setText(editText);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn_ok.setBackgroundColor(context.getResources().getColor(R.color.btn_bg));
                btn_no.setBackgroundColor(context.getResources().getColor(R.color.white));
                String newDeviceName = dialog_text.getText().toString();
                if (!TextUtils.isEmpty(newDeviceName)) {
                    splits_name[splits_position] = newDeviceName;
                    setShared(splits_name, "deviceName");
                    list.get(list_position).setName(newDeviceName);
                    adapter.notifyDataSetChanged();
                    dialog.dismiss();
                } else {
                    dialog_text.setError("Device name cannot be empty");
                    dialog_text.requestFocus();
                }
            }
        });
        btn_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn_no.setBackgroundColor(context.getResources().getColor(R.color.btn_bg));
                btn_ok.setBackgroundColor(context.getResources().getColor(R.color.white));
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Clears openNewActivity and starts a connect to the tapped row's device.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        this.mItemBean = (DeviceBean) parent.getAdapter().getItem(position);
        if (mItemBean != null) {
            openNewActivity = false;
            dealConnect(mItemBean);
        }
    }

    /**
     * Stops scanning, then connects according to the current bond state. An unbonded or bonded
     * device starts a connect (bonded also sets delayedTime to 1000 and records the start time); a
     * device still bonding only gets a message asking the user to dismiss the pairing prompt.
     */
    private void dealConnect(DeviceBean bean) {
        if (mScanning)
            scanLeDevice(false);
        if (!connecting) {
            connecting = true;
            this.bluetoothAddress = bean.getAddr();
            this.deviceName = bean.getName();
            BluetoothDevice device = bean.getDevice();
            BluetoothDevice remoteDevice = this.mBluetoothAdapter.getRemoteDevice(device.getAddress());
            try {
                if (remoteDevice.getBondState() == BluetoothDevice.BOND_NONE) {
                    isPair = false;
                    this.bondState = BluetoothDevice.BOND_NONE;
                    setConnect();
                } else if (remoteDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                    isPair = true;
                    delayedTime = 1000;
                    this.bondState = BluetoothDevice.BOND_BONDED;
                    connect_time = System.currentTimeMillis();
                    setConnect();
                } else if (remoteDevice.getBondState() == BluetoothDevice.BOND_BONDING) {
                    ToastShow(this, "Please cancel the pairing box before connecting!");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts the connect through the service and shows the "In Connection" overlay; the outcome
     * arrives later as broadcasts to MyReceiver.
     */
    private void setConnect() {
        connecting = true;
        this.Connect(this.bluetoothAddress);
        this.isOpenNewActivity = false;
        this.linear_layout.setVisibility(View.VISIBLE);
        this.connect_text.setText("In Connection");
    }

    /**
     * Handles the QR scanner result (resultCode 0x2) and the Bluetooth re-enable request (code 33)
     * from honor.
     */
    @SuppressLint("WrongConstant")
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("requestCode", "onActivityResult " + "requestCode" + requestCode);
        if (resultCode == 0x2 && data != null) {
            scanResult = data.getStringExtra("result");
            if (scanResult != null) {
                // A result with "-" and ":" and longer than 10 characters is read as
                // "<address>-<name>", split at the last "-". If the address is a valid Bluetooth
                // address, the device is added to the list and saved.
                if (scanResult.contains("-") && scanResult.length() > 10 && scanResult.contains(":")) {
                    String address = scanResult.substring(0, scanResult.lastIndexOf("-")).trim();
                    String name = scanResult.substring(scanResult.lastIndexOf("-") + 1).trim();
                    BluetoothDevice remoteDevice = BluetoothAdapter.checkBluetoothAddress(address)
                            ? this.mBluetoothAdapter.getRemoteDevice(address) : null;
                    if (remoteDevice != null) {
                        DeviceBean bean = new DeviceBean();
                        bean.setDevice(remoteDevice);
                        bean.setName(name);
                        bean.setAddr(remoteDevice.getAddress());
                        bean.setRssi(0);
                        upDate(bean);
                        adapter.notifyDataSetChanged();
                        String addrs = getSharedString("deviceAddress");
                        // The first device is saved on its own. Later ones are appended to both
                        // stored strings only if their address is not already there, so names and
                        // addresses stay at the same index.
                        if (addrs == null) {
                            SaveSharedString("deviceName", name);
                            SaveSharedString("deviceAddress", bean.getAddr());
                        } else if (!Arrays.asList(addrs.split(",")).contains(bean.getAddr())) {
                            setShared(new String[]{getSharedString("deviceName"), name}, "deviceName");
                            setShared(new String[]{addrs, bean.getAddr()}, "deviceAddress");
                        }
                    } else {
                        Toast.makeText(this, scanResult, Toast.LENGTH_SHORT).show();
                    }
                } else if (scanResult.length() > 2 && ("KTI".equals(scanResult.substring(0, 3)))) {
                    list = adapter.getList();
                    DeviceBean foundDevice = AppUtils.findDevcie(scanResult, list);
                    if (list.size() == 0 || foundDevice == null) {
                        flag = 1;
                        connect_text.setText("searching");
                        linear_layout.setVisibility(View.VISIBLE);
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                flag = 0;
                                if (mScanning) {
                                    scanLeDevice(false);
                                    cancelProgressBar("search fail");
                                }
                            }
                        }, 3000 * 2);
                        scanLeDevice(true);
                    } else {
                        dealConnect(foundDevice);
                    }
                } else {
                    ToastShow(this, scanResult);
                }
            }
        }
        // Answer to honor's enable request: rebuilds the view and starts a fresh scan.
        if (requestCode == 33) {
            initView();
            scanLeDevice(true);
            Toast.makeText(this, "restartBluetooth", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stops scanning and unbinds the service, then disconnects and closes the GATT connection
     * through mBLE.
     */
    @Override
    protected void onDestroy() {
        Log.i(TAG, "---> onDestroy");
        Log.e(TAG, "start onDestroy~~~");
        scanLeDevice(false);
        filter = null;
        unbindService(mServiceConnection);
        this.Disconnect();
        mBLE.close();
        super.onDestroy();
    }

    /**
     * Acts only for a bonded device. With char1 and char9 found, it opens OperationThreeActivity
     * once, while a connect is pending and nothing has been opened yet. Every other case closes
     * the connection, clears connecting, hides the overlay and reports failure. It is called both
     * after discovery and after a bond change.
     */
    private void IntentToOperation() {
        if (bondState == BluetoothDevice.BOND_BONDED) {
            if(gattCharacteristic_char9 != null && gattCharacteristic_char1 != null){
                Log.e("statusCode", "gattCharacteristic_char9---->" + gattCharacteristic_char9.getValue() + "---->gattCharacteristic_char1=" + gattCharacteristic_char1.getValue());

                if (!isOpenNewActivity && connecting) {
                    Log.e(TAG, "isOpenNewActivity---->" + isOpenNewActivity + "---->connecting=" + connecting);
                    isOpenNewActivity = true;
                    Intent operation = new Intent(this, OperationThreeActivity.class);
                    operation.putExtra("mac_addr", bluetoothAddress);
                    operation.putExtra("mac_name", deviceName);
                    operation.putExtra("bondState", bondState);
                    startActivity(operation);
                    connecting = false;
                } else {
                    this.close();
                    connecting = false;
                    linear_layout.setVisibility(View.GONE);
                    ToastShow(MainThreeActivity.this,"connect fail!");
                }
                return;
            }
            this.close();
            connecting = false;
            linear_layout.setVisibility(View.GONE);
            ToastShow(MainThreeActivity.this,"connect fail!");
        }
    }

    /**
     * A null characteristic is ignored; otherwise the value is set on the characteristic before
     * the service is asked to write it.
     */
    public static void WriteCharX(BluetoothGattCharacteristic GattCharacteristic, byte[] writeValue) {

        if (GattCharacteristic != null) {
            Log.e("statusCode", "writeCharX = " + GattCharacteristic.getUuid());
            GattCharacteristic.setValue(writeValue);
            mBLE.writeCharacteristic(GattCharacteristic);
        }
    }

    /**
     * A null characteristic is ignored; the service performs the read.
     */
    public static void ReadCharX(BluetoothGattCharacteristic GattCharacteristic) {
        if (GattCharacteristic != null) {
            mBLE.readCharacteristic(GattCharacteristic);
        }
    }

    //connect
    public static void Connect(String bluetoothAddress) {
        mBLE.connect(bluetoothAddress);
    }

    //disconnect
    public static void Disconnect() {
        mBLE.disconnect();
    }

    // close
    public static void close() {
        mBLE.close();
    }

    //Service
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName,
                                       IBinder service) {
            mBLE = ((BluetoothLeClass.LocalBinder) service).getService();
            if (!mBLE.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                finish();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBLE = null;
        }
    };

    /**
     * Handles four broadcasts. Discovery result: Discover_state 0 means success, and a missing
     * extra defaults to 0x81, which counts as failure. Connect state: before the next screen
     * opens, either connected or disconnected ends the attempt, and a connected state also
     * triggers Disconnect. Bond changes: bonded goes on to IntentToOperation, and losing the bond
     * mid-connect closes the connection. Pair-pass updates are saved.
     */
    private class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.e(TAG, "action" + action);
            if ("ACTION_DISCOVER".equals(action)) {
                int Discover_state = intent.getIntExtra("Discover_state", 0x81);
                Log.e(TAG, "Discover_state" + Discover_state);
                if (Discover_state == 0) {
                    linear_layout.setVisibility(View.GONE);
                    gattCharacteristic_char1 = mBLE.getBluetoothGattCharacteristicWrite();
                    gattCharacteristic_char9 = mBLE.getBluetoothGattCharacteristicReadChar9();
                    gattCharacteristic_char6 = mBLE.getBluetoothGattCharacteristicReadChar6();

                    Log.e(TAG, "action deviceName---->qian" + deviceName);
                    if (deviceName == null) {
                        close();
                        connecting = false;
                        linear_layout.setVisibility(View.GONE);
                        ToastShow(MainThreeActivity.this,"connect fail!");
                        return;
                    }
                    Log.e(TAG, "action  deviceName---->hou" + action);
                    Log.e(TAG, "gattCharacteristic_char9---->hou" + gattCharacteristic_char9 + "--->gattCharacteristic_char1=" + gattCharacteristic_char1);
                    IntentToOperation();
                } else {
                    close();
                    connecting = false;
                    linear_layout.setVisibility(View.GONE);
                    ToastShow(MainThreeActivity.this,"connect fail!");
                }
            } else if (ACTION_CONNECT.equals(action)) {
                // The extra key is read exactly as "CONNECT_STATUC", so the sender must use that
                // spelling.
                int state = intent.getIntExtra("CONNECT_STATUC", BluetoothProfile.STATE_DISCONNECTED);
                Log.i("bluetoothState", "state---->" + state);
                if ((state == BluetoothProfile.STATE_CONNECTED || state == BluetoothProfile.STATE_DISCONNECTED)
                        && !isOpenNewActivity) {
                    linear_layout.setVisibility(View.GONE);
                    if (connecting) {
                        connecting = false;
                        ToastShow(MainThreeActivity.this,"connect fail!");
                    }
                }
                if (state == BluetoothProfile.STATE_CONNECTED) {
                    Disconnect();
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                bondState = device.getBondState();
                Log.e(TAG, "MainThreeActivity bondState=" + bondState);
                if (bondState == BluetoothDevice.BOND_BONDED) {
                    bluetoothAddress = device.getAddress();
                    isPair = true;
                    IntentToOperation();
                } else if (bondState == BluetoothDevice.BOND_NONE && connecting) {
                    close();
                    connecting = false;
                    linear_layout.setVisibility(View.GONE);
                }
            } else if ("ACTION_CHANGE_CHAR6".equals(action)) {

                // Saves the pass under the key given by DEVICE_PAIR_NAME, writing only when
                // nothing non-empty is stored yet or the stored value differs.
                String pairePass = intent.getStringExtra("DEVICE_PAIR_PASS");
                PAIRE_PASS = intent.getStringExtra("DEVICE_PAIR_NAME");
                String paire_pass = getSharedString(PAIRE_PASS);
                if (paire_pass == null || TextUtils.isEmpty(paire_pass)) {
                    SaveSharedString(PAIRE_PASS, pairePass);
                } else {
                    if (!paire_pass.equals(pairePass)) {
                        SaveSharedString(PAIRE_PASS, pairePass);
                    }
                }
            }
        }
    }

    /**
     * The literal "android.bluetooth.device.action.BOND_STATE_CHANGED" is the value of
     * BluetoothDevice.ACTION_BOND_STATE_CHANGED, which MyReceiver compares against.
     */
    private void registerIntentInflater() {
        filter = new IntentFilter();
        filter.addAction("ACTION_DISCOVER");
        filter.addAction("AMOMCU_CONNECT");
        filter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
        filter.addAction("ACTION_CHANGE_CHAR6");
        receiver = new MyReceiver();
    }

    /**
     * Returns true when either the network or the GPS location provider is enabled.
     */
    public static final boolean isLocationEnable(Context context) {
        LocationManager locationManager
                = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean networkProvider = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean gpsProvider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        return networkProvider || gpsProvider;
    }


    /**
     * Opens the system location settings with request code 101.
     */
    private void setLocationService() {
        Intent locationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivityForResult(locationIntent, REQUEST_CODE_LOCATION_SETTINGS);
    }

    private final int REQUEST_CODE_LOCATION_SETTINGS = 101;
    private static final int REQUEST_CODE = 1;

    /**
     * Only the camera permission is checked. If it is already granted, the QR scanner opens at
     * once; otherwise it is requested with REQUEST_CODE and onRequestPermissionsResult continues.
     */
    private void requestPermissions() {
        List<String> permissionList = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.CAMERA);
        }
        if (!permissionList.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissionList.toArray(new String[permissionList.size()]), REQUEST_CODE);
        } else {
            Toast.makeText(this, "CAMERA的权限都已经授权过了", Toast.LENGTH_SHORT).show();
            intentToScan();
        }
    }

    /**
     * Opens the scanner for each granted entry; since only the camera is requested, it opens at
     * most once. Denied entries are reported by name.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE:
                if (grantResults.length > 0) {
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                            String s = permissions[i];
                            Toast.makeText(this, s + " permission was deny !", Toast.LENGTH_SHORT).show();
                        } else {  //点击的是允许
                            intentToScan();
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

}
