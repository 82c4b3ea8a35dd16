package com.syrevio.administrator.mykti;

import android.widget.ListView;

import com.syrevio.administrator.mykti.Activity.MainThreeActivity;
import com.syrevio.administrator.mykti.bean.DeviceBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android would, with Robolectric as the phone, and prints the main screen.
 * Run with: mvn -B -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() {
        Phone.start(true);
        MainThreeActivity activity = Robolectric.buildActivity(MainThreeActivity.class).setup().get();
        Phone.idle();
        ListView list = activity.findViewById(R.id.listView);
        System.out.println("mykti main screen: " + list.getCount() + " device(s)");
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("  " + ((DeviceBean) list.getItemAtPosition(i)).getName());
        }
        System.out.println("toast: " + Phone.toast());
    }
}
