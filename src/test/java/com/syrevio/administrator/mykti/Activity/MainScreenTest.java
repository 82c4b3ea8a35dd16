/*
 * Tests MainThreeActivity's device list and provides the helpers other screen tests import: prefs,
 * open, seen, list, name, tap, swipe, and the addresses A1 and A2. Devices are saved as
 * comma-joined names and addresses under "deviceName" and "deviceAddress" in the "mykti"
 * preferences, and open writes them before the screen starts. A device appears only after seen
 * passes it to the adapter's LE scan callback. list lays the ListView out so that its rows exist
 * as children before tests read or touch them.
 */
package com.syrevio.administrator.mykti.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syrevio.administrator.mykti.Kti;
import com.syrevio.administrator.mykti.Phone;
import com.syrevio.administrator.mykti.R;
import com.syrevio.administrator.mykti.service.BluetoothLeClass;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Fixed addresses, which other test classes reuse through static imports.
     */
    static final String A1 = "AA:BB:CC:DD:EE:01";
    static final String A2 = "AA:BB:CC:DD:EE:02";

    static SharedPreferences prefs() {
        // The same preferences file BaseActivity opens; mode 0 is MODE_PRIVATE.
        return RuntimeEnvironment.getApplication().getSharedPreferences("mykti", 0);
    }

    /** Opens the main screen as the launcher does, with these devices saved. */
    static MainThreeActivity open(String names, String addresses) {
        Phone.start(true);
        // When names is null, nothing is saved here.
        if (names != null) {
            prefs().edit().putString("deviceName", names).putString("deviceAddress", addresses).commit();
        }
        MainThreeActivity activity = Robolectric.buildActivity(MainThreeActivity.class).setup().get();
        Phone.idle();
        return activity;
    }

    static void seen(Kti kti, int rssi) {
        // Passes the device to the one registered LE scan callback with an empty scan record;
        // exactly one scan callback must be registered.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback().onLeScan(kti.device, rssi, new byte[0]);
        Phone.idle();
    }

    static ListView list(MainThreeActivity activity) {
        ListView list = activity.findViewById(R.id.listView);
        // Rows exist as children only after a layout pass, so the list is measured and laid out at
        // screen width and a fixed 800 px height on each call.
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        list.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, width, 800);
        return list;
    }

    static String name(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.equip_name)).getText().toString();
    }

    /** Taps the row's content, as a user does. */
    static void tap(MainThreeActivity activity, int row) {
        ((View) list(activity).getChildAt(row).findViewById(R.id.equip_name).getParent()).performClick();
        Phone.idle();
    }

    /** Drags a finger across the row from x to x2, then lets the screen draw its frames. */
    static void swipe(View row, int x, int x2) {
        // Ten MOVE events 10 ms apart carry the finger from x to x2, then UP follows at 110 ms;
        // for example, 300 to 150 moves in 15 px steps.
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 30, 0));
        for (int i = 1; i <= 10; i++) {
            row.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    x + (x2 - x) * i / 10, 30, 0));
        }
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x2, 30, 0));
        // Sixty frames of 16 ms, about one second, let smoothScrollTo finish; computeScroll is
        // called by hand because nothing draws the view.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            row.computeScroll();
        }
    }

    @Test
    public void launchWithNothingSavedAsksForTheQrCode() {
        MainThreeActivity activity = open(null, null);
        // With nothing saved, the list is empty and the QR code prompt is shown.
        assertEquals(0, list(activity).getCount());
        assertEquals("Please add the device through the  QR Code", Phone.toast());
    }

    @Test
    public void launchWithoutBleSaysSoAndCloses() {
        Phone.start(false);
        // Only create runs, because the screen finishes at once when BLE is missing.
        MainThreeActivity activity = Robolectric.buildActivity(MainThreeActivity.class).create().get();
        assertEquals("不支持ble设备", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void searchListsSavedKtiDevicesUnderTheirSavedNames() {
        MainThreeActivity activity = open("Desk,Bed", A1 + "," + A2);
        // Six seconds of looper time with no device seen must end the search with "No device
        // found".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("No device found", Phone.toast());

        activity.findViewById(R.id.blue_search).performClick();
        // One row must remain: the address ending 03 is not saved, A2 advertises as Lamp rather
        // than a KTI- name, and the repeat A1 report at -80 adds no row.
        seen(new Kti(A1, "KTI-01", BluetoothDevice.BOND_NONE), -40);
        seen(new Kti("AA:BB:CC:DD:EE:03", "KTI-03", BluetoothDevice.BOND_NONE), -40);
        seen(new Kti(A2, "Lamp", BluetoothDevice.BOND_NONE), -40);
        seen(new Kti(A1, "KTI-01", BluetoothDevice.BOND_NONE), -80);

        ListView list = list(activity);
        assertEquals(1, list.getCount());
        assertEquals("Desk", name(list, 0));
        // Each row must be at least 64 dp tall.
        assertTrue(list.getChildAt(0).getHeight() >= 64 * activity.getResources().getDisplayMetrics().density);
        ImageView signal = list.getChildAt(0).findViewById(R.id.equip_rssi);
        assertEquals(R.drawable.home_icon_2, shadowOf(signal.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void renameFromTheRowMenuShowsAndSavesTheName() {
        // Both saved rows are named Bed and the second is renamed, so the saved list must change
        // only at index 1.
        MainThreeActivity activity = open("Bed,Bed", A1 + "," + A2);
        seen(new Kti(A1, "KTI-01", BluetoothDevice.BOND_NONE), -40);
        seen(new Kti(A2, "KTI-02", BluetoothDevice.BOND_NONE), -40);

        View row = list(activity).getChildAt(1);
        View menu = row.findViewById(R.id.item_to_top);
        // Fully open means a scroll equal to the width of the menu's container, by SlideItem's
        // snap rule.
        int open = ((View) menu.getParent()).getWidth();
        // By the half-menu rule, a 50 px drag snaps back to closed and a 150 px drag snaps fully
        // open.
        swipe(row, 300, 250);
        assertEquals(0, row.getScrollX());
        swipe(row, 300, 150);
        assertEquals(open, row.getScrollX());
        // Dragging right from the open state closes the row again.
        swipe(row, 100, 250);
        assertEquals(0, row.getScrollX());
        swipe(row, 300, 150);
        assertEquals(open, row.getScrollX());
        // item_no_read is another menu entry, and it only shows a toast.
        row.findViewById(R.id.item_no_read).performClick();
        assertEquals("标为未读", ShadowToast.getTextOfLatestToast());
        menu.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText text = dialog.findViewById(R.id.dialog_text);
        assertEquals("Bed", text.getText().toString());
        text.setText("Sofa");
        // OK with a new name closes the dialog, updates the row and rewrites the comma-joined
        // names.
        dialog.findViewById(R.id.btn_ok).performClick();

        assertFalse(dialog.isShowing());
        assertEquals("Sofa", name(list(activity), 1));
        assertEquals("Bed,Sofa", prefs().getString("deviceName", null));
    }

    @Test
    public void renameRefusesAnEmptyName() {
        MainThreeActivity activity = open("Desk", A1);
        seen(new Kti(A1, "KTI-01", BluetoothDevice.BOND_NONE), -40);

        list(activity).getChildAt(0).findViewById(R.id.item_to_top).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText text = dialog.findViewById(R.id.dialog_text);
        // An empty name keeps the dialog open, sets an error on the field and leaves the saved
        // name unchanged.
        text.setText("");
        dialog.findViewById(R.id.btn_ok).performClick();

        assertTrue(dialog.isShowing());
        assertEquals("Device name cannot be empty", text.getError().toString());
        assertEquals("Desk", prefs().getString("deviceName", null));
    }

    @Test
    public void tapOnABondedDeviceConnectsAndOpensTheControlScreen() {
        MainThreeActivity activity = open("Desk", A1);
        Kti kti = new Kti(A1, "KTI-01", BluetoothDevice.BOND_BONDED);
        seen(kti, -40);

        tap(activity, 0);
        // The connecting panel shows while the link is being made.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linear_layout).getVisibility());
        assertEquals("In Connection", ((TextView) activity.findViewById(R.id.connect_text)).getText().toString());
        kti.accept();
        Phone.idle();

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(OperationThreeActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(A1, opened.getStringExtra("mac_addr"));
        assertEquals("Desk", opened.getStringExtra("mac_name"));
        // 12 is the value of BluetoothDevice.BOND_BONDED.
        assertEquals(12, opened.getIntExtra("bondState", 0));
    }

    @Test
    public void aDeviceThatIsNotBondedOpensTheControlScreenOnceBonded() {
        MainThreeActivity activity = open("Desk", A1);
        Kti kti = new Kti(A1, "KTI-01", BluetoothDevice.BOND_NONE);
        seen(kti, -40);

        tap(activity, 0);
        kti.accept();
        Phone.idle();
        // A device that is connected but not bonded opens no control screen; the bond-state
        // broadcast below then opens it.
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(kti.device).setBondState(BluetoothDevice.BOND_BONDED);
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, kti.device));
        Phone.idle();
        assertEquals(OperationThreeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFailedDiscoveryOrALostLinkSaysConnectFail() {
        MainThreeActivity activity = open("Desk", A1);
        Kti kti = new Kti(A1, "KTI-01", BluetoothDevice.BOND_BONDED);
        seen(kti, -40);

        tap(activity, 0);
        BluetoothGatt gatt = BluetoothLeClass.mBluetoothGatt;
        // A failed service discovery must show "connect fail!" and hide the connecting panel.
        shadowOf(gatt).getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_FAILURE);
        Phone.idle();
        assertEquals("connect fail!", Phone.toast());
        assertEquals(View.GONE, activity.findViewById(R.id.linear_layout).getVisibility());

        // The toast is reset so the second check sees a new one.
        ShadowToast.reset();
        tap(activity, 0);
        gatt = BluetoothLeClass.mBluetoothGatt;
        // A disconnect reported on a new attempt also fails and opens nothing.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS,
                BluetoothProfile.STATE_DISCONNECTED);
        Phone.idle();
        assertEquals("connect fail!", Phone.toast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aDeviceStillBondingAsksToCancelThePairingBox() {
        MainThreeActivity activity = open("Desk", A1);
        // A device in BOND_BONDING when tapped makes the screen ask the user to dismiss the
        // pairing box first.
        seen(new Kti(A1, "KTI-01", BluetoothDevice.BOND_BONDING), -40);

        tap(activity, 0);
        assertEquals("Please cancel the pairing box before connecting!", Phone.toast());
    }
}
