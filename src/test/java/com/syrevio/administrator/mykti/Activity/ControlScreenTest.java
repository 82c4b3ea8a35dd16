/*
 * Tests OperationThreeActivity through ControlScreen with a connected unit. It covers the status
 * and battery text, the low-battery cutoff and alarm, the codes each button writes and the rule of
 * one button at a time. It also covers acknowledged writes in order, the back and title-arrow
 * exits, and disconnects on phone calls. Writes are read back from kti.writes as strings such as
 * "fff1:41", or "fff6/2902:0100" for a descriptor.
 */
package com.syrevio.administrator.mykti.Activity;

import static com.syrevio.administrator.mykti.Activity.MainScreenTest.A1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.syrevio.administrator.mykti.Phone;
import com.syrevio.administrator.mykti.R;
import com.syrevio.administrator.mykti.service.BluetoothLeClass;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Arrays;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ControlScreenTest extends ControlScreen {

    @Test
    public void statusShowsNameConnectionAndBatteryAndReconnects() throws Exception {
        connect();
        assertEquals("Desk", text(R.id.device_name));
        assertEquals("Connected", text(R.id.device_state));
        // 0x0C, 0x80 is 12 + 128/256 = 12.5 volts.
        battery(0x0C, 0x80);
        assertEquals("12.5V", text(R.id.device_dianya));

        BluetoothGatt dropped = kti.gatt;
        // A dropped link must reset the voltage to 0.0V, and within three seconds a new gatt must
        // replace the dropped one; within fourteen seconds the tip must then ask the user to check
        // the device.
        shadowOf(dropped).notifyDisconnection(A1);
        Phone.idle();
        assertEquals("Disconnected", text(R.id.device_state));
        assertEquals("0.0V", text(R.id.device_dianya));
        await(() -> BluetoothLeClass.mBluetoothGatt != dropped, 3);
        await(() -> text(R.id.tip_text).equals("Please check if your device is connected properly!"), 14);
    }

    @Test
    public void lowBatteryStopsTheMotorAndSoundsTheAlarmOnce() {
        connect();
        press(R.id.up);
        // 0x07, 0x00 is 7 V, under the 9 V bound, so the controls hide and the alarm and vibration
        // start.
        battery(0x07, 0x00);
        assertEquals("Low battery", text(R.id.tip_text));
        assertEquals(View.GONE, control.findViewById(R.id.operation).getVisibility());
        assertTrue(alarm().isPlaying());
        assertTrue(shadowOf(vibrator()).isVibrating());
        battery(0x06, 0x00);
        // The press writes 0x41 then 0x40, and the two low readings add only one more 0x40, since
        // the alarm sounds once.
        assertEquals(Arrays.asList("fff1:41", "fff1:40", "fff1:40"), kti.writes);

        // 12 V hides the tip, shows the controls again and silences the alarm and vibration.
        battery(0x0C, 0x00);
        assertEquals(View.GONE, control.findViewById(R.id.tip_text).getVisibility());
        assertEquals(View.VISIBLE, control.findViewById(R.id.operation).getVisibility());
        assertFalse(alarm().isPlaying());
        assertFalse(shadowOf(vibrator()).isVibrating());
    }

    @Test
    public void anAlarmSoundingWhenTheScreenStopsIsReleasedAndSoundsAgainLater() throws Exception {
        connect();
        battery(0x07, 0x00);
        // Wrong-state calls on the alarm player are emulated rather than ignored, so any later use
        // of a released player would show up.
        shadowOf(alarm()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // Stopping the screen while the alarm sounds must drop the link within three seconds.
        controller.pause().stop();
        await(() -> !shadowOf(kti.gatt).isConnected(), 3);
        assertEquals("Disconnected", text(R.id.device_state));

        // After restart and reconnect, a normal reading followed by a low one must sound the alarm
        // again.
        controller.restart().resume();
        kti.accept();
        Phone.idle();
        battery(0x0C, 0x00);
        battery(0x07, 0x00);
        assertTrue(alarm().isPlaying());
    }

    @Test
    public void batteryBoundsAreNineAndThirtyVolts() {
        connect();
        // Each pair is high, low: 9.0 V is fine, 8 + 230/256 ≈ 8.90 V is low, 30.0 V is fine and
        // 30 + 26/256 ≈ 30.10 V is low, so both 9 and 30 volts lie inside the allowed range.
        int[][] readings = {{0x09, 0x00}, {0x08, 0xE6}, {0x1E, 0x00}, {0x1E, 0x1A}};
        boolean[] low = {false, true, false, true};
        for (int i = 0; i < readings.length; i++) {
            battery(readings[i][0], readings[i][1]);
            assertEquals(text(R.id.device_dianya), low[i], control.findViewById(R.id.tip_text).getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void eachButtonWritesItsPressAndReleaseCodes() {
        connect();
        press(R.id.up);
        press(R.id.down);
        press(R.id.IN);
        press(R.id.OUT);
        // restart writes nothing on press: the count stays at the eight codes from the four
        // earlier presses, and 0x49 is written only on release.
        touch(R.id.restart, MotionEvent.ACTION_DOWN);
        assertEquals(8, kti.writes.size());
        touch(R.id.restart, MotionEvent.ACTION_UP);
        assertEquals(Arrays.asList("fff1:41", "fff1:40", "fff1:43", "fff1:42", "fff1:45", "fff1:44",
                "fff1:47", "fff1:46", "fff1:49"), kti.writes);
    }

    @Test
    public void onlyOneButtonAtATime() {
        connect();
        // While up is held, the IN and restart presses write nothing, so only up's 0x41 and 0x40
        // appear.
        touch(R.id.up, MotionEvent.ACTION_DOWN);
        press(R.id.IN);
        press(R.id.restart);
        touch(R.id.up, MotionEvent.ACTION_UP);
        assertEquals(Arrays.asList("fff1:41", "fff1:40"), kti.writes);
    }

    @Test
    public void writesWaitForTheUnitsAcknowledgementInOrder() {
        connect();
        // While acknowledgements are held, only the first write goes out; each ack releases the
        // next queued write in press order.
        kti.holdAcks = true;
        press(R.id.up);
        press(R.id.down);
        assertEquals(Arrays.asList("fff1:41"), kti.writes);
        kti.ack();
        kti.ack();
        kti.ack();
        kti.ack();
        assertEquals(Arrays.asList("fff1:41", "fff1:40", "fff1:43", "fff1:42"), kti.writes);
    }

    @Test
    public void backDisconnectsAndClosesUnlessAButtonIsHeld() {
        connect();
        touch(R.id.up, MotionEvent.ACTION_DOWN);
        // Back with a button held leaves the screen open.
        control.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        control.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(control.isFinishing());

        touch(R.id.up, MotionEvent.ACTION_UP);
        // With no button held, back finishes and disconnects on key down, without waiting for key
        // up.
        control.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(control.isFinishing());
        assertFalse(shadowOf(kti.gatt).isConnected());
    }

    @Test
    public void theTitlesBackArrowDisconnectsAndCloses() {
        connect();
        // The title's blue_scan view serves as the back arrow on this screen.
        control.findViewById(R.id.blue_scan).performClick();
        assertTrue(control.isFinishing());
        assertFalse(shadowOf(kti.gatt).isConnected());
    }

    @Test
    public void anIncomingCallStopsTheMotorSilencesTheAlarmAndDisconnects() throws Exception {
        connect();
        touch(R.id.up, MotionEvent.ACTION_DOWN);
        battery(0x07, 0x00);
        MediaPlayer alarm = alarm();
        // A phone-state broadcast with no state extra counts as a call: the link drops, vibration
        // stops, the alarm player ends in END, and the log ends with two 0x40 writes after up's
        // 0x41.
        control.sendBroadcast(new Intent(OperationThreeActivity.B_PHONE_STATE));
        Phone.idle();
        await(() -> !shadowOf(kti.gatt).isConnected(), 3);
        assertEquals(Arrays.asList("fff1:41", "fff1:40", "fff1:40"), kti.writes);
        assertFalse(shadowOf(vibrator()).isVibrating());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(alarm).getState());

        BluetoothGatt dropped = kti.gatt;
        // A later EXTRA_STATE_IDLE broadcast must reconnect with a new gatt.
        control.sendBroadcast(new Intent(OperationThreeActivity.B_PHONE_STATE)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        Phone.idle();
        assertNotSame(dropped, BluetoothLeClass.mBluetoothGatt);
    }

    @Test
    public void aRingingPhoneDisconnectsUntilTheScreenCloses() throws Exception {
        connect();
        TelephonyManager phone = (TelephonyManager) control.getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing call reported through the telephony manager must drop the link.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "123");
        Phone.idle();
        await(() -> !shadowOf(kti.gatt).isConnected(), 3);

        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, "123");
        // Once the screen is destroyed, a ringing call must no longer disconnect, so the screen
        // must stop following call state when it is destroyed.
        controller.pause().stop().destroy();
        controller = null;
        Thread.sleep(300);
        // Connects through MainThreeActivity's static Connect with no screen open.
        MainThreeActivity.Connect(A1);
        kti.accept();
        Phone.idle();
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "123");
        Thread.sleep(300);
        Phone.idle();
        assertTrue(shadowOf(kti.gatt).isConnected());
    }

    @Test
    public void notificationsAreEnabledThroughTheWriteQueue() {
        connect();
        // Gives fff6 the standard 0x2902 client configuration descriptor so that notification can
        // be turned on.
        kti.characteristic(BluetoothLeClass.UUID_KEY_DATA, BluetoothLeClass.UUID_CHAR6).addDescriptor(
                new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                        BluetoothGattDescriptor.PERMISSION_WRITE));
        // Enabling notification queues the descriptor write 0100 ahead of the button writes, so it
        // comes first in the log.
        BluetoothLeClass.setCharacteristicNotification1(
                kti.characteristic(BluetoothLeClass.UUID_KEY_DATA, BluetoothLeClass.UUID_CHAR6), true);
        press(R.id.up);
        assertEquals(Arrays.asList("fff6/2902:0100", "fff1:41", "fff1:40"), kti.writes);
    }
}
