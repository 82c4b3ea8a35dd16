/*
 * Drives a Bluetooth LE device from a control screen. It takes the device address, name and bond
 * state from the launching Intent, pulls GATT characteristics from BluetoothLeClass, and writes
 * one-byte commands through MainThreeActivity.WriteCharX while the direction buttons are held. A
 * once-a-second TimerTask checks the bond and connection state, requests battery reads and retries
 * the connection, then posts messages to a main-thread Handler that updates the status views. A
 * BroadcastReceiver turns connection, battery, discovery, bond, password and firmware broadcasts
 * into shared flags such as state, connecting, isFound and isReadBattery. Low voltage starts a
 * looping sound and vibration, and calls, onStop and back navigation release any held button,
 * silence the alarm and disconnect.
 */
package com.syrevio.administrator.mykti.Activity;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrevio.administrator.mykti.R;
import com.syrevio.administrator.mykti.service.BluetoothLeClass;
import com.syrevio.administrator.mykti.utils.AppUtils;
import com.syrevio.administrator.mykti.utils.ClsUtils;
import com.syrevio.administrator.mykti.utils.ToastUtils;
import com.white.progressview.HorizontalProgressView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 控制页面
 */

public class OperationThreeActivity extends BaseActivity implements View.OnTouchListener{

    private ImageView blue_scan, blue_search;
    /**
     * The views are kept in static fields and reassigned by each initView, so they point at the
     * views of the most recently created instance.
     */
    private static RelativeLayout operation;
    private static LinearLayout linear_layout;
    private String deviceName, bluetoothAddress;
    private static TextView device_state;
    private static TextView connect_text, device_dianya;
    private ImageView img_up;
    private ImageView img_down;
    private ImageView img_in;
    private ImageView img_out;
    private Button restart;
    public final static String TAG = "BluetoothLeClass";

    // Update state of device text
    private static final String DISCONNECTED = "Disconnected";
    private static final String CONNECTED = "Connected";

    /**
     * 0 means disconnected and 1 means connected. MyReceiver copies the broadcast status into
     * state1 and folds a reported 2 into 0 before assigning it here.
     */
    private static int  state  = 0; //current connect state
    private static int  state1 = 1;
    
    //Broadcast Receiver Method Variable
    private static TextView device_name;
    private IntentFilter filter;
    private MyReceiver receiver;
    
    //Counter
    private Timer timer;
    private MyTask task;
    
    //Data send  ledx_value Relative Method variable
    private static int hit;
    private static TextView tip_text;
    static Handler mHandler = new Handler();
    Handler mHandler_Msg = new Handler();
    /**
     * Set from each ACTION_BATTERY broadcast: true for a non-empty reading, false otherwise.
     * setProgressBar counts connected ticks without a reading while this stays false.
     */
    private static boolean isReadBattery = false;
    private static double adc4_volt = 0.0;

    //Gatt Value Read And Write Method variable
    static BluetoothGattCharacteristic gattCharacteristic_keydata = null;
    /**
     * char1 receives the button command bytes, char9 is read on every timer tick once services are
     * found, and char6 receives the password-change frame.
     */
    static BluetoothGattCharacteristic gattCharacteristic_char1 = null;
    static BluetoothGattCharacteristic gattCharacteristic_char9 = null;
    static BluetoothGattCharacteristic gattCharacteristic_char6 = null;

    //Audio And VibRate variable
    private static Vibrator vibrator;
    private static MediaPlayer customPlayer;
    public static final String B_PHONE_STATE = "android.intent.action.PHONE_STATE";

    /**
     * The new password's eight hex digits and a checksum go between these two parts to build the
     * frame written to char6.
     */
    public static final String MODIFY_PASS_Head = "FE0402";
    public  static final String MODIFY_PASS_END = "FFFFFFFFFFFFFFFFFFFFFFFF";
    public static final String READ_PASS = "fe0001ffffffffffffffffffffffffffffffffff";
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * CHARC1 receives the single zero byte that asks for a firmware update, and CHARC2 carries the
     * numbered firmware packets.
     */
    static BluetoothGattCharacteristic mBluetoothGattCharacteristicCHARC1;
    static BluetoothGattCharacteristic mBluetoothGattCharacteristicCHARC2;
    /**
     * mFl_parent is hidden and the progress layout mPbRl shown for as long as sendFirmware runs.
     * Both are swapped back when it ends.
     */
    private FrameLayout mFl_parent;
    private RelativeLayout mPbRl;
    private HorizontalProgressView mProgressView;
    /**
     * Created in onResume and committed in onPause, so onPause relies on onResume having run
     * first.
     */
    private SharedPreferences.Editor mEditor;

    /**
     * Builds the screen, collects characteristics and Intent extras, and shows Connected before
     * any broadcast arrives. It then starts the alarm player, the touch and call listeners, the
     * timer and the receiver.
     */
    @Override
    public void initView() {
        setContentView(R.layout.activity_operation);
        blue_scan = (ImageView) findViewById(R.id.blue_scan);
        blue_search = (ImageView) findViewById(R.id.blue_search);
        blue_scan.setImageResource(R.drawable.ic_my_returns_arrow);
        blue_search.setImageResource(R.drawable.home_icon_plus);
        blue_search.setVisibility(View.GONE);
        operation = (RelativeLayout) findViewById(R.id.operation);
        operation.setVisibility(View.GONE);
        tip_text = (TextView) findViewById(R.id.tip_text);
        tip_text.setVisibility(View.GONE);
        linear_layout = (LinearLayout) findViewById(R.id.linear_layout);
        connect_text = (TextView) findViewById(R.id.connect_text);
        linear_layout.setVisibility(View.GONE);
        device_dianya = (TextView) findViewById(R.id.device_dianya);
        device_state = (TextView) findViewById(R.id.device_state);
        device_name = (TextView) findViewById(R.id.device_name);
        mPbRl = (RelativeLayout) findViewById(R.id.rl_update);
        mProgressView = (HorizontalProgressView) findViewById(R.id.progress100);
        mFl_parent = (FrameLayout) findViewById(R.id.parent);
        findViewById(R.id.change_password).setOnClickListener(v -> AddDialogChangePassword(this));
        findViewById(R.id.update).setOnClickListener(v -> otaUpdate());
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // These first values are replaced when an ACTION_DISCOVER broadcast reports status 0,
        // which fetches char1, char9 and char6 again.
        gattCharacteristic_char1 = BluetoothLeClass.getBluetoothGattCharacteristicWrite();
        gattCharacteristic_char9 = BluetoothLeClass.getBluetoothGattCharacteristicReadChar9();
        gattCharacteristic_char6 = BluetoothLeClass.getBluetoothGattCharacteristicReadChar6();
        mBluetoothGattCharacteristicCHARC1 = BluetoothLeClass.getBluetoothGattCharacteristicCHARC1();
        mBluetoothGattCharacteristicCHARC2 = BluetoothLeClass.getBluetoothGattCharacteristicCHARC2();
        //Intent传过来的设备信息
        Intent intent = getIntent();
        bluetoothAddress = intent.getStringExtra("mac_addr");
        deviceName = intent.getStringExtra("mac_name");
        // With no extra the value is 0, which matches none of BOND_NONE, BOND_BONDING or
        // BOND_BONDED. MyTask then takes its last branch and posts message 4 ("Pair fail!") every
        // second.
        bondState = intent.getIntExtra("bondState", 0);

        linear_layout.setVisibility(View.VISIBLE);
        connect_text.setText("connecting");
        isShowProgress = true;
        device_name.setText(deviceName);
        // Starting at 1 makes setState show Connected and the connecting row. The real status
        // replaces it with the first ACTION_CONNECT broadcast, because isFirst forces that one to
        // be applied.
        state = 1;
        setState();

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        customPlayer = MediaPlayer.create(OperationThreeActivity.this, R.raw.didi);
        // If the clip finishes while not looping, it plays again with looping switched on. From
        // then on it repeats until it is paused, stopped or released.
        customPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                customPlayer.start();
                customPlayer.setLooping(true);
            }
        });

        img_up = (ImageView) findViewById(R.id.up);
        img_down = (ImageView) findViewById(R.id.down);
        img_in = (ImageView) findViewById(R.id.IN);
        img_out = (ImageView) findViewById(R.id.OUT);
        restart = (Button) findViewById(R.id.restart);
        img_up.setOnTouchListener(this);
        img_down.setOnTouchListener(this);
        img_in.setOnTouchListener(this);
        img_out.setOnTouchListener(this);
        restart.setOnTouchListener(this);

        //Phone state listener
        TelephonyManager tpm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Only CALL_STATE_RINGING acts in MyPhoneStateListener, where it calls startThread.
        // onDestroy stops this listening with LISTEN_NONE.
        tpm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        task = new MyTask();
        // The timer is only created when none exists. MyTask then runs on the Timer thread with no
        // delay and every 1000 ms, and onDestroy cancels both timer and task.
        if (timer == null) {
            timer = new Timer();
            timer.schedule(task, 0, 1000);//延迟0ms后执行，1000ms执行一次
        }

        registerIntentInflater();
        // Android 13 (TIRAMISU) and later need an export flag when a receiver is registered at
        // runtime. This one is registered as not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Created on the main thread, so MyTask can post from the Timer thread while the view changes
     * run here. Message 0 runs the tick check, 2 toggles the connecting hint against an open
     * pairing box, 3 shows "Pairing" and 4 shows "Pair fail!".
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: //Show takes time
                    if (isShowProgress) {
                        setProgressBar();
                    }
                    break;
                case 2:
                    if (bondState != BluetoothDevice.BOND_BONDING) {
                        linear_layout.setVisibility(View.VISIBLE);
                        connect_text.setText("connecting");
                        tip_text.setVisibility(View.GONE);
                    } else {
                        linear_layout.setVisibility(View.GONE);
                        tip_text.setVisibility(View.VISIBLE);
                        tip_text.setText("Please cancel the pairing box before connecting!");
                    }
                    break;

                case 3:
                    linear_layout.setVisibility(View.VISIBLE);
                    connect_text.setText("Pairing");
                    tip_text.setVisibility(View.GONE);
                    break;

                case 4:
                    linear_layout.setVisibility(View.GONE);
                    tip_text.setVisibility(View.VISIBLE);
                    tip_text.setText("Pair fail!");
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Counts consecutive one-second ticks. Each counter fires once, since it is compared with ==
     * and keeps growing until reset. For example, ten disconnected ticks show the hint at the
     * tenth. While connected, six ticks with no char9 or no battery reading show the hint and
     * reconnect at the sixth, and the seventh does nothing more.
     */
    private void setProgressBar() {
        if (state == 0) {
            // Entering either branch zeroes the other counter, so a state flip restarts the count
            // from 0.
            connected_count = 0;
            disconnected_count++;
            if (disconnected_count == 10) {
                linear_layout.setVisibility(View.GONE);
                tip_text.setVisibility(View.VISIBLE);
                tip_text.setText("Please check if your device is connected properly!");
            }
        } else if (state == 1) {
            disconnected_count = 0;
            Log.i(TAG,"gattCharacteristic_char9="+gattCharacteristic_char9+"--->isReadBattery="+isReadBattery+"--->"+connected_count);
            if (gattCharacteristic_char9 == null || !isReadBattery) {
                connected_count++;
                if (connected_count == 6) {
                    linear_layout.setVisibility(View.GONE);
                    tip_text.setVisibility(View.VISIBLE);
                    tip_text.setText("Please check if your device is connected properly!");
                    // Calls Connect directly instead of going through CheckDeviceToPair, so the
                    // connecting guard is not consulted here.
                    MainThreeActivity.Connect(bluetoothAddress);
                }
            }
        }
    }

    /**
     * Clearing isStop lets MyTask start reconnect attempts again after the screen comes back from
     * onStop.
     */
    @Override
    protected void onRestart() {
        Log.i(TAG, "onrestart");
        isStop = false;
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reconnects only while disconnected and not in the middle of bonding, because the hint at
        // message 2 asks the user to cancel the pairing box first.
        if (state == 0 && bondState != BluetoothDevice.BOND_BONDING) {
            CheckDeviceToPair();
        }
        mEditor = getApplicationContext().getSharedPreferences("blue", Context.MODE_PRIVATE).edit();
    }

    //Connect Device judging ifconnecting or not
    private synchronized void CheckDeviceToPair() {
        // Called from both the Timer thread and the main thread, hence synchronized. The
        // connecting flag stops a second Connect while one is pending, and it is cleared only by a
        // disconnect broadcast (status 0 or 2) or by onStop.
        if (!connecting) {
            connecting = true;
            MainThreeActivity.Connect(bluetoothAddress);
        }
    }

    
    //BroadCast Receiver Inflater Method
    private void registerIntentInflater() {
        // The filter and receiver are built here, and initView registers them right after.
        // onDestroy unregisters them and drops both references.
        filter = new IntentFilter();
        filter.addAction("AMOMCU_CONNECT");
        filter.addAction(ACTION_NAME_RSSI);
        filter.addAction(B_PHONE_STATE);
        filter.addAction("ACTION_BATTERY");
        filter.addAction("ACTION_DISCOVER");
        filter.addAction("android.intent.action.NEW_OUTGOING_CALL");
        filter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
        filter.setPriority(Integer.MAX_VALUE);
        filter.addAction("ACTION_CHANGE_CHAR6");
        filter.addAction("ACTION_IDENTIFY");
        receiver = new MyReceiver();
    }

    /**
     * Runs on the main thread. Each branch updates the flags that MyTask and setProgressBar read
     * on their next tick.
     */
    private class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.e("", "action=" + action);
            
            //Device Connect state
            if (action.equals(ACTION_CONNECT)) {
                // Status 0 or 2 becomes 0 and marks the link as down. For example, a 2 sets
                // connecting to false, so the next tick calls CheckDeviceToPair again unless
                // isStop is set.
                state1 = intent.getIntExtra("CONNECT_STATUC", 0);
                Log.i("bluetoothState", "state1---->" + state1);
                if (state1 == 0 || state1 == 2) {
                    state1 = 0;
                    connecting = false;
                    isFound = false;
                    connected_count = 0;

                } else {
                    connecting = true;
                    disconnected_count = 0;
                }

                // The first broadcast always runs setState. Later ones only run it when the state
                // changes, so a repeated status does not reset the views or pause the alarm again.
                if (isFirst) {
                    isFirst = false;
                    state = state1;
                    setState();
                } else {
                    if (state != state1) {
                        state = state1;
                        setState();
                    }
                }
            } else if (action.equals(B_PHONE_STATE)
                    && !TelephonyManager.EXTRA_STATE_IDLE.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))) {
                Log.i("TAG", "[Broadcast]PHONE_STATE");
                Log.i("TAGTAG123", ifDown + "0");
                isBack = true;
                isStop = true;
                startThread();
                abortBroadcast();

            } else if (action.equals(B_PHONE_STATE)) {
                Log.i("TAGTAG123", "call_over");
                CheckDeviceToPair();
                isBack = false;
                isStop = false;

            } else if (action.equals("ACTION_BATTERY")) {
                String battery = intent.getStringExtra("ACTION_BATTERY_DATE");
                if (!TextUtils.isEmpty(battery)) {
                    isReadBattery = true;
                    //Have read the battery
                    updateUI(battery);
                } else {
                    isReadBattery = false;
                }
            } else if ("ACTION_DISCOVER".equals(action)) {
                // Any nonzero status disconnects, including the default when the extra is missing.
                // Status 0 marks services found and reloads the three characteristics.
                int Discover_state = intent.getIntExtra("Discover_state", 0x81);
                if (Discover_state == 0) {
                    isFound = true;
                    connected_count = 0;
                    gattCharacteristic_char1 = BluetoothLeClass.getBluetoothGattCharacteristicWrite();
                    gattCharacteristic_char9 = BluetoothLeClass.getBluetoothGattCharacteristicReadChar9();
                    gattCharacteristic_char6 = BluetoothLeClass.getBluetoothGattCharacteristicReadChar6();
                } else {
                    MainThreeActivity.Disconnect();
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Bonding state shows up in the UI through MyTask, which picks message 3 or 4 from
                // this value on the next tick.
                bondState = device.getBondState();
                Log.i(TAG, "bondState---->" + bondState);
                if (bondState == BluetoothDevice.BOND_BONDED) {
                    bluetoothAddress = device.getAddress();
                    linear_layout.setVisibility(View.VISIBLE);
                    connect_text.setText("");
                    tip_text.setVisibility(View.GONE);
                } else if (bondState == BluetoothDevice.BOND_NONE) {

                }
            } else if ("ACTION_CHANGE_CHAR6".equals(action)) {
                // The device's reported password is stored whenever it differs from the saved one.
                String pairePass = intent.getStringExtra("DEVICE_PAIR_PASS");
                PAIRE_PASS = intent.getStringExtra("DEVICE_PAIR_NAME");
                // paire_pass is read before the new value is saved, so the check below compares
                // against the previous password.
                String paire_pass = getSharedString(PAIRE_PASS);

                if (paire_pass == null || TextUtils.isEmpty(paire_pass)) {
                    SaveSharedString(PAIRE_PASS,pairePass);
                }else {
                    if (!paire_pass.equals(pairePass)) {
                        SaveSharedString(PAIRE_PASS,pairePass);
                    }
                }

                // After the dialog has sent a change, a reported password that differs from the
                // previously stored one leads to ClsUtils.removeBond on the device. Any exception
                // from that call is only printed.
                if (isChangePass){
                    if (!pairePass.equals(paire_pass)) {
                        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(bluetoothAddress);
                        try {
                            ClsUtils.removeBond(device.getClass(), device);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else if ("ACTION_IDENTIFY".equals(action)) {
            	Log.w("statusCode", "BluetoothLeClass.ACTION_DATA_NOTIFY 收到通知了~ ");
            	String pkg = intent.getStringExtra("pkg");
            	// The upload runs on its own thread because sendFirmware sleeps 80 ms before each
            	// packet.
            	new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							sendOTA(pkg);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}).start();
            }
        }
    }

    /**
     * Each direction button sends a press code on ACTION_DOWN and stores its release code in
     * ledx_value1. ACTION_UP sends the release only when ledx_value1 still holds that button's
     * code, and ifDown with isOperation allows one button at a time. For example, up sends 0x41
     * and then 0x40 on release. Restart only sends on release and leaves ifDown alone.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.IN:
                if (!isOperation && event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (ifDown) {
                        ledx_value[0] = 0x45;
                        ifDown = false;
                        isOperation = true;
                        ledx_value1[0] = 0x44;
                        sendData(ledx_value);
                    }
                } else if (ledx_value1[0] == 0x44 && MotionEvent.ACTION_UP == event.getAction()) {
                    ledx_value[0] = 0x44;
                    ifDown = true;
                    isOperation = false;
                    sendData(ledx_value);
                }
                break;
            case R.id.OUT:
                if (!isOperation && event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (ifDown) {
                        ledx_value[0] = 0x47;
                        ifDown = false;
                        isOperation = true;
                        ledx_value1[0] = 0x46;
                        sendData(ledx_value);
                    }
                } else if (ledx_value1[0] == 0x46 && MotionEvent.ACTION_UP == event.getAction()) {
                    ledx_value[0] = 0x46;
                    ifDown = true;
                    isOperation = false;
                    sendData(ledx_value);
                }
                break;
            case R.id.down:
                if (!isOperation && event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (ifDown) {
                        ledx_value[0] = 0x43;
                        ifDown = false;
                        isOperation = true;
                        ledx_value1[0] = 0x42;
                        sendData(ledx_value);
                        img_down.setImageResource(R.drawable.home_icon_down1);
                    }
                } else if (ledx_value1[0] == 0x42 && MotionEvent.ACTION_UP == event.getAction()) {
                    ledx_value[0] = 0x42;
                    ifDown = true;
                    isOperation = false;
                    sendData(ledx_value);
                    img_down.setImageResource(R.drawable.home_icon_down);
                }
                break;
            case R.id.restart:
                if (!isOperation && event.getAction() == MotionEvent.ACTION_DOWN) {
                    isOperation = true;
                    ledx_value1[0] = 0x49;
                } else if (ledx_value1[0] == 0x49 && MotionEvent.ACTION_UP == event.getAction()) {
                    ledx_value[0] = 0x49;
                    isOperation = false;
                    sendData(ledx_value);
                }
                break;
            case R.id.up:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (ifDown && !isOperation) {
                        ledx_value[0] = 0x41;
                        ifDown = false;
                        isOperation = true;
                        ledx_value1[0] = 0x40;
                        sendData(ledx_value);
                        img_up.setImageResource(R.drawable.home_icon_up1);
                    }
                } else if (ledx_value1[0] == 0x40 && MotionEvent.ACTION_UP == event.getAction()) {
                    ledx_value[0] = 0x40;
                    ifDown = true;
                    isOperation = false;
                    sendData(ledx_value);
                    img_up.setImageResource(R.drawable.home_icon_up);
                }
                break;
        }
        // Returning true consumes every event, so the view keeps receiving the ACTION_UP that
        // sends the release code.
        return true;
    }
    /**
     * Writes the one-byte array to char1. ledx_value and ledx_value1 are shared fields, so the
     * byte sent is whatever they hold at the time of the call.
     */
    private void sendData(byte[] ledx_value) {
        MainThreeActivity.WriteCharX(gattCharacteristic_char1, ledx_value);
        Log.e("statusCode", "key down:" + ledx_value[0]);
    }
    
    private void updateUI(String battery) {
        adc4_volt = Integer.parseInt(battery.substring(0, battery.length() - 3));
        Float.parseFloat(battery.substring(0, battery.length() - 1));
        linear_layout.setVisibility(View.GONE);
        // Readings below 9 or above 30 count as low: 8.5 or 31 start the alarm, and 12 clears it.
        // isLow keeps the alarm setup to once per low spell.
        adc4_volt = BluetoothLeClass.voltService;
        if (adc4_volt < 9 || adc4_volt > 30) {
            if (!isLow) {
                isLow = true;
                tip_text.setVisibility(View.VISIBLE);
                tip_text.setText("Low battery");
                operation.setVisibility(View.GONE);
                // Sends the last stored release code, which stops a movement that may still be
                // held.
                sendData(ledx_value1);
                // startThread releases the player on a call or when the screen stops.
                if (customPlayer == null) {
                    customPlayer = MediaPlayer.create(this, R.raw.didi);
                    customPlayer.setLooping(true);
                }
                setAlarmClock();
            }
        } else {
            isLow = false;
            tip_text.setVisibility(View.GONE);
            operation.setVisibility(View.VISIBLE);
            if (customPlayer != null && customPlayer.isPlaying()) {
                customPlayer.pause();
            }
            if (vibrator != null) {
                vibrator.cancel();
            }

        }
        device_dianya.setText(battery);
        if (state == 0) {
            device_state.setText(CONNECTED);
        }
    }

    /**
     * For state 0 it resets the views, shows 0.0V, pauses the alarm and commits 0 under "state" in
     * sp. For state 1 it shows Connected and the empty connecting row. Any other value changes
     * nothing.
     */
    private void setState() {
        if (state == 0) {
            device_state.setText(DISCONNECTED);
            device_dianya.setText("0.0V");
            operation.setVisibility(View.GONE);
            isReadBattery = false;
            isShowProgress = true;
            if (bondState == BluetoothDevice.BOND_BONDED) { 
                linear_layout.setVisibility(View.VISIBLE);
                connect_text.setText("connecting");
                tip_text.setVisibility(View.GONE);
            }
            if (customPlayer != null && customPlayer.isPlaying()) {
                customPlayer.pause();
            }
            if (vibrator != null) {
                vibrator.cancel();
            }
            sp.edit().putInt("state", 0).commit();
        } else if (state == 1) {
            device_state.setText(CONNECTED);
            tip_text.setVisibility(View.GONE);
            isBack = false;
            isShowProgress = true;
            linear_layout.setVisibility(View.VISIBLE);
            connect_text.setText("");
        }
    }

    /**
     * Relies on customPlayer and vibrator being non-null, which updateUI and initView set up. The
     * pattern waits 1 s, vibrates 2 s, pauses 3 s and vibrates 4 s, and repeat index 0 loops this
     * 10-second cycle until cancel.
     */
    private static void setAlarmClock() {
        if (!customPlayer.isPlaying()) {
            customPlayer.start();
        }
        if (vibrator.hasVibrator()) {
            long[] pattern = {
                    1000, 2000, 3000, 4000
            };
            vibrator.vibrate(pattern, 0);
        }
    }

    /**
     * Runs off the main thread. If a button is still held it first sends that button's release
     * code, then silences the alarm, releases and drops the player, and disconnects. An
     * IllegalStateException from the player only drops the reference.
     */
    private void startThread() {
        new Thread() {
            @Override
            public void run() {
                // ifDown is false only while a direction button is held, so only those buttons get
                // a release write here. Restart never clears ifDown.
                if (!ifDown) {
                    sendData(ledx_value1);
                }
                try {
                    if (vibrator != null) {
                        vibrator.cancel();
                    }
                    if (customPlayer != null && customPlayer.isPlaying()) {
                        customPlayer.stop();
                        customPlayer.reset();
                        customPlayer.release();
                        customPlayer = null;
                    }
                    sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    customPlayer = null;
                }
                isBack = true;
                MainThreeActivity.Disconnect();
            }
        }.start();
    }

    /**
     * While a button is held it returns false and skips the back handling. When idle, back
     * disconnects and closes the screen, and every other key is swallowed because handled stays
     * true.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        Log.i(TAG, "keydown");
        if (!isOperation) {
            if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
                isBack = true;
                MainThreeActivity.Disconnect();
                finish();
            }
        } else {
            Log.i(TAG, "keydown ------");
            handled = false;
        }
        return handled;
    }

    /**
     * Does the same as the back key, and is likewise ignored while a button is held.
     */
    @Override
    public void scan(View v) {
        if (!isOperation) {
            isBack = true;
            MainThreeActivity.Disconnect();
            finish();
        }
    }

    @Override
    public void search(View v) {

    }

    /**
     * Runs on the Timer thread and touches views only through handler messages. A bonding device
     * posts 3. A bonded one reads char9 once services are found, retries the connection when
     * disconnected, and posts 0. Any other bond state retries and posts 4.
     */
    private class MyTask extends TimerTask {

        @Override
        public void run() {
            if (bondState == BluetoothDevice.BOND_BONDING) {
                handler.sendEmptyMessage(3);
            } else if (bondState == BluetoothDevice.BOND_BONDED) {
                if (isFound) {
                    Log.i("TAG", "MainThreeActivity.gattCharacteristic_char9" + gattCharacteristic_char9);
                    MainThreeActivity.ReadCharX(gattCharacteristic_char9);
                }
                if ((state == 0 || state == 2) && !isStop && !connecting) {
                    CheckDeviceToPair();
                }
                if (isShowProgress) {
                    handler.sendEmptyMessage(0);
                }
            } else {
                if ((state == 0 || state == 2) && !isStop && !connecting) {
                    CheckDeviceToPair();
                }
                handler.sendEmptyMessage(4);
            }

        }

    }

    /**
     * Enables notifications on CHARC1 and then writes one zero byte to it. The upload itself
     * starts later, from the ACTION_IDENTIFY broadcast handled in MyReceiver.
     */
    private void otaUpdate() {
        if (mBluetoothGattCharacteristicCHARC1 == null) {
        	ToastUtils.ToastMessageUtils(this, "The device has no password modification");
            return;
        } 
        byte[] value6 = new byte[1];
        value6[0] = 0x00;
        mBluetoothGattCharacteristicCHARC1.setValue(value6);
        byte[] value = mBluetoothGattCharacteristicCHARC1.getValue();
        Log.w("statusCode", "Enable Notification search value  ===  " + value[0]);
        mBluetoothGattCharacteristicCHARC1.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        BluetoothLeClass.setCharacteristicNotification(mBluetoothGattCharacteristicCHARC1, true);
        MainThreeActivity.WriteCharX(mBluetoothGattCharacteristicCHARC1, value6);
    }
    
    /**
     * Only the two known pkg values choose an asset, and any other value sends nothing. The
     * counters are reset before every upload so packet numbering starts at 0.
     */
    private void sendOTA(String pkg)throws IOException{
    	if ("package_b".equals(pkg)) {
    		InputStream open = getResources().getAssets().open("0503A.zip");
    		initOTAIndex();
    		sendFirmware(open);
    	}else if ("package_a".equals(pkg)) {
    		InputStream open = getResources().getAssets().open("0504B.zip");
    		initOTAIndex();
    		sendFirmware(open);
    	}


    }
    
    private void initOTAIndex(){
    	partNum = 0;
    	topNum = 0;  	// 低位序列
    	secNum = 0;
    }

    /**
     * partNum is the file offset of the next packet, and topNum and secNum are the low and high
     * bytes of the packet count.
     */
    int partNum=0;
	int topNum =0 ;
	int secNum =0 ; 
	
	/**
	 * Reused for every packet: two count bytes followed by sixteen data bytes.
	 */
	byte[] value18 = new byte[18];
    /**
     * Synchronized so that two upload threads cannot interleave packets or share the counters. Any
     * exception ends with the "device update fail" toast, and both outcomes restore the layout and
     * finish the activity.
     */
    public synchronized void sendFirmware(InputStream is){
		try {
			runOnUiThread(() -> {
				mFl_parent.setVisibility(View.GONE);
				mPbRl.setVisibility(View.VISIBLE);
			});
			// The whole firmware is held in memory, sized by what the stream reports as available.
			byte[] byt = new byte[is.available()];
			int read = is.read(byt);
			is.close();
			Log.e("aaa", "read read read: " + read);
			BluetoothLeClass.setGattCharacteristic_char9(null);
			BluetoothLeClass.setGattCharacteristic_char1(null);
			
			// A packet goes out when i + 1 is a multiple of 16, at i = 15, 31, 47 and so on, and a
			// last short one at i = length. For a 40-byte file that is three packets, holding bytes
			// 0 to 15, 16 to 31, and 32 to 39 filled out with 0xFF.
			for (int i = 0; i <=byt.length; i++) {
				// Progress runs from 0 to 100 over the loop. For example, i = 20 of 40 bytes gives
				// 50.
				float value = (float)i/byt.length*100;
				mProgressView.setProgress((int)value);
				if((i+1)%16==0 || (i == byt.length && i % 16 != 0)){					// 判断是否到全包数据 
					Thread.sleep(80);		//休眠清空数据包间隔
					// 将byt[partNum]起的16个字节复制到value18[2]开始的空间中
					Arrays.fill(value18, 2, 18, (byte) 0xFF);
					System.arraycopy(byt, partNum, value18, 2, Math.min(16, byt.length - partNum));
					// Packet n carries n % 256 and n / 256 as its header. Packet 300, for
					// instance, carries 44 and 1 because topNum wrapped to 0 and secNum rose to 1
					// after packet 255.
					value18[0] = (byte) topNum;
					value18[1] = (byte) secNum;
					topNum++;
					partNum =partNum+16;
					String bytes2HexString = bytes2HexString(value18);
					Log.e("statusCode"," bytes2HexString: " + bytes2HexString );
				
					// The packets are written without waiting for a response, so the 80 ms sleep
					// is the only spacing between them.
					mBluetoothGattCharacteristicCHARC2.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
					MainThreeActivity.WriteCharX(mBluetoothGattCharacteristicCHARC2, value18);
					if (topNum==256) {   // 每256个数据包需要把数据包计数清空 下次从0开始
                        secNum++;
						topNum = 0;
					}
				}
			}

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mPbRl.setVisibility(View.GONE);
                    mFl_parent.setVisibility(View.VISIBLE);
                    Toast.makeText(OperationThreeActivity.this, "device update finish", Toast.LENGTH_SHORT).show();
                    finish();
                }
            });
		} catch (Exception e1) {
			e1.printStackTrace();
			runOnUiThread(() -> {
				mPbRl.setVisibility(View.GONE);
				mFl_parent.setVisibility(View.VISIBLE);
				Toast.makeText(OperationThreeActivity.this, "device update fail", Toast.LENGTH_SHORT).show();
				finish();
			});
		}
    }
    
    /**
     * bytes转换成16进制字符串
     *
     * @param b
     * @return
     */
    public static String bytes2HexString(byte[] b) {
        // Masking with 0xFF avoids sign extension, so byte -1 gives "ff" rather than eight f's.
        // Single digits get a leading zero, so 5 becomes "05", and every byte yields exactly two
        // uppercase characters.
        StringBuffer result = new StringBuffer();
        String hex;
        for (int i = 0; i < b.length; i++) {
            hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            result.append(hex.toUpperCase());
        }
        return result.toString();
    }
    
    
    
    
    /**
     * 修改密码
     *
     * @param context
     */
    private void AddDialogChangePassword(Context context) {
        // Validates the three fields and checks the old password against the stored encoded one,
        // saving the encoded default first when nothing is stored. It then writes the framed new
        // password to char6 and sets isChangePass, which MyReceiver checks on the next
        // ACTION_CHANGE_CHAR6.
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = View.inflate(context, R.layout.change_password, null);
        final EditText old_pass = (EditText) view.findViewById(R.id.et_old_pass);
        final EditText new_pass = (EditText) view.findViewById(R.id.et_new_pass);
        final EditText new_pass_again = (EditText) view.findViewById(R.id.et_new_pass_again);
        TextView view1 = (TextView) view.findViewById(R.id.dialog_title);
        final TextView btn_no = (TextView) view.findViewById(R.id.btn_no);
        final TextView btn_ok = (TextView) view.findViewById(R.id.btn_ok);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn_ok.setBackgroundColor(context.getResources().getColor(R.color.btn_bg));
                btn_no.setBackgroundColor(context.getResources().getColor(R.color.white));

                String new_pass_text = new_pass.getText().toString().trim();
                String new_pass_again_text = new_pass_again.getText().toString().trim();
                String old_pass_text = old_pass.getText().toString().trim();

                boolean cancel = false;
                View focusView = null;
                if (TextUtils.isEmpty(old_pass_text) && old_pass_text.length() != 6) {
                    old_pass.setError("Password cannot be empty or only six digits");
                    focusView = old_pass;
                    cancel = true;
                } else if (TextUtils.isEmpty(new_pass_text) && new_pass_text.length() != 6) {
                    new_pass.setError("Password cannot be empty or only six digits");
                    focusView = new_pass;
                    cancel = true;
                } else if (TextUtils.isEmpty(new_pass_again_text) && new_pass_again_text.length() != 6) {
                    new_pass_again.setError("Password cannot be empty or only six digits");
                    focusView = new_pass_again;
                    cancel = true;
                } else if (!new_pass_text.equals(new_pass_again_text)) {
                    new_pass_again.setError("enter password again error");
                    focusView = new_pass_again;
                    cancel = true;
                }
                if (cancel) {
                    // There was an error; focus the first
                    // form field with an error.
                    focusView.requestFocus();
                } else {
                    String paire_pass = getSharedString(BaseActivity.PAIRE_PASS);
                    if (paire_pass == null || TextUtils.isEmpty(paire_pass)) {
                        SaveSharedString(BaseActivity.PAIRE_PASS, writePass("123456"));
                        paire_pass = getSharedString(BaseActivity.PAIRE_PASS);
                    }
                    String writePass = writePass(old_pass_text);
                    String newHex = writePass(new_pass_text);
                    // writePass yields lowercase hex, so the stored value has to be in that same
                    // form for this exact string comparison to match.
                    if (!writePass.equals(paire_pass)) {
                        old_pass.setError("Incorrect old password");
                        old_pass.requestFocus();
                    } else {
                        String head = MODIFY_PASS_Head + newHex;
                        int checkCode = 0;
                        // Adds up every two-digit byte of head plus the new password. For 1000 the
                        // bytes FE 04 02 E8 03 00 00 sum to 495, which gives 239 (ef) after % 256.
                        while (head.length() != 0) {
                            checkCode += HexTOInt(head.substring(0, 2));
                            head = head.substring(2);
                        }
                        checkCode = checkCode % 256;    //校验和
                        // The checksum is formatted as two lowercase hex digits, and
                        // AppUtils.hexStringToBytes turns the whole frame into bytes.
                        String SendString = MODIFY_PASS_Head + newHex + String.format("%02x", checkCode) + MODIFY_PASS_END;
                        Log.w("statusCode", "Enable Notification 密码是什么  ===  " + SendString);
                        Log.w("statusCode", "newHex+Integer.toHexString(checkCode)  ===  " + newHex+Integer.toHexString(checkCode) );
                        
                        byte[] hexStringToBytes = AppUtils.hexStringToBytes(SendString);
                        MainThreeActivity.WriteCharX(gattCharacteristic_char6, hexStringToBytes);
                        
                        isChangePass = true;

                        dialog.dismiss();
                    }
                }
            }
        });
        btn_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn_ok.setBackgroundColor(context.getResources().getColor(R.color.white));
                btn_no.setBackgroundColor(context.getResources().getColor(R.color.btn_bg));
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    
  //byte为单位计算
	private int HexTOInt(String string) {
		// Parses one two-digit hex byte, so "FE" gives 254.
		return Integer.parseInt(string, 16);
	}
    
    private String writePass(String pass){
        // pass must parse as a decimal int, otherwise parseInt throws. The result is padded to
        // eight hex digits and its byte pairs are reversed: 1000 gives 3e8, then 000003e8, then
        // e8030000.
        String hexString = Integer.toHexString(Integer.parseInt(pass));

        int length = hexString.length();
        while (length < 8) {
            hexString = "0"+hexString;
            length = hexString.length();
        }
        
        String newHex = "";
        for (int i = 0; i < 8; i= i+2) {
            newHex += hexString.substring(hexString.length()-i-2,hexString.length()-i);
        }
        return newHex;
    }

    /**
     * isStop blocks timer reconnects. It is set by onPause, onStop and calls, and cleared by
     * onRestart and by the end of a call.
     */
    private boolean isStop = false;
    private boolean connecting = true;
    /**
     * ifDown is true when no direction button is held, and isOperation is true while any button,
     * restart included, is pressed.
     */
    private boolean ifDown = true;
    private boolean isOperation = false;
    /**
     * Set true when service discovery reports status 0. MyTask only reads char9 while this is set.
     */
    private boolean isFound = true;
    /**
     * ledx_value holds the byte about to be sent, and ledx_value1 holds the release code of the
     * last pressed button, starting at 0.
     */
    byte[] ledx_value = new byte[1];
    byte[] ledx_value1 = new byte[1];
    private boolean isBack = false;
    private boolean isFirst = true;
    private final String ACTION_NAME_RSSI = "AMOMCU_RSSI";
    private final String ACTION_CONNECT = "AMOMCU_CONNECT";
    private boolean isChangePass = false;
    /**
     * Defaults to bonded, but initView overwrites it with the Intent extra, which falls back to 0.
     */
    private int bondState = BluetoothDevice.BOND_BONDED;
    private boolean isShowProgress = true;
    private int connected_count = 0;
    private int disconnected_count = 0;
    private boolean isLow = false;
    
    byte[] value_disConnect = new byte[1];

    /**
     * Sets isStop so ticks stop reconnecting, and records true under "blue" through the editor
     * made in onResume.
     */
    @Override
    protected void onPause() {
        Log.i(TAG, "onPause");
        isStop = true;
        super.onPause();
        Log.e("qqq", "honor ===========2==========");
        mEditor.putBoolean("blue", true);
        mEditor.commit();
    }

    /**
     * Clearing connecting lets CheckDeviceToPair call Connect again once isStop is lifted.
     * startThread releases any held button, silences the alarm and disconnects.
     */
    @Override
    protected void onStop() {
        Log.i(TAG, "-------------------------------------------->onStop");
        isStop = true;
        connecting = false;
        startThread();
        super.onStop();
    }

    /**
     * Closes the link and unregisters the receiver, then cancels the timer and task, stops the
     * vibration, releases the player and ends the call-state listening started in initView.
     */
    @Override
    protected void onDestroy() {
        Log.i(TAG, "--------------------------------------------> onDestroy");
        MainThreeActivity.close();
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        isBack = true;

        filter = null;
        receiver = null;
        if (timer != null) {
            timer.cancel();
            timer = null;
            if (task != null) {
                task.cancel();
                task = null;
            }
        }
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
        if (customPlayer != null) {
            customPlayer.release();
            customPlayer = null;
        }
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        Log.e(TAG, "start onDestroy~~~");
        super.onDestroy();
    }

    private final MyPhoneStateListener phoneStateListener = new MyPhoneStateListener();

    class MyPhoneStateListener extends PhoneStateListener {

        /**
         * Only ringing triggers startThread here. The end of a call is handled by the PHONE_STATE
         * branch in MyReceiver.
         */
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            Log.e("CALL_STATE", "state == " + state);
            switch (state) {

                case TelephonyManager.CALL_STATE_IDLE:
                    Log.e("CALL_STATE", "CALL_STATE_IDLE");
                    break;

                case TelephonyManager.CALL_STATE_RINGING:
                    Log.e("CALL_STATE", "CALL_STATE_RINGING");
                    startThread();
                    break;

                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Log.e("CALL_STATE", "CALL_STATE_OFFHOOK");
                    break;
            }
        }
    }
}
