/*
 * Drives the control screen through the change-password dialog and the firmware update, and checks
 * each by the writes the simulated unit records as "uuid:hex" strings. The screen is opened by the
 * ControlScreen base class and connected to the unit in kti. Password frames go to FFF6 and the
 * unit's reply comes back on CHAR6. The update first exchanges a header on FFC1, then streams the
 * image to FFC2 in numbered 16-byte blocks. assertSent rebuilds the expected blocks from the asset
 * itself, so one check serves both images.
 */
package com.syrevio.administrator.mykti.Activity;

import static com.syrevio.administrator.mykti.Activity.MainScreenTest.A1;
import static com.syrevio.administrator.mykti.Activity.MainScreenTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.widget.EditText;

import com.syrevio.administrator.mykti.Phone;
import com.syrevio.administrator.mykti.R;
import com.syrevio.administrator.mykti.service.BluetoothLeClass;
import com.syrevio.administrator.mykti.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PasswordAndUpdateTest extends ControlScreen {

    /**
     * Tail that ends every password frame, both in what the app writes and in the reply the unit
     * sends back.
     */
    static final String FRAME_END = "ffffffffffffffffffffffff";

    /** Fills the change-password dialog and presses OK; returns the dialog. */
    AlertDialog changePassword(String old, String password, String again) {
        control.findViewById(R.id.change_password).performClick();
        // The dialog that the click above opened; the fields can be filled only once it exists.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        field(dialog, R.id.et_old_pass).setText(old);
        field(dialog, R.id.et_new_pass).setText(password);
        field(dialog, R.id.et_new_pass_again).setText(again);
        // OK runs the app's field checks: when one fails, the dialog stays open with an error on
        // that field and nothing is written.
        dialog.findViewById(R.id.btn_ok).performClick();
        return dialog;
    }

    static EditText field(AlertDialog dialog, int id) {
        return dialog.findViewById(id);
    }

    /**
     * Null means the field passed its check.
     */
    static String error(AlertDialog dialog, int id) {
        CharSequence error = field(dialog, id).getError();
        return error == null ? null : error.toString();
    }

    @Test
    public void changingThePasswordWritesItAndRemovesTheBondWhenTheUnitReportsIt() {
        connect();
        // "000100" is decimal 100, so the frame carries 0x64 as the low byte of four, 64000000.
        AlertDialog dialog = changePassword("123456", "000100", "000100");
        assertFalse(dialog.isShowing());
        // The last frame byte is the checksum: fe+04+02+64 is 0x168, of which only 68 is kept.
        assertEquals(Arrays.asList("fff6:fe04026400000068" + FRAME_END), kti.writes);

        // The unit echoing the same frame on CHAR6 is what makes the app store the password under
        // the unit's address and remove the bond.
        kti.notify(BluetoothLeClass.UUID_KEY_DATA, BluetoothLeClass.UUID_CHAR6,
                AppUtils.hexStringToBytes("fe04026400000068" + FRAME_END));
        // Runs the work the notification posted to the main thread before the results are read.
        Phone.idle();
        assertEquals("64000000", prefs().getString(A1, null));
        assertEquals(BluetoothDevice.BOND_NONE, kti.device.getBondState());
    }

    @Test
    public void thePasswordDialogChecksItsFields() {
        connect();
        String empty = "Password cannot be empty or only six digits";
        assertEquals(empty, error(changePassword("", "000100", "000100"), R.id.et_old_pass));
        assertEquals(empty, error(changePassword("123456", "", "000100"), R.id.et_new_pass));
        assertEquals("enter password again error", error(changePassword("123456", "000100", "000200"),
                R.id.et_new_pass_again));
        // All three entries are well formed here, so the error comes from comparing "111111" with
        // the stored password.
        AlertDialog wrong = changePassword("111111", "000100", "000100");
        assertEquals("Incorrect old password", error(wrong, R.id.et_old_pass));
        assertTrue(wrong.isShowing());
        // None of the four attempts reached the unit.
        assertTrue(kti.writes.isEmpty());
    }

    @Test
    public void theChecksumIsTheByteSumInTwoHexDigits() {
        connect();
        changePassword("123456", "000252", "000252");
        // "000252" is 0xfc; fe+04+02+fc is 0x200, whose low byte 00 becomes the checksum, so the
        // carry is dropped.
        assertEquals(Arrays.asList("fff6:fe0402fc00000000" + FRAME_END), kti.writes);
    }

    /** The blocks that the update wrote to FFC2, as 18-byte frames. */
    List<String> blocks() {
        // Writes keep their order, so blocks come back in the order they were sent; header writes
        // on FFC1 are skipped.
        List<String> blocks = new ArrayList<>();
        for (String write : kti.writes) {
            if (write.startsWith("ffc2:")) {
                blocks.add(write.substring(5));
            }
        }
        return blocks;
    }

    void assertSent(String asset) throws Exception {
        InputStream in = control.getAssets().open(asset);
        // The whole asset is read in one call, sized by available().
        byte[] image = new byte[in.available()];
        in.read(image);
        // Rounds up to whole 16-byte blocks: a 20-byte image gives (20+15)/16 = 2 blocks, and the
        // last 12 bytes of the second are filled with 0xFF.
        int count = (image.length + 15) / 16;
        byte[] padded = Arrays.copyOf(image, count * 16);
        Arrays.fill(padded, image.length, padded.length, (byte) 0xFF);
        List<String> blocks = blocks();
        assertEquals(count, blocks.size());
        for (int i = 0; i < count; i++) {
            // Each block starts with its index, low byte first (block 1 is "0100", block 256 is
            // "0001"), followed by its 16 data bytes.
            assertEquals(String.format("%02x%02x", i & 0xFF, i >> 8)
                    + AppUtils.bytesToHexString(Arrays.copyOfRange(padded, i * 16, i * 16 + 16)), blocks.get(i));
        }
    }

    @Test
    public void theUpdateSendsTheOtherImageInBlocksWithProgress() throws Exception {
        connect();
        control.findViewById(R.id.update).performClick();
        // The update starts by writing a single 00 to FFC1, then waits for the unit's header.
        assertEquals(Arrays.asList("ffc1:00"), kti.writes);

        // A header starting with 00 is answered at once with one starting 01, and the image sent
        // is the 0503A asset.
        kti.notify(BluetoothLeClass.UUID_KEY_SERVER_UPDATE, BluetoothLeClass.UUID_CHARC1,
                AppUtils.hexStringToBytes("0000007C41414141"));
        assertEquals("ffc1:0100007c42424242", kti.writes.get(1));
        Phone.idle();
        // The progress layout replaces the control layout while blocks are sent, and the activity
        // closes when the transfer ends.
        await(() -> control.findViewById(R.id.rl_update).getVisibility() == View.VISIBLE, 3);
        assertEquals(View.GONE, control.findViewById(R.id.parent).getVisibility());
        await(control::isFinishing, 10);
        assertEquals("device update finish", ShadowToast.getTextOfLatestToast());
        // Drops the two FFC1 writes; blocks() would skip them anyway.
        kti.writes.subList(0, 2).clear();
        assertSent("0503A.zip");
    }

    @Test
    public void imageBGetsImageA() throws Exception {
        connect();
        control.findViewById(R.id.update).performClick();
        // The reverse of the test above: header 01 gets header 00 and the 0504B asset.
        kti.notify(BluetoothLeClass.UUID_KEY_SERVER_UPDATE, BluetoothLeClass.UUID_CHARC1,
                AppUtils.hexStringToBytes("0100007C42424242"));
        assertEquals("ffc1:0000007c41414141", kti.writes.get(1));
        Phone.idle();
        await(control::isFinishing, 10);
        kti.writes.subList(0, 2).clear();
        assertSent("0504B.zip");
    }

    @Test
    public void withoutTheUpdateServiceNothingIsSent() {
        // Clears the static FFC1 characteristic before connecting, so the screen finds none.
        ReflectionHelpers.setStaticField(BluetoothLeClass.class, "mCharacteristic_char_c1", null);
        connect(false);
        control.findViewById(R.id.update).performClick();
        // The app reports the missing service with this toast and writes nothing, not even the 00
        // on FFC1.
        assertEquals("The device has no password modification", ShadowToast.getTextOfLatestToast());
        assertTrue(kti.writes.isEmpty());
    }

    @Test
    public void aFailedTransferSaysSoAndCloses() {
        connect();
        // With no FFC2 characteristic the blocks cannot be written. That must end in the failure
        // toast, the control layout shown again and the activity closing.
        ReflectionHelpers.setStaticField(OperationThreeActivity.class, "mBluetoothGattCharacteristicCHARC2", null);
        control.sendFirmware(new ByteArrayInputStream(new byte[32]));
        Phone.idle();
        assertEquals(View.GONE, control.findViewById(R.id.rl_update).getVisibility());
        assertEquals(View.VISIBLE, control.findViewById(R.id.parent).getVisibility());
        assertEquals("device update fail", ShadowToast.getTextOfLatestToast());
        assertTrue(control.isFinishing());
    }

    @Test
    public void theBlockCounterIsLowByteFirstAndCarries() {
        connect();
        // 257 empty blocks make the counter pass 255, so the carry into the high byte shows.
        control.sendFirmware(new ByteArrayInputStream(new byte[16 * 257]));
        List<String> blocks = blocks();
        assertEquals(257, blocks.size());
        assertTrue(blocks.get(255).startsWith("ff00"));
        assertTrue(blocks.get(256).startsWith("0001"));
    }
}
