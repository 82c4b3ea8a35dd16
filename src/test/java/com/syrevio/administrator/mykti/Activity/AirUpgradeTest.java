/*
 * Drives AirUpgradeActivity under Robolectric for one address and name. It waits for the bundled
 * firmware file's name and size, taps upgrade, and checks the DfuService start intent and the
 * copied file. It then runs the service once on that intent to catch its error broadcast. Last, it
 * sends progress broadcasts to the screen and checks the progress bar and the success toast. await
 * comes from ControlScreen and polls in real time.
 */
package com.syrevio.administrator.mykti.Activity;

import static com.syrevio.administrator.mykti.Activity.ControlScreen.await;
import static com.syrevio.administrator.mykti.Activity.MainScreenTest.A1;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syrevio.administrator.mykti.Phone;
import com.syrevio.administrator.mykti.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import no.nordicsemi.android.dfu.DfuBaseService;

@RunWith(RobolectricTestRunner.class)
public class AirUpgradeTest {

    @Test
    public void theUpgradeStartsTheDfuServiceAndFollowsItsProgress() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AirUpgradeActivity.class)
                .putExtra("address", A1).putExtra("deviceName", "KTI-01");
        ActivityController<AirUpgradeActivity> controller = Robolectric.buildActivity(AirUpgradeActivity.class, intent).setup();
        AirUpgradeActivity screen = controller.get();
        TextView size = screen.findViewById(R.id.fileSize);
        // Polls for up to three seconds until the size text is non-empty, because the checks below
        // compare against it.
        await(() -> size.getText().length() > 0, 3);
        assertEquals("SimpleBLEPeripheralA.zip", ((TextView) screen.findViewById(R.id.fileName)).getText().toString());
        // The size shown must equal the byte length of the packaged asset.
        assertEquals(String.valueOf(screen.getAssets().open("SimpleBLEPeripheralA.zip").readAllBytes().length),
                size.getText().toString());

        // Each receiver registered for the upgrade action must carry RECEIVER_NOT_EXPORTED; the
        // loop passes if none is registered.
        for (ShadowApplication.Wrapper registered : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (registered.intentFilter.hasAction("com.airupgrade.action")) {
                assertEquals(Context.RECEIVER_NOT_EXPORTED, registered.flags & Context.RECEIVER_NOT_EXPORTED);
            }
        }
        screen.findViewById(R.id.airUpgradeTv).performClick();
        Phone.idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DfuService.class.getName(), started.getComponent().getClassName());
        assertEquals(A1, started.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals("KTI-01", started.getStringExtra(DfuBaseService.EXTRA_DEVICE_NAME));
        // The upload must use a copy in the app's external files directory, and both the intent's
        // path and the copy's length must match it.
        File copied = new File(screen.getExternalFilesDir(null), "SimpleBLEPeripheralA.zip");
        assertEquals(copied.getPath(), started.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
        assertEquals(Long.parseLong(size.getText().toString()), copied.length());

        // Collects error codes from local broadcasts; it is registered before the service runs so
        // that its error is caught.
        List<Integer> errors = new ArrayList<>();
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent error) {
                errors.add(error.getIntExtra(DfuBaseService.EXTRA_DATA, 0));
            }
        }, new IntentFilter(DfuBaseService.BROADCAST_ERROR));
        // Runs the service once on the same intent; exactly one error broadcast, ERROR_FILE_ERROR,
        // is expected.
        Robolectric.buildIntentService(DfuService.class, started).create().handleIntent();
        Phone.idle();
        assertEquals(List.of(DfuBaseService.ERROR_FILE_ERROR), errors);

        // The progress checks run after a pause and resume, so the screen must still receive DFU
        // broadcasts after returning to the foreground.
        controller.pause().resume();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(screen);
        // Progress 40 for address A1 must set the progress bar to 40.
        broadcasts.sendBroadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, A1).putExtra(DfuBaseService.EXTRA_DATA, 40));
        Phone.idle();
        assertEquals(40, ((ProgressBar) screen.findViewById(R.id.proBar)).getProgress());
        // PROGRESS_COMPLETED as progress data must end in the upgrade-success toast.
        broadcasts.sendBroadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, A1)
                .putExtra(DfuBaseService.EXTRA_DATA, DfuBaseService.PROGRESS_COMPLETED));
        Phone.idle();
        assertEquals(screen.getString(R.string.upgradesuccess), ShadowToast.getTextOfLatestToast());
    }
}
