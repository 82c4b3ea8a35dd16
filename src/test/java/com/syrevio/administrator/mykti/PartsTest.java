/*
 * Tests the app's helper classes one at a time, without a connected unit. Covered are the device
 * list adapter, the text-entry dialog, saving and reading the device list, and the name, hex,
 * bonded-device and signal-step helpers in AppUtils. Devices come from Kti, which registers a
 * named device with Robolectric's Bluetooth adapter. bean turns one into a DeviceBean with a given
 * signal strength.
 */
package com.syrevio.administrator.mykti;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrevio.administrator.mykti.adapter.DeviceAdapter;
import com.syrevio.administrator.mykti.bean.DeviceBean;
import com.syrevio.administrator.mykti.utils.AppUtils;
import com.syrevio.administrator.mykti.utils.DialogUtils;
import com.syrevio.administrator.mykti.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PartsTest {

    static DeviceBean bean(String address, String name, int rssi) {
        return DeviceBean.fromScanData(new Kti(address, name, BluetoothDevice.BOND_NONE).device, rssi, null);
    }

    @Test
    public void deviceAdapterReplacesByAddressAndShowsTheSignalBand() {
        DeviceAdapter adapter = new DeviceAdapter(RuntimeEnvironment.getApplication());
        adapter.setData(new ArrayList<>());
        adapter.addDevice(bean("AA:BB:CC:DD:EE:01", "KTI-01", -49));
        adapter.addDevice(bean("AA:BB:CC:DD:EE:02", "KTI-02", -50));
        adapter.addDevice(bean("AA:BB:CC:DD:EE:03", "KTI-03", -70));
        // Same address as the first: the entry at position 0 is replaced, name and signal both,
        // and the count stays 3.
        adapter.addDevice(bean("AA:BB:CC:DD:EE:01", "KTI-11", -90));
        assertEquals(3, adapter.getCount());
        String[] names = {"KTI-11", "KTI-02", "KTI-03"};
        // Signal bands as the rows show them: -90 gives icon 1, -70 icon 2, -50 icon 3, and -30
        // (below) icon 4.
        int[] icons = {R.drawable.home_icon_1, R.drawable.home_icon_3, R.drawable.home_icon_2};
        for (int i = 0; i < names.length; i++) {
            View row = adapter.getView(i, null, null);
            assertEquals(names[i], ((TextView) row.findViewById(R.id.equip_name)).getText().toString());
            ImageView signal = row.findViewById(R.id.equip_rssi);
            assertEquals(icons[i], shadowOf(signal.getDrawable()).getCreatedFromResId());
        }
        // An empty name makes the row show the address instead.
        adapter.addDevice(bean("AA:BB:CC:DD:EE:04", "", -30));
        View row = adapter.getView(3, null, null);
        assertEquals("AA:BB:CC:DD:EE:04", ((TextView) row.findViewById(R.id.equip_name)).getText().toString());
        assertEquals(R.drawable.home_icon_4, shadowOf(((ImageView) row
                .findViewById(R.id.equip_rssi)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void dialogUtilsHandsTheTypedTextOrACancelToItsCallback() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> answers = new ArrayList<>();
        DialogUtils dialogs = new DialogUtils();
        // Records each callback call as "flag:text" so both outcomes can be compared at the end.
        dialogs.setDialogSMS((isTrue, text) -> answers.add(isTrue + ":" + text));

        dialogs.setDialogBond(activity, "Name");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_text)).setText("KTI Desk");
        // OK passes true and the typed text, then closes the dialog.
        dialog.findViewById(R.id.btn_ok).performClick();
        assertFalse(dialog.isShowing());

        dialogs.setDialogBond(activity, "Name");
        // No passes false with empty text.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_no).performClick();
        assertEquals(Arrays.asList("true:KTI Desk", "false:"), answers);
    }

    @Test
    public void fileUtilsReadsBackTheSavedList() {
        List<DeviceBean> devices = Arrays.asList(bean("AA:BB:CC:DD:EE:01", "KTI-01", -40),
                bean("AA:BB:CC:DD:EE:02", "KTI <Bed>", -80));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FileUtils.save(devices, out);
        List<DeviceBean> read = FileUtils.getDeviceList(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(2, read.size());
        for (int i = 0; i < 2; i++) {
            assertEquals(devices.get(i).getAddr(), read.get(i).getAddr());
            assertEquals(devices.get(i).getName(), read.get(i).getName());
            assertEquals(devices.get(i).getRssi(), read.get(i).getRssi());
        }
    }

    @Test
    public void equalsToTellsKtiNames() {
        // These cases agree with a prefix test: a name matches when it begins with "KTI". Two
        // nulls match, but one null never does.
        assertTrue(AppUtils.equalsTo("KTI-01", "KTI"));
        assertTrue(AppUtils.equalsTo("KTI", "KTI"));
        assertFalse(AppUtils.equalsTo("KT", "KTI"));
        assertFalse(AppUtils.equalsTo("Lamp", "KTI"));
        assertTrue(AppUtils.equalsTo(null, null));
        assertFalse(AppUtils.equalsTo(null, "KTI"));
        assertFalse(AppUtils.equalsTo("KTI-01", null));
    }

    @Test
    public void hexConversionsGoBothWays() {
        // Input case is ignored and an odd trailing digit is dropped, so "7f1AFE0" gives three
        // bytes.
        assertArrayEquals(new byte[]{0x7F, 0x1A, (byte) 0xFE}, AppUtils.hexStringToBytes("7f1AFE0"));
        // Output is lowercase with two digits per byte, so 0x0A becomes "0a".
        assertEquals("7f1afe", AppUtils.bytesToHexString(new byte[]{0x7F, 0x1A, (byte) 0xFE}));
        assertEquals("0aff", AppUtils.bytesToHexString(new byte[]{0x0A, (byte) 0xFF}));
        // Null and empty input give null in both directions rather than an empty result.
        assertNull(AppUtils.hexStringToBytes(null));
        assertNull(AppUtils.hexStringToBytes(""));
        assertNull(AppUtils.bytesToHexString(null));
        assertNull(AppUtils.bytesToHexString(new byte[0]));
    }

    @Test
    public void bondedKtiDevicesAreAddedOnceAndFoundByAddressOrName() {
        DeviceBean listed = bean("AA:BB:CC:DD:EE:01", "KTI-01", -40);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(listed.getDevice(),
                new Kti("AA:BB:CC:DD:EE:02", "Lamp", BluetoothDevice.BOND_BONDED).device,
                new Kti("AA:BB:CC:DD:EE:03", "KTI-03", BluetoothDevice.BOND_BONDED).device)));
        List<DeviceBean> list = new ArrayList<>(Arrays.asList(listed));
        // Called twice to show nothing is added again. A1 is already listed and Lamp lacks the KTI
        // name, so only the device at address 03 is added, once.
        AppUtils.getBondDevice(adapter, list);
        AppUtils.getBondDevice(adapter, list);
        assertEquals(2, list.size());
        // A bonded device that was never scanned gets -100 as its signal.
        assertEquals(-100, list.get(1).getRssi());

        assertSame(list.get(1), AppUtils.findDevice("AA:BB:CC:DD:EE:03", list));
        assertNull(AppUtils.findDevice("AA:BB:CC:DD:EE:09", list));
        // Lookup by name trims spaces from the query; an empty name finds nothing.
        assertSame(listed, AppUtils.findDevcie(" KTI-01 ", list));
        assertNull(AppUtils.findDevcie("KTI-09", list));
        assertNull(AppUtils.findDevcie("", list));
    }

    @Test
    public void returnDbStepsBy15UpTo100() {
        // Steps 0 to 6 give 15 per step, 7 caps at 100, and 8 falls back to 0.
        int[] db = {0, 15, 30, 45, 60, 75, 90, 100, 0};
        for (int step = 0; step < db.length; step++) {
            assertEquals(db[step], AppUtils.returnDB(step));
        }
    }
}
