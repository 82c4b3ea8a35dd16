/*
 * Copies a firmware zip bundled in the app's assets into app-specific external storage, shows its
 * name and size, and runs a Bluetooth DFU update of the device whose address and name arrive as
 * extras in the launching intent. A tap on the upgrade view sends a broadcast. The receiver
 * registered in onCreate catches it and passes the copied zip to DfuServiceInitiator, which starts
 * DfuService. That service's progress callbacks drive the progress bar while the activity sits
 * between onResume and onPause. The copy runs synchronously in onCreate, so it has finished before
 * any tap can start an upgrade.
 */
package com.syrevio.administrator.mykti.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.syrevio.administrator.mykti.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class AirUpgradeActivity extends AppCompatActivity {
    private static final String TAG = "AirUpgradeActivity";

    private String deviceName;
    private String address;
    private TextView airUpgrade;
    private TextView fileName;
    private TextView fileSize;
    private String filePath;
    private AirUpgradeReceiver receiver;
    private String mDeviceName;
    private String mAddress;
    private ProgressBar proBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.air_upgrade_activity);
        initView();//初始化控件
        receiver = new AirUpgradeReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.airupgrade.action");
        // Not exported, so only broadcasts sent from inside this app, such as the one from the
        // upgrade view's click handler, can reach this receiver.
        ContextCompat.registerReceiver(this, receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        Intent intent = getIntent();
        mAddress = intent.getStringExtra("address");
        mDeviceName = intent.getStringExtra("deviceName");
        // Concatenating the File returned by getExternalFilesDir gives its absolute path. The
        // receiver later hands this same path to the DFU initiator.
        filePath = getExternalFilesDir(null) + "/SimpleBLEPeripheralA.zip";
        try {
            // On IOException the stack trace is printed and onCreate carries on, and filePath
            // stays set as above.
            copyBigDataToSD(filePath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The asset size is read off the UI thread, and runOnUiThread posts the text update back
        // because views may only be changed on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //获取文件大小
                    int zipLength = getZipLength();
                    runOnUiThread(() -> fileSize.setText("" + zipLength));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
        fileName.setText("SimpleBLEPeripheralA.zip");

    }

    private void initView() {
        fileName = (TextView) findViewById(R.id.fileName);
        fileSize = (TextView) findViewById(R.id.fileSize);
        airUpgrade = (TextView) findViewById(R.id.airUpgradeTv);
        proBar = (ProgressBar) findViewById(R.id.proBar);
        airUpgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e(TAG, "XXXXXXXX");
                // The upgrade is not started here. The broadcast's action string matches the
                // filter registered in onCreate, so AirUpgradeReceiver.onReceive does the work.
                sendBroadcast(new Intent("com.airupgrade.action"));
            }
        });
    }

    public int getZipLength() throws IOException {
        InputStream is = getAssets().open("SimpleBLEPeripheralA.zip");
        // The displayed size is whatever available() reports as readable without blocking for this
        // asset stream.
        int length = is.available();
        Log.e(TAG, "is:" + is + "length" + length);
        is.close();
        return length;
    }

    /**
     * The asset is copied in chunks of up to 1024 bytes until read returns -1 at end of stream.
     * For example, 2500 bytes are written as 1024, 1024 and 452. FileOutputStream replaces any
     * existing file at the path.
     */
    private void copyBigDataToSD(String strOutFileName) throws IOException {
        Log.e(TAG, "copyBigDataToSD");
        OutputStream myOutput = new FileOutputStream(strOutFileName);
        InputStream myInput = this.getAssets().open("SimpleBLEPeripheralA.zip");
        byte[] buffer = new byte[1024];
        int length = myInput.read(buffer);
        while (length > 0) {
            myOutput.write(buffer, 0, length);
            length = myInput.read(buffer);
        }
        myOutput.flush();
        myInput.close();
        myOutput.close();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate, so the receiver does not outlive the
        // activity.
        unregisterReceiver(receiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while the activity is in the foreground, because onPause unregisters it.
        // Callbacks that arrive while paused are not shown.
        DfuServiceListenerHelper.registerProgressListener(this, dfuProgressListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        DfuServiceListenerHelper.unregisterProgressListener(this, dfuProgressListener);
    }

    //进度条
    private final DfuProgressListener dfuProgressListener = new DfuProgressListener() {
        // The connecting, starting and mode-switch phases give no percentage, so the bar spins in
        // indeterminate mode until onProgressChanged arrives.
        @Override
        public void onDeviceConnecting(String deviceAddress) {
            proBar.setIndeterminate(true);
        }

        @Override
        public void onDeviceConnected(String deviceAddress) {
            proBar.setIndeterminate(true);
        }

        @Override
        public void onDfuProcessStarting(String deviceAddress) {
            proBar.setIndeterminate(true);
        }

        @Override
        public void onDfuProcessStarted(String deviceAddress) {
            proBar.setIndeterminate(true);
        }

        @Override
        public void onEnablingDfuMode(String deviceAddress) {
            proBar.setIndeterminate(true);
        }

        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            // Switching to determinate mode lets the reported percent fill the bar.
            proBar.setIndeterminate(false);
            proBar.setProgress(percent);
        }

        @Override
        public void onFirmwareValidating(String deviceAddress) {

        }

        @Override
        public void onDeviceDisconnecting(String deviceAddress) {

        }

        @Override
        public void onDeviceDisconnected(String deviceAddress) {

        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            // On completion a toast confirms success, and the bar leaves indeterminate mode at its
            // last progress value.
            Toast.makeText(AirUpgradeActivity.this, getString(R.string.upgradesuccess), Toast.LENGTH_SHORT).show();
            proBar.setIndeterminate(false);
        }

        @Override
        public void onDfuAborted(String deviceAddress) {
            proBar.setIndeterminate(false);
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            // Errors are only logged, so the bar keeps whatever state the previous callback left
            // it in.
            Log.e(TAG, "ERROR" + error + "message" + message);
        }
    };


    //空中升级
    class AirUpgradeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e(TAG, "开始空中升级" + mAddress + "   " + mDeviceName);
            // The request is built from the intent extras captured in onCreate, and
            // setKeepBond(true) asks the library to keep the existing bond after the update.
            final DfuServiceInitiator starter = new DfuServiceInitiator(mAddress).setDeviceName(mDeviceName).setKeepBond(true);
            starter.setZip(filePath);
            // Starts DfuService with this activity as the Context. From then on, progress comes
            // back through dfuProgressListener.
            starter.start(AirUpgradeActivity.this, DfuService.class);
        }
    }
}
