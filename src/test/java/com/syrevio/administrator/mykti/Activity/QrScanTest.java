/*
 * Runs the QR scanning path end to end. The main screen's scan icon starts the scan screen for a
 * result, and a synthetic preview frame carrying a generated QR code is fed to it. The decoded
 * text is then handed back to the main screen. The tests check what the main screen makes of that
 * text: an address with a name adds and saves a device, a KTI name connects to a listed unit or
 * starts a search, and anything else is shown as a toast. Shared helpers such as open, seen, list
 * and prefs come from MainScreenTest.
 */
package com.syrevio.administrator.mykti.Activity;

import static com.syrevio.administrator.mykti.Activity.ControlScreen.await;
import static com.syrevio.administrator.mykti.Activity.MainScreenTest.A1;
import static com.syrevio.administrator.mykti.Activity.MainScreenTest.A2;
import static com.syrevio.administrator.mykti.Activity.MainScreenTest.list;
import static com.syrevio.administrator.mykti.Activity.MainScreenTest.name;
import static com.syrevio.administrator.mykti.Activity.MainScreenTest.open;
import static com.syrevio.administrator.mykti.Activity.MainScreenTest.prefs;
import static com.syrevio.administrator.mykti.Activity.MainScreenTest.seen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.syrevio.administrator.mykti.Kti;
import com.syrevio.administrator.mykti.Phone;
import com.syrevio.administrator.mykti.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class QrScanTest {

    /** Opens the scan screen that this intent names; its surface appears and the camera starts. */
    private static CommonScanActivity scanScreen(Intent intent) {
        CommonScanActivity scan = Robolectric.buildActivity(CommonScanActivity.class, intent).setup().get();
        // surfaceCreated is called here by hand for each callback the scan screen registered on
        // the fake holder.
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(
                (SurfaceView) scan.findViewById(R.id.capture_preview))).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return scan;
    }

    /** A camera frame (NV21) with a QR code of text on white, or plain white without text. */
    private static void frame(CommonScanActivity scan, String text) throws Exception {
        // The camera the scan screen opened, read from its private field, gives the preview size
        // the frame must match.
        Camera camera = ReflectionHelpers.getField(scan, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 holds a full luma plane and a half-size chroma plane: a 640×480 preview would need
        // 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // 255 everywhere makes the luma plane white.
        Arrays.fill(frame, (byte) 255);
        if (text != null) {
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
            for (int y = 0; y < code.getHeight(); y++) {
                for (int x = 0; x < code.getWidth(); x++) {
                    // Copies the 240×240 code into the luma plane at column 100, row 100, with
                    // dark modules as 0, so the preview must be at least 340 pixels wide and tall.
                    frame[(y + 100) * size.width + x + 100] = code.get(x, y) ? 0 : (byte) 255;
                }
            }
        }
        // Hands the frame to the screen's preview callback as if the camera had produced it.
        shadowOf(camera).invokePreviewCallback(frame);
    }

    /** Scans text with the camera, from the scan icon, and hands the result back. */
    private static void scanCode(MainThreeActivity main, String text) throws Exception {
        main.findViewById(R.id.blue_scan).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // The scan icon asks for mode 768.
        assertEquals(768, request.intent.getIntExtra("ScanMode", 0));
        CommonScanActivity scan = scanScreen(request.intent);
        frame(scan, text);
        // A decoded code finishes the scan screen at once with result code 2, which is passed back
        // to the main screen unchanged.
        assertTrue(scan.isFinishing());
        assertEquals(2, shadowOf(scan).getResultCode());
        shadowOf(main).receiveResult(request.intent, 2, shadowOf(scan).getResultIntent());
        // Lets the main screen finish the work it posted for the result.
        Phone.idle();
    }

    @Test
    public void aQrCodeAddsTheDeviceAndKeepsIt() throws Exception {
        // Granting the camera lets the scan icon open the scan screen directly instead of asking
        // for permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Phone.start(true);
        ActivityController<MainThreeActivity> controller = Robolectric.buildActivity(MainThreeActivity.class).setup();
        MainThreeActivity main = controller.get();

        // The text before the hyphen is the address and the rest is the name shown in the list.
        scanCode(main, A1 + "-KTI Desk");
        assertEquals("KTI Desk", name(list(main), 0));
        scanCode(main, A2 + "-KTI Bed");
        // Both scans are saved in scan order, as comma-separated lists of names and of addresses.
        assertEquals("KTI Desk,KTI Bed", prefs().getString("deviceName", null));
        assertEquals(A1 + "," + A2, prefs().getString("deviceAddress", null));

        // After pause and resume the units advertise KTI-01 and KTI-02, yet the saved names are
        // shown, ordered as the units were seen.
        controller.pause().resume();
        seen(new Kti(A2, "KTI-02", BluetoothDevice.BOND_NONE), -40);
        seen(new Kti(A1, "KTI-01", BluetoothDevice.BOND_NONE), -40);
        assertEquals("KTI Bed", name(list(main), 0));
        assertEquals("KTI Desk", name(list(main), 1));
        // Nothing follows the hyphen, so the device is listed under its address.
        scanCode(main, "AA:BB:CC:DD:EE:03-");
        assertEquals("AA:BB:CC:DD:EE:03", name(list(main), 2));
    }

    @Test
    public void aRefusedCameraPermissionIsNamed() {
        // Without the camera grant the click requests permission, which Robolectric records as a
        // started activity.
        MainThreeActivity main = open(null, null);
        main.findViewById(R.id.blue_scan).performClick();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS,
                shadowOf(main).getNextStartedActivityForResult().intent.getAction());
        // The refusal is returned under request code 1.
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("android.permission.CAMERA permission was deny !", ShadowToast.getTextOfLatestToast());
        // After the refusal the scan screen is not started.
        assertEquals(null, shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void aFrameWithoutACodeKeepsScanning() throws Exception {
        Phone.start(true);
        // Started directly in mode 512 rather than from the main screen.
        CommonScanActivity scan = scanScreen(new Intent(RuntimeEnvironment.getApplication(),
                CommonScanActivity.class).putExtra("ScanMode", 512));
        // A plain white frame decodes to nothing, so the screen stays open for the next frame.
        frame(scan, null);
        assertFalse(scan.isFinishing());
        frame(scan, "KTI-01");
        assertEquals("KTI-01", shadowOf(scan).getResultIntent().getStringExtra("result"));
    }

    @Test
    public void aPlainTextCodeIsShown() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainThreeActivity main = open(null, null);
        scanCode(main, "hello");
        assertEquals("hello", Phone.toast());
        // A hyphen alone does not make a device entry; this text is shown whole.
        scanCode(main, "Note: see page-12");
        assertEquals("Note: see page-12", Phone.toast());
    }

    @Test
    public void aKtiCodeConnectsToAListedDeviceOrSearchesForIt() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // One listed unit, Desk at A1, which appears with its KTI-01 name.
        MainThreeActivity main = open("Desk", A1);
        seen(new Kti(A1, "KTI-01", BluetoothDevice.BOND_BONDED), -40);
        TextView panel = main.findViewById(R.id.connect_text);

        // KTI-09 matches no listed name, so the screen starts an LE scan and says it is searching.
        scanCode(main, "KTI-09");
        assertEquals("searching", panel.getText().toString());
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());

        // Only KTI-01 is seen again, so after six seconds the search reports failure, and the
        // searching layout hides within three more.
        seen(new Kti(A1, "KTI-01", BluetoothDevice.BOND_BONDED), -40);
        View searching = main.findViewById(R.id.linear_layout);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("search fail", panel.getText().toString());
        assertEquals(View.VISIBLE, searching.getVisibility());
        await(() -> searching.getVisibility() == View.GONE, 3);

        // KTI-01 matches the listed unit, which the screen starts connecting to at once.
        scanCode(main, "KTI-01");
        assertEquals(View.VISIBLE, searching.getVisibility());
        assertEquals("In Connection", panel.getText().toString());
    }
}
