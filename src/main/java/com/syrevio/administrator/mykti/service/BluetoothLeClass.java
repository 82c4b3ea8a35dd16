/*
 * Runs a bound Android service around one BLE GATT connection: clients bind through LocalBinder,
 * call initialize and then connect, and one callback caches characteristics of two services in
 * static fields. That callback reports connection state, discovery, battery voltage, signal
 * strength, an eight-character value from char6 and a version-package label as broadcast intents.
 * Characteristic and descriptor writes passed to write go through one static queue, so only one of
 * them is in flight at a time; the write callbacks clear the in-flight flag and start the next
 * item. The handle and characteristics are static so static helpers reach the current connection.
 */
package com.syrevio.administrator.mykti.service;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.syrevio.administrator.mykti.Activity.MainThreeActivity;
import com.syrevio.administrator.mykti.utils.AppUtils;
import com.syrevio.administrator.mykti.utils.Utils;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Requires API level 18 (JELLY_BEAN_MR2), where the BluetoothManager and GATT client classes used
 * below were added.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BluetoothLeClass extends Service{
	private final static String TAG = "BluetoothLeClass";
	/**
	 * Last address passed to connect, set before the device lookup, so it holds the request even
	 * if connecting then fails.
	 */
	public  String mAddress ;
	private OnDataAvailableListener mOnDataAvailableListener;
	private OnConnectListener mOnConnectListener;
	private OnDisconnectListener mOnDisconnectListener;
	private OnReadRemoteRssiListener mOnReadRemoteRssiListener;
	private OnServiceDiscoverListener mOnServiceDiscoverListener;
	private readRssiListener onReadRssi;
	private OnNextListener mNextListener;
	private static BluetoothAdapter mBluetoothAdapter;
	/**
	 * Copied from mBluetoothDeviceAddress only after a successful discovery, so it names the last
	 * device that finished discovery rather than the one currently being connected.
	 */
	public String successAddress=" ";
	public   int readRssi = 0;
	/**
	 * Last battery bytes read from char9; null until the first read and reset to null on
	 * disconnect or an error status, so the first read after each connection always broadcasts a
	 * voltage.
	 */
	public  byte[] value = null;
	/**
	 * Previous char9 bytes, kept only to compare against the newest read.
	 */
	public  byte[]value1=null;
	/**
	 * Raw bytes last stored from char6 by either a read or a notification; the char1 read branch
	 * also formats this array.
	 */
	public  byte[]value_change = null;
	private boolean isConnected = false;
	private boolean isStartConnect = false;
    private int reCount = 0;
    /**
     * Gates the version exchange in onCharacteristicChanged; it starts true and this class only
     * ever sets it to false, so the exchange runs at most once per service instance.
     */
    private boolean otaTag = true;
   
	/**
	 * Service fff0 and its characteristics: char1 is handed out as the write characteristic, char9
	 * is read for the battery voltage, and char6 carries the value whose 40-character hex form is
	 * cut down and broadcast.
	 */
	public static  String UUID_KEY_DATA = "0000fff0-0000-1000-8000-00805f9b34fb";
	public static String UUID_CHAR1     = "0000fff1-0000-1000-8000-00805f9b34fb";
	public static String UUID_CHAR9     = "0000fff9-0000-1000-8000-00805f9b34fb";
	public static String UUID_CHAR6     = "0000fff6-0000-1000-8000-00805f9b34fb";
	/**
	 * Second service whose C1 and C2 characteristics are cached after discovery; finding this
	 * service is also what lets setCharacteristicNotification act.
	 */
	public static String UUID_KEY_SERVER_UPDATE= "f000ffc0-0451-4000-b000-000000000000";
	public static String UUID_CHARC1 = "f000ffc1-0451-4000-b000-000000000000";
	public static String UUID_CHARC2 = "f000ffc2-0451-4000-b000-000000000000";
	/**
	 * Standard Client Characteristic Configuration descriptor (0x2902), written to turn
	 * notifications on.
	 */
	public static final UUID CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID =
			UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	
	/**
	 * Single static GATT handle shared with the static helpers; connect replaces it and close
	 * nulls it.
	 */
	public static BluetoothGatt mBluetoothGatt=null;
	/**
	 * Cached from the last successful discovery and null before it; the static getters below
	 * return these.
	 */
	static BluetoothGattService gattCharacteristic_keydata = null;
	static BluetoothGattCharacteristic gattCharacteristic_char1 = null;
	static BluetoothGattCharacteristic gattCharacteristic_char9 = null;
	static BluetoothGattCharacteristic gattCharacteristic_char6 = null;
	public static BluetoothGattService mGattCharacteristic_server_update  = null;
	static BluetoothGattCharacteristic mCharacteristic_char_c1 = null;
	static BluetoothGattCharacteristic mCharacteristic_char_c2 = null;
	/**电量电压**/
	public static float voltService=0;
	public final static String ACTION_DISCONNECT = "AMOMCU_DISCONNECTED";
	public final static String ACTION_CONNECT = "AMOMCU_CONNECT";
	public final static String ACTION_NAME_RSSI = "AMOMCU_RSSI";
	public final static String ACTION_BATTERY = "ACTION_BATTERY";
	public final static String ACTION_BATTERY_DATE = "ACTION_BATTERY_DATE";
	public final static String ACTION_CHANGE_CHAR6 = "ACTION_CHANGE_CHAR6";
	public final static String DEVICE_PAIR_PASS = "DEVICE_PAIR_PASS";
	public final static String DEVICE_PAIR_NAME = "DEVICE_PAIR_NAME";
	public final static String ACTION_DATA_NOTIFY = "ACTION_IDENTIFY";
	public final static String ACTION_DISCOVER = "ACTION_DISCOVER";
	public final static String ACTION_SCONNECTING = "ACTION_SCONNECTING";
	//自動OTA處理
	private static boolean isWrite = false;
	private static final byte[] ENABLE_SENSOR = { 1 };
	/**
	 * Pending writes: descriptors as they are, characteristics as Object[]{characteristic, copy of
	 * its value}; nextWrite drains them one item at a time.
	 */
	private static Queue<Object> sWriteQueue = new ConcurrentLinkedQueue<Object>();
	/**
	 * True from the moment a write is started until its write callback fires or the start fails;
	 * while true, new writes are queued and readCharacteristic returns without reading.
	 */
	private static boolean sIsWriting = false;
	private BluetoothManager mBluetoothManager;
	/**
	 * Retry counter for characteristic writes that fail to start; shared across writes and reset
	 * to 0 on a successful start or after giving up.
	 */
	private static int count = 0;

	public static void setGattCharacteristic_char1(
			BluetoothGattCharacteristic gattCharacteristic_char) {
		gattCharacteristic_char1 = gattCharacteristic_char;
	}

	public static void setGattCharacteristic_char9(
			BluetoothGattCharacteristic gattCharacteristic_char) {
		gattCharacteristic_char9 = gattCharacteristic_char;
	}

	public void setNextListener(OnNextListener l) {
		mNextListener = l;
	}

	public void setReadRssiListtener(readRssiListener l) {
		onReadRssi = l;
	}

	public void setOnConnectListener(OnConnectListener l) {
		mOnConnectListener = l;
	}

	public void setOnDisconnectListener(
			OnDisconnectListener l) {
		mOnDisconnectListener = l;
	}

	public void setReadRemoteRssiListener(
			OnReadRemoteRssiListener l) {
		mOnReadRemoteRssiListener = l;
	}

	public void setOnServiceDiscoverListener(
			OnServiceDiscoverListener l) {
		mOnServiceDiscoverListener = l;
	}

	public void setOnDataAvailableListener(
			OnDataAvailableListener l) {
		mOnDataAvailableListener = l;
	}
	
	/**
	 * Returned by onBind so a client in the same process can call getService and use this instance
	 * directly.
	 */
	public  class LocalBinder extends Binder{
		public BluetoothLeClass getService(){
			return BluetoothLeClass.this;
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// A new LocalBinder per bind, each returning this same service instance.
		return new LocalBinder();
	}
	
	public interface OnNextListener{
		public void nextToOther(BluetoothGatt gatt);
	}
	
	public interface readRssiListener {
		public void getDeviceRssi(BluetoothGatt gatt, int rssi);
	}

	public interface OnConnectListener {
		public void onConnect(BluetoothGatt gatt);
	}

	public interface OnDisconnectListener {
		void onDisconnect(BluetoothGatt gatt);
	}

	public interface OnReadRemoteRssiListener {
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi);
	}

	public interface OnServiceDiscoverListener {
		public void onServiceDiscover(BluetoothGatt gatt);
	}

	public interface OnDataAvailableListener {
		public void onCharacteristicRead(BluetoothGatt gatt,
										 BluetoothGattCharacteristic characteristic, int status);
		public void onCharacteristicWrite(BluetoothGatt gatt,
										  BluetoothGattCharacteristic characteristic);
	}
	/*
	 * 发送版本广播
	 */private void  sendVersionBroad(BluetoothGattCharacteristic characteristic,String pkg){
	 	
		 // Sends ACTION_DATA_NOTIFY with the notified bytes under notify and the label package_a
		 // or package_b under pkg.
		 Intent mIntent = new Intent(ACTION_DATA_NOTIFY);
		 mIntent.putExtra("notify", characteristic.getValue());
		 mIntent.putExtra("pkg", pkg);
		 
		 sendBroadcast(mIntent);
	 	
	 }
	/*
	 * 读取剩余电量
	 */
	private boolean isRead=false;
	private int read_battery_count=0;
	private byte[] value2 = null;
	private byte[] value3 = null;
	/**
	 * Puts zeros in the top two slots of a 4-byte array and the first two characteristic bytes in
	 * the last two (byte 1 last), converts with Utils.byteArrayToInt and divides by 256.0; an
	 * integer of 3200, for example, gives 12.5 and the string 12.5V. The float is also kept in the
	 * static voltService.
	 */
	public  String readBattery(BluetoothGattCharacteristic characteristic){
		byte[] adc4_adc5_value = characteristic.getValue();
		byte[] adc_value = new byte[4];
		adc_value[3] = adc4_adc5_value[1];
		adc_value[2] = adc4_adc5_value[0];
		adc_value[1] = 0;
		adc_value[0] = 0;
		float adc4_volt = (float)(Utils.byteArrayToInt(adc_value, 0) / 256.0);
		voltService = adc4_volt;
		DecimalFormat df = new DecimalFormat("#0.0V");
		String adc4_volt_str = df.format(adc4_volt);
		
		return adc4_volt_str;
		

	}
	/*
	 * 改變廣播6
	 */private void broadcastUpdatepass(String  state ,String device_address) {
			// Broadcasts the eight hex characters and the device address under
			// ACTION_CHANGE_CHAR6; unlike the other broadcasts in this class it is limited to this
			// app's own package.
			final Intent intent_A = new Intent(ACTION_CHANGE_CHAR6);
			intent_A.putExtra(DEVICE_PAIR_PASS, state);
			intent_A.putExtra(DEVICE_PAIR_NAME, device_address);
			intent_A.setPackage(getPackageName());

			sendBroadcast(intent_A);
		  }

	/**
	 * The one callback passed to every connectGatt call; it caches characteristics, turns GATT
	 * events into broadcasts and advances the write queue.
	 */
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        /** 连接状态改变*/
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			Log.w("statusCode", "Attempting to start service discovery"+"	newState = "+newState);
            // Only a successful status counts as a real connect or disconnect; any other status is
            // handled as a failure in the else branch.
            if(status ==BluetoothGatt.GATT_SUCCESS){
                if (newState == BluetoothProfile.STATE_CONNECTED) {
					isConnected = true;
                Log.w("statusCode", "Connected to GATT server."+"	status = "+status);
                // CONNECT_STATUC is 1 for connected, 0 for a clean disconnect and 2 after an error
                // status.
                broadcastUpdate(1);
                reCount = 0;
                if(mBluetoothGatt!=null){
                    // Discovery starts here, so characteristics are cached only after a connection
                    // succeeds; the result arrives in onServicesDiscovered.
                    mBluetoothGatt.discoverServices();
                }else{
                    Log.e("statusCode", "on Start DiscoverServices");
                }
                	}else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					Log.e("statusCode", "Disconnected from GATT server.");
					
					isConnected = false;
					value = null;
					if(mBluetoothGatt!=null){
						// The handle is closed here, but the static field keeps pointing at it
						// until connect replaces it or close nulls it.
						mBluetoothGatt.close();
					}
                  broadcastUpdate(0);

                }
            }else{
                // On an error status the link is dropped, state cleared, and the handle closed
                // after a 2-second pause on the callback thread, then state 2 is broadcast.
                if(mBluetoothGatt!=null){
                    mBluetoothGatt.disconnect();
                }
				isConnected = false;
				value = null;
				try {
					Thread.sleep(2000);
                    mBluetoothGatt.close();
                    broadcastUpdate(2);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			
            }
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Log.w("statusCode", "onServicesDiscovered");
				 // If a service is missing, its characteristic fields are not touched and keep
				 // whatever an earlier discovery stored.
				 gattCharacteristic_keydata=gatt.getService(UUID.fromString(UUID_KEY_DATA));
				 if(gattCharacteristic_keydata!=null){
				 gattCharacteristic_char1  = gattCharacteristic_keydata.getCharacteristic(UUID.fromString(UUID_CHAR1));
				 gattCharacteristic_char9  = gattCharacteristic_keydata.getCharacteristic(UUID.fromString(UUID_CHAR9));
					 gattCharacteristic_char6  = gattCharacteristic_keydata.getCharacteristic(UUID.fromString(UUID_CHAR6));
				 }
				mGattCharacteristic_server_update=gatt.getService(UUID.fromString(UUID_KEY_SERVER_UPDATE));
			   if(mGattCharacteristic_server_update!=null){
				   Log.w("statusCode", "onServicesDiscovered  mGattCharacteristic_server_update !!!");
				   mCharacteristic_char_c1   = mGattCharacteristic_server_update.getCharacteristic(UUID.fromString(UUID_CHARC1));
				   mCharacteristic_char_c2   = mGattCharacteristic_server_update.getCharacteristic(UUID.fromString(UUID_CHARC2));
			   }
			 	Intent mIntent = new Intent(ACTION_DISCOVER);
				// Discover_state is 0 on success and 0x081 when discovery reports any other
				// status.
				mIntent.putExtra("Discover_state", 0);
					sendBroadcast(mIntent);
					Log.w("statusCode", "onServicesDiscovered   ACTION_DISCOVER");
				successAddress= mBluetoothDeviceAddress;
			} else{
				Intent mIntent = new Intent(ACTION_DISCOVER);
				mIntent.putExtra("Discover_state", 0x081);
				sendBroadcast(mIntent);
				Log.w("statusCode", "onServicesDiscovered received: " + status);
			}
		}

		@Override
		public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
			super.onMtuChanged(gatt, mtu, status);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {

				// Reads are routed by comparing UUIDs with the cached characteristics; a
				// characteristic matching none of the three, or a read before discovery, is
				// ignored.
				if (gattCharacteristic_char9!=null&&characteristic.getUuid().equals(gattCharacteristic_char9.getUuid())) {

					// First read stores and broadcasts; later reads broadcast only when byte 0 or
					// byte 1 changed, e.g. 0C 80 followed by 0C 80 stays silent while 0C 81
					// broadcasts.
					if(value==null){
						value = characteristic.getValue();
						broadcastUpdateDate(readBattery(characteristic));
					}else{
						value1=value;
						value = characteristic.getValue();

						if(value[0]!=value1[0]||value[1]!=value1[1]){
							Log.e("BluetoothLeClass", "onCharacteristicRead="+"dianya");
							broadcastUpdateDate(readBattery(characteristic));
						}
					}
				}else if (gattCharacteristic_char6!=null&&characteristic.getUuid().equals(gattCharacteristic_char6.getUuid())) {

					value_change =characteristic.getValue();

					String deviceValue = AppUtils.bytesToHexString(value_change);
					// Only a hex string of exactly 40 characters is used; characters 6 to 13,
					// eight in all, become the broadcast value.
					if (deviceValue != null && !TextUtils.isEmpty(deviceValue)
							&& deviceValue.length()==40) {
						String content =deviceValue.substring(6, 14);
						String device_address = gatt.getDevice().getAddress();

						broadcastUpdatepass(content, device_address);
						Log.w("statusCode", "value_change");
					}

				}else if(gattCharacteristic_char1!=null&&characteristic.getUuid().equals(gattCharacteristic_char1.getUuid())) {

					// Formats value_change, the bytes stored by the last char6 read or
					// notification, under the same 40-character rule.
					String deviceValue = AppUtils.bytesToHexString(value_change);
					if (deviceValue != null && !TextUtils.isEmpty(deviceValue)
							&& deviceValue.length() == 40) {
						String content = deviceValue.substring(6, 14);
						String device_address = gatt.getDevice().getAddress();

						broadcastUpdatepass(content, device_address);
						Log.w("statusCode", "value_change");
					}

				}

			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {

			 // content is the upper-case hex of the notified bytes, so it can be compared with the
			 // fixed strings below.
			 byte[] value =  characteristic.getValue();

			 String content = BluetoothLeClass.bytes2HexString(value);
			 Log.e("statusCode", "onCharacteristicChanged   "+content+"  otaTag="+otaTag);

			 //准备写入版本的命令
			byte[] value_banben = {0x01,0x00,0x00,0x7C,0x42, 0x42, 0x42, 0x42};//B包
			byte[] value_banben1 ={0x00,0x00,0x00,0x7C,0x41, 0x41, 0x41, 0x41};//A包
			// Only the first notification whose hex equals one of the two fixed strings triggers a
			// reply: the other fixed 8-byte array is written through MainThreeActivity.WriteCharX,
			// a package label is broadcast, and otaTag is cleared.
			if(otaTag){
				if("0000007C41414141".equals(content)){//写入B包版本
					MainThreeActivity.WriteCharX(characteristic,value_banben);
					sendVersionBroad(characteristic,"package_b");
					otaTag = false;
				}else if ("0100007C42424242".equals(content)){//写入A包版本
					MainThreeActivity.WriteCharX(characteristic,value_banben1);
					sendVersionBroad(characteristic,"package_a");
					otaTag = false;
				}
			}
			 
			 // UUID.toString yields lower-case hex, which matches the lower-case UUID_CHAR6
			 // constant.
			 if (characteristic.getUuid().toString()
					.equals(UUID_CHAR6)) {//接收到fff6
				 BluetoothDevice mdevice = gatt.getDevice();
					value_change =characteristic.getValue();
					String deviceValue = AppUtils.bytesToHexString(value_change);
					// Same 40-character rule and characters 6 to 13 as the read path, paired with
					// the notifying device's address.
					if (deviceValue != null && !TextUtils.isEmpty(deviceValue)
							&& deviceValue.length()==40) {
						String pass = deviceValue.substring(6, 14);
						String device_address = mdevice.getAddress();
						 broadcastUpdatepass( pass,device_address);
						Log.w("statusCode", "onCharacteristicChanged="+pass);
						}
					}
		}
		
		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			// RSSI results are broadcast only while the connection flag is set.
			if(isConnected){
				updateRssiBroadcast(rssi);
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			Log.e("statusCode", "onCharacteristicWrite  ~~!!~~");
			byte[] data_write = characteristic.getValue();
			String bytesToHexString = AppUtils.bytesToHexString(data_write);
			Log.e("statusCode", "onCharacteristicWrite ====bytesToHexString " + bytesToHexString);
			    // The char1 lookup only logs its current value; it has no effect on the queue.
			    if(status == BluetoothGatt.GATT_SUCCESS){
			    	
			    BluetoothGattService gattCharacteristic_keydata=   gatt.getService(UUID.fromString(UUID_KEY_DATA));
	    
			    if(gattCharacteristic_keydata!=null){
					BluetoothGattCharacteristic write  = gattCharacteristic_keydata.getCharacteristic(UUID.fromString(UUID_CHAR1));
					byte[] value = write.getValue();
					Log.w("statusCode", "onCharacteristicWrite value="+ Arrays.toString(value));
				    }
			    
			    }
					// Whatever the status, the in-flight flag is cleared and the next queued write
					// started; without this the queue would stall after its first write.
					Log.w("statusCode", "onCharacteristicWrite status="+status);
					sIsWriting = false;
					nextWrite();
		
		
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status){
			Log.i(TAG,"onDescriptorRead" +descriptor.getValue());
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			// Descriptor writes from the notification helpers finish here and release the queue
			// the same way.
			sIsWriting = false;
			nextWrite();
		}
	};

	private void broadcastUpdate(int state) {
		final Intent intent = new Intent(ACTION_CONNECT);
		intent.putExtra("CONNECT_STATUC", state);
		sendBroadcast(intent);
	}
	/**
	 * Sends a voltage string such as 12.5V, or an empty string after repeated read failures, under
	 * ACTION_BATTERY_DATE.
	 */
	private void broadcastUpdateDate(String data) {
		final Intent intent = new Intent(ACTION_BATTERY);
		intent.putExtra(ACTION_BATTERY_DATE, data);
		sendBroadcast(intent);
	}

	
	/**
	 * Must succeed before connect, disconnect, readCharacteristic or
	 * setCharacteristicNotification, which return early while the static adapter is null. The
	 * manager is fetched once and reused; the adapter is fetched again on every call.
	 */
	public boolean initialize() {
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				Log.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}
		return true;
	}
	
	/**
	 * 广播信号强度
	 */
	public void updateRssiBroadcast(final int rssi) {
		// Called from onReadRemoteRssi; the value travels under RSSI.
		final Intent intent = new Intent(ACTION_NAME_RSSI);
		intent.putExtra("RSSI", rssi);
		sendBroadcast(intent);
	}
	
	public String mBluetoothDeviceAddress;

	/**
	 * 连接设备
	 */
	public synchronized boolean connect(final String address) {
		// Returns true once connectGatt has been started; whether the link comes up is reported
		// later through onConnectionStateChange.
		if (mBluetoothAdapter == null || address == null) {
			Log.w(TAG,
					"BluetoothAdapter not initialized or unspecified address.");
			return false;
		}
        isSignOut = false;
        mAddress = address;
        // Closing any earlier handle first keeps a single connection; autoConnect false asks for a
        // direct connection attempt.
        if(mBluetoothGatt!=null ){
            mBluetoothGatt.close();
        }

		final BluetoothDevice device = mBluetoothAdapter
				.getRemoteDevice(address);
		if (device == null) {
			Log.w(TAG, "Device not found.  Unable to connect.");
			return false;
		}
		mBluetoothGatt = device.connectGatt(getApplicationContext(), false,
				mGattCallback);
		Log.e(TAG, "Trying to create a new connection." + "--->device_name"
				+ device.getName());
		// Recorded only after connectGatt starts; onServicesDiscovered copies it to
		// successAddress.
		mBluetoothDeviceAddress = address;
		return true;
	}
    private boolean isSignOut = false;
	public void disconnect() {
		
		// Drops pending writes and the in-flight flag before disconnecting, so nothing queued for
		// the old link is sent later; the handle is closed when the disconnect callback arrives.
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}
		sIsWriting = false;
		sWriteQueue.clear();
        isSignOut = true;
        reCount = 0;
		mBluetoothGatt.disconnect();
		
	}

	public void close() {
		// Clears the address, disconnects, then closes and nulls the shared handle so later static
		// helpers see no connection.
		if (mBluetoothGatt != null) {
			mBluetoothDeviceAddress = null;
			disconnect();
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
	}


	/**
	 * 读取数据
	 */
	public static BluetoothGattCharacteristic getBluetoothGattCharacteristicReadChar9() {
		// Each of these getters returns the characteristic cached at the last successful
		// discovery, or null before any.
		return gattCharacteristic_char9;
	}
	/**
	 * 读取数据
	 */
	public  static BluetoothGattCharacteristic getBluetoothGattCharacteristicReadChar6() {
		return gattCharacteristic_char6;
	}
	/**
	 * 发送数据特征
	 */
	public static BluetoothGattCharacteristic getBluetoothGattCharacteristicWrite() {
		return gattCharacteristic_char1;
	}
	/**
	 * C1
	 */
	public static BluetoothGattCharacteristic getBluetoothGattCharacteristicCHARC1() {
		return mCharacteristic_char_c1;
	}
	/**
	 * C2
     */
	public static BluetoothGattCharacteristic getBluetoothGattCharacteristicCHARC2() {
		return mCharacteristic_char_c2;
	}

	public static BluetoothGattService getSupportedGattServices(
			UUID gattServices) {
		// Looks up the service on the current handle, so mBluetoothGatt must be non-null when this
		// is called.
		return mBluetoothGatt.getService(gattServices);
	}
	/**
	 * 读取Characteristic的结果会在onCharacteristicRead()中通知
	 */
	public void readCharacteristic(
			BluetoothGattCharacteristic characteristic) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null
				|| characteristic == null) {
				Log.w(TAG, "BluetoothAdapter not initialized");
				return;
		}
        // Skipped while a failed read is pausing or a write is in flight, so reads never overlap
        // queued writes.
        if(isRead) return;
		if(sIsWriting) return;

			boolean read_result = mBluetoothGatt.readCharacteristic(characteristic);
		 Log.w(TAG, "readCharacteristic="+read_result);
		// A read that fails to start is counted: failures 1, 2 and 3 stay silent, the fourth
		// broadcasts an empty battery string and resets the count. Each failure then blocks the
		// calling thread for 500 ms with isRead set.
		if(!read_result){
			read_battery_count++;//读取电量出错几次，
                if(read_battery_count > 3) {
                    read_battery_count = 0;
                    broadcastUpdateDate("");
                }
			try {
				isRead=true;
				Thread.sleep(500);
				isRead = false;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
		}else{
            // A read that starts ends the run of failures.
            read_battery_count=0;
		}
		
	}

	/**
	 * 打开指定的notify
	 */
	public static void setCharacteristicNotification(
			BluetoothGattCharacteristic characteristic, boolean enabled) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null ) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}
		if (characteristic == null ) {
			Log.w(TAG, "characteristic not initialized");
				return;
		}
			
		// Acts only when the update service was found at discovery, otherwise it just logs. Each
		// descriptor of the characteristic gets the enable or disable value and goes through the
		// write queue, so several descriptors are written one after another instead of at once.
		if(mGattCharacteristic_server_update==null){
			Log.e("statusCode", "updateService was null ~~~ ");
		}else{
			if (enabled) {
				Log.i(TAG, "Enable Notification");
				Log.w("statusCode", "Enable Notification");
				
				 //开启监听特征值得回调
				 byte[] value = characteristic.getValue();
				 Log.w("statusCode", "Enable Notification value == "+value[0]);
				 boolean setCharacteristicNotification  = mBluetoothGatt.setCharacteristicNotification(characteristic, true);
				 Log.w("statusCode", "Enable Notification boolean b "+setCharacteristicNotification);
			    //拿到change特征里边的所有的descriptor
				List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
				if(descriptors!=null && descriptors.size() > 0){
					//如果有多个，请遍历
					for(BluetoothGattDescriptor descriptor : descriptors){
						if(descriptor!=null){
					         descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					         // Descriptor writes go through the write queue, one at a time.
					         write(descriptor);
					         Log.w("statusCode", "writeDescriptor descriptor");
				              }
			         }
		          }
			}else{
				Log.i(TAG, "Disable Notification");
				Log.e("statusCode", "Disable Notification");
				if (characteristic != null) {
					mBluetoothGatt.setCharacteristicNotification(characteristic, false);
					List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
					if(descriptors!=null && descriptors.size() > 0){
						//如果有多个，请遍历
						for(BluetoothGattDescriptor descriptor : descriptors){
							if(descriptor!=null){
								descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
								write(descriptor);
							}
						}
					}
				}
			}
		}
		
	
		
	}

	public void  writeCharacteristic(BluetoothGattCharacteristic Characteristic){

		byte[] value2 = Characteristic.getValue();

		// The caller sets the value first; the characteristic is then sent now or after the writes
		// queued before it complete.
		Log.i(TAG,"key down " + value2[0]);


        write(Characteristic);

	}
	
	
	
	public static void setCharacteristicNotification1(
			BluetoothGattCharacteristic characteristic, boolean enabled) {
			if (characteristic != null) {
				// Enables notifications through the 0x2902 descriptor only; a characteristic
				// lacking it is left unchanged.
				BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID);
				if (descriptor != null) {
					mBluetoothGatt.setCharacteristicNotification(characteristic, true);
					descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					write(descriptor);
				}
			}
		}
	
	
	/**
	 * Starts the write at once when nothing is queued or in flight, otherwise queues it. The value
	 * copy keeps a later setValue on the same characteristic from changing a queued entry, e.g.
	 * queuing 01 then 02 still sends 01 first. A null is neither sent nor queued.
	 */
	private static synchronized void write(Object o) {
		    synchronized (sWriteQueue) {
		        if (sWriteQueue.isEmpty() && !sIsWriting) {
		        	  if (o instanceof BluetoothGattCharacteristic) {
		        		  Log.i(TAG,"writeCharacteristic write key1=" + ((BluetoothGattCharacteristic) o).getValue()[0]);
		        	  }
		            doWrite(o);
		        } else {
		        	  if (o instanceof BluetoothGattCharacteristic) {
		        		  Log.i(TAG,"writeCharacteristic write key2=" + ((BluetoothGattCharacteristic) o).getValue()[0]);
		        	  }
		        	  if(o!=null){
		            // A characteristic is queued with a copy of its value, since later writes set new
		            // values on the same characteristic.
		            boolean  isQueue = sWriteQueue.offer(o instanceof BluetoothGattCharacteristic
		                    ? new Object[]{o, ((BluetoothGattCharacteristic) o).getValue().clone()} : o);
					  Log.i(TAG,"sWriteQueue.add(o)="+isQueue);
					  if (o instanceof BluetoothGattCharacteristic) {
						  Log.i(TAG,"sWriteQueue.values"+ ((BluetoothGattCharacteristic) o).getValue()[0]);
					  }
		        	  }
		        }
		    }
		}
	
	
	
	/**
	 * Sets the in-flight flag before starting so concurrent callers queue. A characteristic write
	 * that fails to start is retried after 50 ms while count is below 10, 11 attempts in all from
	 * count 0; then count resets and the next queued item is tried. Objects of any other type are
	 * skipped by moving to the next item.
	 */
	private static synchronized void doWrite(Object o) {
		  Log.i(TAG,"mBluetoothGatt="+mBluetoothGatt);
		  Log.i(TAG,"Object="+o);
		    if (mBluetoothGatt != null && o != null){

		        if (o instanceof BluetoothGattCharacteristic) {
		            sIsWriting = true;
		          boolean  b = mBluetoothGatt.writeCharacteristic((BluetoothGattCharacteristic) o);
		          Log.i(TAG,"writeCharacteristic1234="+b);
			      Log.i(TAG,"writeCharacteristic key=" + ((BluetoothGattCharacteristic) o).getValue()[0]);
			        if(!b){
			        	sIsWriting = false;
			    		  if(count <10){
			    		  count++;
			    		  try {
							Thread.sleep(50);
						  } catch (InterruptedException e) {
							e.printStackTrace();
						}
			    		  doWrite(o);
			    	    
			    		}else{
			    			count =0;
			    			// 如果从队列中取出放在写入到特征中失败，这里会让下一条继续
			    			nextWrite(); 
			    		}
			        }else{
			        	   isWrite = true; 
			        	   count =0;
			           }
		        } else if (o instanceof BluetoothGattDescriptor) {
		            sIsWriting = true;
		            // onDescriptorWrite clears the flag; a write that does not start clears it here.
		            if (!mBluetoothGatt.writeDescriptor((BluetoothGattDescriptor) o)) {
		                sIsWriting = false;
		                nextWrite();
		            }
		            
		        } else {
		            nextWrite();
		        }
		    }
		}
	
	/**
	 * Takes the head of the queue only when no write is in flight, puts a queued characteristic's
	 * saved value back on it, and hands it to doWrite; called from the write callbacks and from
	 * doWrite's failure paths.
	 */
	private static synchronized void nextWrite() {
	    synchronized (sWriteQueue) {
	        if (!sWriteQueue.isEmpty() && !sIsWriting) {
	            Object o = sWriteQueue.poll();
	            if (o instanceof Object[]) {
	                ((BluetoothGattCharacteristic) ((Object[]) o)[0]).setValue((byte[]) ((Object[]) o)[1]);
	                o = ((Object[]) o)[0];
	            }
				if (o instanceof BluetoothGattCharacteristic) {
					Log.i(TAG,"sWriteQueue key down " + ((BluetoothGattCharacteristic) o).getValue()[0]);
				}
	            doWrite(o);
	        }
	    }
	}
	
	
	public List<BluetoothGattService> getSupportedGattServices() {
		// Null when there is no handle; otherwise the services known on the current handle.
		if (mBluetoothGatt == null) return null;
		return mBluetoothGatt.getServices();
	}
    //byte数组转换成 hex
public static String bytes2HexString(byte[] b) {
	// Each byte is masked to 0..255 and padded to two upper-case digits, e.g. {0x0A, (byte) 0xFF}
	// gives 0AFF.
	StringBuffer result = new StringBuffer();
    for (int i=0;i<b.length;i++) {
    	String hex = Integer.toHexString(b[i] & 0xFF);
    	if (hex.length() == 1) {
    		hex = '0' + hex;
    	}
    	result.append(hex.toUpperCase());
    }
    return result.toString();
	
}
}
