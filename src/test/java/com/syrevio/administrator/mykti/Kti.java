package com.syrevio.administrator.mykti;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.syrevio.administrator.mykti.service.BluetoothLeClass;
import com.syrevio.administrator.mykti.utils.AppUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

/**
 * The KTI unit, played through Robolectric's Bluetooth shadows: it answers the app's GATT
 * connection with its services, records what the app writes ("fff1:41", "fff6/2902:0100" for a
 * descriptor) and acknowledges each write at once, or when ack() is called while holdAcks is set.
 * A write with a type that is not one of the three write types fails unrecorded. It answers reads only through
 * read(), so the control screen's timer reads go unanswered.
 */
public class Kti extends BluetoothGattCallback {

    public final BluetoothDevice device;
    public final List<String> writes = Collections.synchronizedList(new ArrayList<>());
    public final Queue<BluetoothGattCharacteristic> unacknowledged = new ArrayDeque<>();
    public volatile boolean holdAcks;
    public boolean updateService = true;
    public BluetoothGatt gatt;
    public BluetoothGattCallback app;

    public Kti(String address, String name, int bondState) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(bondState);
        shadowOf(device).setCreatedBond(bondState == BluetoothDevice.BOND_BONDED);
    }

    /** Answers the connection that the app opened last: the link comes up and its services are found. */
    public Kti accept() {
        gatt = BluetoothLeClass.mBluetoothGatt;
        shadowOf(gatt).addDiscoverableService(service(BluetoothLeClass.UUID_KEY_DATA,
                BluetoothLeClass.UUID_CHAR1, BluetoothLeClass.UUID_CHAR9, BluetoothLeClass.UUID_CHAR6));
        if (updateService) {
            shadowOf(gatt).addDiscoverableService(service(BluetoothLeClass.UUID_KEY_SERVER_UPDATE,
                    BluetoothLeClass.UUID_CHARC1, BluetoothLeClass.UUID_CHARC2));
        }
        app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(this);
        shadowOf(gatt).notifyConnection(device.getAddress());
        return this;
    }

    public BluetoothGattCharacteristic characteristic(String service, String uuid) {
        return gatt.getService(UUID.fromString(service)).getCharacteristic(UUID.fromString(uuid));
    }

    /** The unit reports value on a characteristic, as a notification. */
    public void notify(String service, String uuid, byte[] value) {
        BluetoothGattCharacteristic c = characteristic(service, uuid);
        c.setValue(value);
        app.onCharacteristicChanged(gatt, c);
    }

    /** The unit answers a read of FFF0's characteristic uuid with value. */
    public void read(String uuid, byte... value) {
        BluetoothGattCharacteristic c = characteristic(BluetoothLeClass.UUID_KEY_DATA, uuid);
        c.setValue(value);
        app.onCharacteristicRead(gatt, c, BluetoothGatt.GATT_SUCCESS);
    }

    public void ack() {
        app.onCharacteristicWrite(gatt, unacknowledged.poll(), BluetoothGatt.GATT_SUCCESS);
    }

    private static BluetoothGattService service(String uuid, String... characteristics) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(uuid),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String c : characteristics) {
            service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(c),
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        return service;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        app.onConnectionStateChange(gatt, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        app.onServicesDiscovered(gatt, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
        int type = c.getWriteType();
        if (type != BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT && type != BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                && type != BluetoothGattCharacteristic.WRITE_TYPE_SIGNED) {
            app.onCharacteristicWrite(gatt, c, BluetoothGatt.GATT_FAILURE);
            return;
        }
        writes.add(c.getUuid().toString().substring(4, 8) + ":" + AppUtils.bytesToHexString(c.getValue()));
        if (holdAcks) {
            unacknowledged.add(c);
        } else {
            app.onCharacteristicWrite(gatt, c, status);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
        writes.add(d.getCharacteristic().getUuid().toString().substring(4, 8) + "/"
                + d.getUuid().toString().substring(4, 8) + ":" + AppUtils.bytesToHexString(d.getValue()));
        app.onDescriptorWrite(gatt, d, status);
    }
}
