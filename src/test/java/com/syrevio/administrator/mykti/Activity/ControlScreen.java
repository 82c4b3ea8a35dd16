/*
 * Base for the control-screen tests. connect follows the app's own path: it saves a device named
 * Desk at A1, shows a bonded Kti at A1 in a scan, taps its row and accepts the link. It then
 * builds OperationThreeActivity from the intent that the main screen started. Only connect sets
 * controller, control and kti, so every helper except await and alarm needs connect first. close
 * tears the screen down after each test unless the test has already done so and cleared
 * controller.
 */
package com.syrevio.administrator.mykti.Activity;

import static com.syrevio.administrator.mykti.Activity.MainScreenTest.A1;
import static com.syrevio.administrator.mykti.Activity.MainScreenTest.prefs;
import static com.syrevio.administrator.mykti.Activity.MainScreenTest.seen;
import static com.syrevio.administrator.mykti.Activity.MainScreenTest.tap;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.widget.TextView;

import com.syrevio.administrator.mykti.Kti;
import com.syrevio.administrator.mykti.Phone;
import com.syrevio.administrator.mykti.service.BluetoothLeClass;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/** The control screen, opened from a connected main screen as the app opens it. */
public abstract class ControlScreen {

    ActivityController<OperationThreeActivity> controller;
    OperationThreeActivity control;
    Kti kti;

    /** Connects to the unit from the main screen and opens the control screen that it starts. */
    void connect() {
        // Passes true as the Kti's updateService flag; connect(false) opens the screen with that
        // flag off.
        connect(true);
    }

    void connect(boolean updateService) {
        Phone.start(true);
        // The main screen reads saved names and addresses from these keys, so the unit's row is
        // named Desk.
        prefs().edit().putString("deviceName", "Desk").putString("deviceAddress", A1).commit();
        ActivityController<MainThreeActivity> main = Robolectric.buildActivity(MainThreeActivity.class).setup();
        kti = new Kti(A1, "KTI-01", BluetoothDevice.BOND_BONDED);
        kti.updateService = updateService;
        // Reports the unit in a scan at -40, so it is row 0 when the tap comes.
        seen(kti, -40);
        tap(main.get(), 0);
        kti.accept();
        Phone.idle();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // The main screen is paused and stopped before the control screen is built, in the order
        // one activity starting another would follow.
        main.pause().stop();
        controller = Robolectric.buildActivity(OperationThreeActivity.class, intent).setup();
        control = controller.get();
    }

    @After
    public void close() {
        if (controller != null) {
            // Runs the remaining lifecycle down to destroy.
            controller.pause().stop().destroy();
        }
    }

    String text(int id) {
        return ((TextView) control.findViewById(id)).getText().toString();
    }

    void touch(int id, int action) {
        // Builds a minimal event at (0,0) with zero times that carries only the action.
        control.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    void press(int id) {
        touch(id, MotionEvent.ACTION_DOWN);
        touch(id, MotionEvent.ACTION_UP);
    }

    /**
     * Sends a high and a low byte as a read of UUID_CHAR9; the tests show the voltage as high +
     * low/256, so 0x0C, 0x80 gives 12 + 128/256 = 12.5V.
     */
    void battery(int high, int low) {
        kti.read(BluetoothLeClass.UUID_CHAR9, (byte) high, (byte) low);
        Phone.idle();
    }

    /** Waits, with the main looper running, until the condition holds (the screen's timer runs in real time). */
    static void await(BooleanSupplier condition, long seconds) throws InterruptedException {
        // Checks the condition every 100 ms and fails with "timed out" once the wall-clock
        // deadline passes while the condition is still false.
        long end = System.currentTimeMillis() + seconds * 1000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(100);
            Phone.idle();
        }
    }

    static MediaPlayer alarm() {
        // customPlayer is read by reflection as a static field, so it belongs to no single screen
        // instance.
        return ReflectionHelpers.getStaticField(OperationThreeActivity.class, "customPlayer");
    }

    Vibrator vibrator() {
        return (Vibrator) control.getSystemService(Context.VIBRATOR_SERVICE);
    }
}
